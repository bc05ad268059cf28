/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.service;

/**
 * Start-up of the call-home service.
 */
public class GCHMain {
  public static void loadInfoFromProp() {
    // nothing to load: the stand-in has no properties file; CallHome keeps what it is told
  }
}
