/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

import java.util.List;

/**
 * An event group a platform supports, with the actions run when it fires.
 */
public class EventGroupInfo {
  private boolean enabled;
  private String groupType;
  private String subType;
  private String subscribeLevel;
  private boolean periodic;
  private List<EventActionInfo> actionList;

  public EventGroupInfo(boolean enabled, String groupType, String subType, String subscribeLevel,
      boolean periodic, List<EventActionInfo> actionList) {
    this.enabled = enabled;
    this.groupType = groupType;
    this.subType = subType;
    this.subscribeLevel = subscribeLevel;
    this.periodic = periodic;
    this.actionList = actionList;
  }
}
