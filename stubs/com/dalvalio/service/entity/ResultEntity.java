/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.service.entity;

/**
 * Outcome of one message: on success the reply body, on failure the error text.
 */
public class ResultEntity {
  private boolean sucFlg;
  private String error_msg;
  private String rltMsg;

  public ResultEntity(boolean sucFlg, String error_msg, String rltMsg) {
    this.sucFlg = sucFlg;
    this.error_msg = error_msg;
    this.rltMsg = rltMsg;
  }

  public boolean isSucFlg() {
    return sucFlg;
  }

  public String getError_msg() {
    return error_msg;
  }

  public String getRltMsg() {
    return rltMsg;
  }
}
