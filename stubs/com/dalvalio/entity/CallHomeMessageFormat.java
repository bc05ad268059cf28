/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

public enum CallHomeMessageFormat {
  CH_MSG_FORMAT_XML
}
