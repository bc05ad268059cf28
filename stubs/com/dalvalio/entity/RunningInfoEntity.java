/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

/**
 * Running information attached to a published event. The agent code only names the type.
 */
public class RunningInfoEntity {
}
