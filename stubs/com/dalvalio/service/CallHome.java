/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.service;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.service.entity.ResultEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process call-home client. A message is delivered by an HTTP POST of its body to the address
 * of the support profile, through the proxy if one is on, and the reply body is returned.
 */
public class CallHome {
  private static final String DEFAULT_TAC_PROFILE = "support-profile";
  private static final int DEFAULT_CONNECT_TIMEOUT = 30;
  private static final int DEFAULT_READ_TIMEOUT = 60;

  private String platformInfoCollectClass;
  private String tpImplClass;
  private volatile boolean serviceOn;
  // timeouts in seconds
  private volatile int connectTimeOut = DEFAULT_CONNECT_TIMEOUT;
  private volatile int readTimeOut = DEFAULT_READ_TIMEOUT;
  private volatile String proxyHost;
  private volatile int proxyPort;
  private final Map<String, String> profileHttpAddr = new ConcurrentHashMap<String, String>();

  public void chSetDefaultAllConfig() throws CallHomeException {
    profileHttpAddr.clear();
    connectTimeOut = DEFAULT_CONNECT_TIMEOUT;
    readTimeOut = DEFAULT_READ_TIMEOUT;
    turnOffAllProxy();
  }

  public void setPlatformInfoCollectClass(String className) {
    this.platformInfoCollectClass = className;
  }

  public void setTPImplClass(String className) {
    this.tpImplClass = className;
  }

  public void initCallHomeService() {
    // nothing to set up: the stand-in runs in process and keeps its settings in memory
  }

  public void turnOnCallHomeService() {
    serviceOn = true;
  }

  public void setConnectReadTimeOut(String seconds) {
    readTimeOut = Integer.parseInt(seconds.trim());
  }

  public void setConnectTimeOut(String seconds) {
    connectTimeOut = Integer.parseInt(seconds.trim());
  }

  public String getDefaultTacProfileName() {
    return DEFAULT_TAC_PROFILE;
  }

  public void resetProfileHttpAddr(String profileName, String httpAddr) {
    if (httpAddr == null) {
      profileHttpAddr.remove(profileName);
    } else {
      profileHttpAddr.put(profileName, httpAddr);
    }
  }

  public boolean isAllProxyTurnOn() {
    return proxyHost != null;
  }

  // the only proxy there is covers both HTTP and HTTPS
  public boolean isHttpProxyTurnOn() {
    return proxyHost != null;
  }

  public boolean isHttpsProxyTurnOn() {
    return proxyHost != null;
  }

  public void turnOnAllProxy(String host, String port) throws CallHomeException {
    try {
      proxyPort = Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      throw new CallHomeException("invalid proxy port: " + port);
    }
    proxyHost = host;
  }

  public void turnOffAllProxy() {
    proxyHost = null;
    proxyPort = 0;
  }

  /**
   * Posts the body to the support profile's address and waits for the reply. Any reply, whatever
   * its HTTP status, is a delivered message; a failure to deliver gives a failed result with the
   * error text. The message type and subtype do not travel: the body goes as it is.
   */
  public ResultEntity chSendClientMsg(String msgType, String msgSubtype, String body) {
    if (!serviceOn) {
      return new ResultEntity(false, "call-home service is not turned on", null);
    }
    String addr = profileHttpAddr.get(DEFAULT_TAC_PROFILE);
    if (addr == null) {
      return new ResultEntity(false, "no HTTP address for profile " + DEFAULT_TAC_PROFILE, null);
    }
    HttpURLConnection conn = null;
    try {
      URL url = new URL(addr);
      String host = proxyHost;
      conn = (HttpURLConnection) (host == null ? url.openConnection()
          : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, proxyPort))));
      conn.setConnectTimeout(connectTimeOut * 1000);
      conn.setReadTimeout(readTimeOut * 1000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int status = conn.getResponseCode();
      String reply = "";
      try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        if (in != null) {
          reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      return new ResultEntity(true, null, reply);
    } catch (IOException | IllegalArgumentException e) {
      return new ResultEntity(false, e.toString(), null);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
