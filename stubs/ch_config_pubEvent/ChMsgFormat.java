/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package ch_config_pubEvent;

public enum ChMsgFormat {
  CH_MSG_FORMAT_XML
}
