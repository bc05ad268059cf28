/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

import java.util.List;

/**
 * A call-home profile as a platform describes it: name, HTTP transport, addresses and format.
 */
public class ProfileInfo {
  private String profileName;
  private boolean httpTransportFlg;
  private List<String> httpURLlist;
  private CallHomeMessageFormat msgFormat;

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public void setHttpTransportFlg(boolean httpTransportFlg) {
    this.httpTransportFlg = httpTransportFlg;
  }

  public void setHttpURLlist(List<String> httpURLlist) {
    this.httpURLlist = httpURLlist;
  }

  public void setMsgFormat(CallHomeMessageFormat msgFormat) {
    this.msgFormat = msgFormat;
  }
}
