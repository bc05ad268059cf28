/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package ch_config_pubEvent;

import com.dalvalio.service.entity.ResultEntity;

/**
 * Outcome of one message sent through the call-home service: the same result the embedded client
 * gives.
 */
public class ReturnRlt extends ResultEntity {

  public ReturnRlt(boolean sucFlg, String error_msg, String rltMsg) {
    super(sucFlg, error_msg, rltMsg);
  }
}
