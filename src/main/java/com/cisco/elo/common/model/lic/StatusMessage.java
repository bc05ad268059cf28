/*
 * Looks up readable text for status codes in the licenseStatusMessages resource bundle, loaded
 * once for Locale.US by a lazily created singleton. getInstance triggers doInit, and every get
 * overload ends in the Object[] form, which returns the code itself when the bundle or key is
 * absent.
 */
package com.cisco.elo.common.model.lic;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class StatusMessage
{
	/**
	 * Volatile so that the unsynchronized null check in getInstance sees a fully built instance.
	 */
	private static volatile StatusMessage instance;
	private static ResourceBundle bundle;
	private final static String statusMsgFilename = "licenseStatusMessages";
	private static Logger logger = Logger.getLogger(StatusMessage.class);

	private StatusMessage()
	{
	}

	public static StatusMessage getInstance()
	{
		if(instance == null)
		{
			doInit();
		}
		return instance;
	}

	public static synchronized StatusMessage doInit()
	{
		if (instance == null)
		{
			try
			{
				bundle = ResourceBundle.getBundle(statusMsgFilename, Locale.US);
			}
			catch (Exception e)
			{
				logger.error("StatusMessage: got exc=", e);
			}
			// Created even when loading failed; bundle then stays null and get returns codes
			// unchanged.
			instance = new StatusMessage();
		}
		return instance;
	}

	public String get(String statusCode)
	{
		return get(statusCode, (String[]) null);
	}

	public String get(String statusCode, String arg1)
	{
		return get(statusCode, new String[] { arg1 });
	}

	public String get(String statusCode, Object[] args)
	{
		if (statusCode == null)
		{
			return null;
		}

		if (bundle == null)
		{
			logger.error("StatusMessage bundle is null.");
			return statusCode;
		}

		String message;
		try
		{
			message = bundle.getString(statusCode);
		}
		catch (MissingResourceException e)
		{
			// unknown codes fall back to the code itself
			message = null;
		}
		if(message == null)
		{
			return statusCode;
		}

		if(args != null)
		{
			// Formatting runs only when args are given: pattern "Retry {0}" with arg "x" gives
			// "Retry x".
			message = MessageFormat.format(message, args);
		}
		return message;
	}
}
