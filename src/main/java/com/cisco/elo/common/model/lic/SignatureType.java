/*
 * Holds one signature-type name, the plain string constant SHA_1.
 */
package com.cisco.elo.common.model.lic;

public class SignatureType
{
	public static final String SHA_1 = "SHA_1";
}
