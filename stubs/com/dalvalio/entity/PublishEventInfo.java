/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

/**
 * An event being published. The agent code only names the type.
 */
public class PublishEventInfo {
}
