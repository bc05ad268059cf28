/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.util;

public class PDConstants {
  // message type and subtypes of licensing messages
  public static final String CH_SL_MSG_TYPE = "licensing";
  public static final String CH_SL_MSG_SUBTYPE_REGISTER = "register";
  public static final String CH_SL_MSG_SUBTYPE_DEREGISTER = "deregister";
  public static final String CH_SL_MSG_SUBTYPE_ENTITLE = "entitle";
  public static final String CH_SL_MSG_SUBTYPE_METER = "meter";
  public static final String CH_SL_MSG_SUBTYPE_ACK = "ack";
  public static final String CH_SL_MSG_SUBTYPE_RENEW = "renew";

  // event groups a platform may support
  public static final String CH_PF_EVENT_GROUP_TYPE_SYSLOG = "syslog";
  public static final String CH_PF_EVENT_GROUP_TYPE_DIAG = "diagnostic";
  public static final String CH_PF_EVENT_GROUP_TYPE_INVENTORY = "inventory";
  public static final String CH_PF_EVENT_GROUP_TYPE_TEST = "test";
  public static final String CH_PF_EVENT_GROUP_TYPE_CRASH = "crash";
  public static final String CH_PF_EVENT_GROUP_TYPE_CONFIG = "configuration";
  public static final String CH_PF_EVENT_INVENTORY_SUBTYPE_FULL = "full";
  public static final String CH_PF_EVENT_INVENTORY_SUBTYPE_DELTA = "delta";
  public static final String CH_PF_EVENT_CRASH_SUBTYPE_SYSTEM = "system";
  public static final String CH_EVENT_SUBSCRIBE_NORMAL = "normal";
}
