/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.ipc;

import ch_config_pubEvent.ChMsgFormat;
import ch_config_pubEvent.ReturnRlt;
import com.dalvalio.service.CallHome;
import com.dalvalio.service.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out clients of the call-home service. The stand-in runs no separate service: the client
 * it hands back works in process, keeps the profiles it is told and delivers licensing
 * messages by HTTP POST to the first address of the licensing profile.
 *
 * The service's own configuration is one system property, callhome.sl.url: when set, a client
 * starts with an active licensing profile posting to that address.
 */
public class CallHomeClientProxy {
  private static final String SL_URL_PROPERTY = "callhome.sl.url";
  private static final String SERVICE_SL_PROFILE = "service-sl-profile";

  // port of the service; the in-process client connects to nothing
  public static int ch_ipc_server_port = 9090;

  public static GCHClientIface newInstance() {
    LocalClient client = new LocalClient();
    String slUrl = System.getProperty(SL_URL_PROPERTY);
    if (slUrl != null) {
      client.addProfile(SERVICE_SL_PROFILE);
      client.setProfileStatus(SERVICE_SL_PROFILE, true);
      client.setProfileHttpTransFlg(SERVICE_SL_PROFILE, true);
      client.addProfileHttpAddr(SERVICE_SL_PROFILE, slUrl);
      client.setProfileToSLProfile(SERVICE_SL_PROFILE);
    }
    return client;
  }

  private static class Profile {
    boolean active;
    boolean http;
    boolean email;
    boolean reportingSL;
    ChMsgFormat format;
    final List<String> httpAddrs = new ArrayList<String>();
  }

  private static class LocalClient implements GCHClientIface {
    private final CallHome home = new CallHome();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
    private volatile String slProfile;

    private Profile profile(String name) {
      Profile p = profiles.get(name);
      if (p == null) {
        throw new IllegalArgumentException("no call-home profile " + name);
      }
      return p;
    }

    public void initCallHomeService() {
      home.initCallHomeService();
    }

    public void turnOnCallHomeService() {
      home.turnOnCallHomeService();
    }

    public void addProfile(String profileName) {
      profiles.putIfAbsent(profileName, new Profile());
    }

    public void setProfileStatus(String profileName, boolean active) {
      profile(profileName).active = active;
    }

    public void setProfileHttpTransFlg(String profileName, boolean http) {
      profile(profileName).http = http;
    }

    public void setProfileMsgFormat(String profileName, ChMsgFormat format) {
      profile(profileName).format = format;
    }

    public void setProfileReportingSLFlag(String profileName, boolean reportingSL) {
      profile(profileName).reportingSL = reportingSL;
    }

    public void addProfileHttpAddr(String profileName, String httpAddr) {
      profile(profileName).httpAddrs.add(httpAddr);
    }

    public void setProfileEmailTransportFlag(String profileName, boolean email) {
      profile(profileName).email = email;
    }

    public void setProfileToSLProfile(String profileName) {
      profile(profileName);
      slProfile = profileName;
    }

    public void setConnectReadTimeOut(String seconds) {
      home.setConnectReadTimeOut(seconds);
    }

    public void setConnectTimeOut(String seconds) {
      home.setConnectTimeOut(seconds);
    }

    public ReturnRlt chSendClientMsg(String msgType, String msgSubtype, String body) {
      String name = slProfile;
      Profile p = name == null ? null : profiles.get(name);
      if (p == null || !p.active || !p.http || p.httpAddrs.isEmpty()) {
        return new ReturnRlt(false, "no active licensing profile with HTTP transport", null);
      }
      home.resetProfileHttpAddr(home.getDefaultTacProfileName(), p.httpAddrs.get(0));
      ResultEntity rlt = home.chSendClientMsg(msgType, msgSubtype, body);
      return new ReturnRlt(rlt.isSucFlg(), rlt.getError_msg(), rlt.getRltMsg());
    }
  }
}
