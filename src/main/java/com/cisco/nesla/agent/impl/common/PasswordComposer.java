/*
 * Builds a deterministic password from the fields of a device UDI. combineEverything concatenates
 * the fields between fixed strings, scrambleEverything appends the reversed text, and compose
 * applies Base64 twice.
 */
package com.cisco.nesla.agent.impl.common;

import com.cisco.nesla.agent.UDI;

import org.apache.commons.codec.binary.Base64;

public class PasswordComposer {

	// Derives an obfuscated password from the fields of the device UDI.
	public String compose(UDI udi) {
		String all = combineEverything(udi);
		all = scrambleEverything(all);
		byte[] bytes = Base64.encodeBase64(all.getBytes());

		String encoded = new String(bytes);
		// Prepends the tail of the first Base64 text before encoding again. A 20-character string
		// gives substring(4), which is 16 characters, plus the original 20, so 36 bytes encode to
		// 48 characters.
		encoded = new String(Base64.encodeBase64((encoded.substring(encoded.length() / 5) + encoded).getBytes()));
		return encoded;
	}

	private String scrambleEverything(String all) {
		StringBuilder build = new StringBuilder();
		try {
			build.append(getPart1(all));
			build.append(getPart3(all));
		} catch (Exception e) {
			build.append(all);
		}
		return build.toString();
	}


	private String getPart1(String all) {
		// Input of 30 characters or fewer is replaced by a fixed sentence, although getPart3 still
		// reverses the real input.
		if (all.length() > 30) {
			return all;
		}
		return "if you're reading this, then stop it";
	}

	private String getPart3(String all) {
		StringBuilder thing = new StringBuilder(all);
		return thing.reverse().toString();
	}

	private String combineEverything(UDI udi) {
		if (udi == null) {
			return "this udi is null";
		}
		// Yields saltysalt + host id + MAC + PID + VID + UUID + SN + PID + "the salt". Null fields
		// appear as "null" through string concatenation.
		return getBeginning(udi) + getEnd(udi);
	}

	private String getEnd(UDI udi) {
		return udi.getPID() + "the salt";
	}

	private String getBeginning(UDI udi) {
		return "saltysalt" + getStart(udi) + udi.getSN();
	}

	private String getStart(UDI udi) {
		return udi.getHostIdentifier() + udi.getMACAddress() + getMiddle(udi);
	}

	private String getMiddle(UDI udi) {
		return udi.getPID() + udi.getVID() + udi.getUUID();
	}
}
