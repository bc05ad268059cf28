/*
 * Single-constant enum that ConnectInfo carries in its capabilities array.
 */
package com.cisco.elo.common.model.lic;

public enum Ability {
	OK_TRY_AGAIN
}
