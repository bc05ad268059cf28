/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

/**
 * Values of the platform that change at run time.
 */
public class SystemDynamicProps {
  private String hostName;

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }
}
