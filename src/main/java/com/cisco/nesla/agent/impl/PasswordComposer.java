package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.UDI;

import org.apache.commons.codec.binary.Base64;

/**
 * This is a class that takes a UDI, and based on the properties, creates a string
 * that will be used for the password for the keystore. It combines all of the possible
 * udi values, and scrambles it up, to create a very unique password
 *
 */
public class PasswordComposer {

	/**
	 * This method takes the udi information and creates a password based on each field of the udi 
	 * @param udi the udi information
	 * @return the password
	 */
	public String compose(UDI udi) {
		// The result depends only on the UDI fields and their order here. Changing any part of
		// this composition means existing keystore files no longer open with the composed
		// password. Null fields become the text "null".
		String all = combineEverything(udi);
		all = scrambleEverything(all);
		byte[] bytes = Base64.encodeBase64(all.getBytes());
		String encoded = new String(bytes);
		// Prepends the encoded text minus its first fifth, then encodes again. A 100-character
		// string gives 80 + 100 = 180 characters before the second Base64.
		encoded = new String(Base64.encodeBase64((encoded.substring(encoded.length()/5) + encoded).getBytes()));
		return encoded;
	}

	/**
	 * Add more jumble to the result
	 * @param all
	 * @return
	 */
	private String scrambleEverything(String all) {
		StringBuilder build = new StringBuilder();
		try {
			build.append(getPart1(all));
			build.append(getPart3(all));
		} catch (Exception e) {
			// If either part throws, the combined string is used unscrambled.
			build.append(all);
		}
		return build.toString();
	}

	/**
	 * Returns the input if it is longer than 30 characters, otherwise a fixed filler
	 * @param all
	 * @return
	 */
	private String getPart1(String all) {
		// Input of 30 characters or fewer is replaced by a fixed filler. The reversed input is
		// still appended by the caller.
		if (all.length() > 30) {
			return all;
		}			
		return "if you're reading this, then stop it";
	}
	
	/**
	 * Returns the input reversed
	 * @param all
	 * @return
	 */
	private String getPart3(String all) {
		StringBuilder thing = new StringBuilder(all);
		return thing.reverse().toString();
	}
	

	/**
	 * Combine all of the fields into the result
	 * @param udi
	 * @return
	 */
	private String combineEverything(UDI udi) {
		// A null UDI still yields a fixed, non-empty string.
		if (udi == null) {
			return "this udi is null";
		}
		
		return getBeginning(udi) + getEnd(udi);			
		
	}

	/**
	 * Get the end part of the result
	 * @param udi
	 * @return
	 */
	private String getEnd(UDI udi) {
		return udi.getPID() + "the salt";
	}

	/**
	 * Get the beginning part of the result
	 * @param udi
	 * @return
	 */
	private String getBeginning(UDI udi) {
		return "saltysalt" + getStart(udi) + udi.getSN();
	}

	/**
	 * Get the start part of the result
	 * @param udi
	 * @return
	 */
	private String getStart(UDI udi) {		
		return udi.getHostIdentifier() + udi.getMACAddress() + getMiddle(udi);
	}


	/**
	 * 
	 * Get the middle part of the result 
	 * @param udi
	 * @return
	 */
	private String getMiddle(UDI udi) {
		return udi.getPID() + udi.getVID() + udi.getUUID();
	}

}
