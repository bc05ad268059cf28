/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

public enum EventActionType {
  CH_EVENT_ACTION_TYPE_CMD, CH_EVENT_ACTION_TYPE_FILE
}
