/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.exception;

public class CallHomeException extends Exception {
  private static final long serialVersionUID = 1L;

  public CallHomeException(String message) {
    super(message);
  }
}
