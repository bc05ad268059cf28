package com.cisco.elo.ls.model;

public class SignatureType
{
	/**
	 * The only signature type defined here; its value equals the field name.
	 */
	public static final String SHA_1 = "SHA_1";
}
