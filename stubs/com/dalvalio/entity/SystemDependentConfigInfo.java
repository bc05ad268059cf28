/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

import java.util.List;

/**
 * The platform's part of the call-home settings: its support profile and its event groups.
 */
public class SystemDependentConfigInfo {
  private ProfileInfo tacProfileInfo;
  private List<EventGroupInfo> supportedEventDetaillist;

  public void setTacProfileInfo(ProfileInfo tacProfileInfo) {
    this.tacProfileInfo = tacProfileInfo;
  }

  public void setSupportedEventDetaillist(List<EventGroupInfo> supportedEventDetaillist) {
    this.supportedEventDetaillist = supportedEventDetaillist;
  }
}
