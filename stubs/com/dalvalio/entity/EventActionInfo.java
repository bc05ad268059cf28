/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

/**
 * One action of an event group: a command to run or a file to attach.
 */
public class EventActionInfo {
  private EventActionType action_type;
  private boolean mandatory;
  private boolean attachment;
  private String action_param;

  public EventActionInfo(EventActionType actionType, boolean mandatory, boolean attachment,
      String actionParam) {
    this.action_type = actionType;
    this.mandatory = mandatory;
    this.attachment = attachment;
    this.action_param = actionParam;
  }

  public EventActionType getAction_type() {
    return action_type;
  }

  public String getAction_param() {
    return action_param;
  }
}
