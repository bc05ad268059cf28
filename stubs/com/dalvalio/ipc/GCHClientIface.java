/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.ipc;

import ch_config_pubEvent.ChMsgFormat;
import ch_config_pubEvent.ReturnRlt;

/**
 * Client side of the call-home service: configures its profiles and sends messages through it.
 */
public interface GCHClientIface {
  void initCallHomeService();

  void turnOnCallHomeService();

  void addProfile(String profileName);

  void setProfileStatus(String profileName, boolean active);

  void setProfileHttpTransFlg(String profileName, boolean http);

  void setProfileMsgFormat(String profileName, ChMsgFormat format);

  void setProfileReportingSLFlag(String profileName, boolean reportingSL);

  void addProfileHttpAddr(String profileName, String httpAddr);

  void setProfileEmailTransportFlag(String profileName, boolean email);

  void setProfileToSLProfile(String profileName);

  void setConnectReadTimeOut(String seconds);

  void setConnectTimeOut(String seconds);

  ReturnRlt chSendClientMsg(String msgType, String msgSubtype, String body);
}
