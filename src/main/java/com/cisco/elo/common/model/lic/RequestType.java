/*
 * String names for each kind of licensing request, from registration and entitlement to renew,
 * acknowledgement and third-party keys; as plain strings they must be compared with equals.
 */
package com.cisco.elo.common.model.lic;

public class RequestType
{
	public static final String REGISTER_TYPE = "REGISTRATION";
	public static final String AUTH_TYPE = "ENTITLEMENT";
	public static final String USAGE_TYPE = "USAGE";
	public static final String RENEW_TYPE = "RENEW";
	public static final String DEREGISTER_TYPE = "DEREGISTRATION";
	public static final String ID_ACK_TYPE = "ACKNOWLEDGEMENT";
	public static final String GET_TRANS_TYPE = "GETTRANS";
	public static final String SCH_REG_LOOKUP_TYPE = "SCH_REGISTRATION_LOOKUP";
	public static final String THIRD_PARTY_KEY_TYPE = "THIRD_PARTY_KEY";
}
