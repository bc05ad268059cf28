/*
 * Lists the agent's syslog events, each pairing a SysLogSeverity with a fixed message text that
 * callers read through getLevel and getMessage. Many texts carry %s or %d placeholders. Whatever
 * code emits them must supply one argument per placeholder, in the order the placeholders appear.
 * Texts without placeholders are complete as they stand.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.IPlatformIndependent.SysLogSeverity;

public enum SyslogCode {

    AGENT_READY(SysLogSeverity.INFO, "Smart Agent is initialized"),
    AGENT_ENABLED(SysLogSeverity.INFO, "Smart Agent is enabled "),
    SYSTEM_CLOCK_CHANGED(SysLogSeverity.NOTICE, "Smart Agent System clock has been changed"),
    /**
     * The single %s takes the failure reason text.
     */
    AGENT_REG_FAILED(SysLogSeverity.ERR, "Smart Agent Registration with Cisco licensing cloud failed: %s"),
    AGENT_REG_SUCCESS(SysLogSeverity.INFO, "Smart Agent Registration with Cisco licensing cloud successful"),
    AGENT_DEREG_SUCCESS(SysLogSeverity.INFO, "Smart Agent De-registration with Cisco licensing cloud successful"),
    AGENT_DEREG_FAILED(SysLogSeverity.ERR, "Smart Agent DeRegistration with CSSM failed: %s"),
    IN_COMPLIANCE(SysLogSeverity.NOTICE, "All entitlements are authorized"),
    OUT_OF_COMPLIANCE(SysLogSeverity.ERR, "One or more entitlements are out of compliance"),
    IN_OVERAGE(SysLogSeverity.WARNING, "One or more entitlements are in overage"),
    EVAL_START(SysLogSeverity.NOTICE, "Entering evaluation period"),
    EVAL_EXPIRED(SysLogSeverity.ERR, "Evaluation period expired"),
    AUTHORIZATION_EXPIRED(SysLogSeverity.NOTICE, "Authorization expired"),
    DISABLED(SysLogSeverity.INFO, "Smart Agent disabled"),
    /**
     * When formatted with String.format, %d needs an integral argument, and a String would raise
     * IllegalFormatConversionException.
     */
    BAD_MODE(SysLogSeverity.ERR, "An unknown mode was specified: %d"),
    BAD_NOTIF(SysLogSeverity.ERR, "A bad notification type was specified: %d"),
    ID_CERT_EXPIRED(SysLogSeverity.ERR, "Id certificate expired. Agent will transition to the unidentified (SysLogSeverity.not registered) state."),
    ID_CERT_RENEW_SUCCESS(SysLogSeverity.INFO, "ID certificate renewal successful"),
    ID_CERT_RENEW_NOT_STARTED(SysLogSeverity.ERR, "ID certificate start date not reached yet"),
    ID_CERT_RENEW_FAILED(SysLogSeverity.ERR, "ID certificate renewal failed: %s"),
    ENTITLEMENT_RENEW_SUCCESS(SysLogSeverity.INFO, "Entitlement authorization renewal with Cisco licensing cloud successful"),
    ENTITLEMENT_RENEW_FAILED(SysLogSeverity.ERR, "Entitlement authorization with Cisco licensing cloud failed: %s "),
    COMM_FAILED(SysLogSeverity.ERR, "Communications failure with Cisco licensing cloud: %s "),
    COMM_RESTORED(SysLogSeverity.NOTICE, "Communications with Cisco licensing cloud restored"),
    CERTIFICATE_VALIDATION(SysLogSeverity.ERR, "Certificate validation failed by smart agent: %s"),
    COMM_INIT_FAILED(SysLogSeverity.NOTICE, "Failed to initialize communications with the Cisco Licensing Cloud: %s"),
    /**
     * The single %s follows "State=", so the value passed is shown as the state.
     */
    AUTH_RENEW_SUCCESS(SysLogSeverity.INFO, "Authorization renewal with Cisco licensing cloud successful. State=%s"),
    AUTH_RENEW_FAILED(SysLogSeverity.ERR, "Authorization renewal with Cisco licensing cloud failed: %s "),
    HA_ROLE_CHANGED(SysLogSeverity.INFO, "Smart Agent HA role changed to %s."),
    HA_CHASSIS_ROLE_CHANGED(SysLogSeverity.INFO, "Smart Agent HA chassis role changed to %s."),
    /**
     * There are two %s: the first argument lands after "Current", the second after "New".
     */
    INVALID_ROLE_STATE(SysLogSeverity.ERR, "The current role is not allowed to move to the new role: Current %s New %s"),
    EVAL_WILL_EXPIRE_WARNING(SysLogSeverity.ERR, "Evaluation period will expire in %s."),
    EVAL_EXPIRED_WARNING(SysLogSeverity.ERR, "Evaluation period expired on %s"),
    ID_CERT_EXPIRED_WARNING(SysLogSeverity.ERR, "This device's registration will expire in %s."),
    DAILY_JOB_TIMER_RESET(SysLogSeverity.DEBUG, "Daily job timer reset"),
    AGENT_ALREADY_REGISTER(SysLogSeverity.INFO, "Smart Agent is already register with the Cisco licensing cloud."),
    AGENT_ALREADY_DEREGISTER(SysLogSeverity.INFO, "Smart Agent is already Deregistered with the CSSM."),
    /**
     * There are two placeholders, the first for the TS value and the second for the Config value.
     */
    CONFIG_OUT_OF_SYNC(SysLogSeverity.ERR, "Trusted Store Enable flag not in sync with System Configuration, TS %s Config %s"),
    /**
     * The two literals are joined at class load into one message that has no placeholder.
     */
    REG_EXPIRED_CLOCK_CHANGE(SysLogSeverity.ERR, "Smart Licensing registration has expired because the system time was changed outside the validity period of the registration period. " +
                       "The agent will transition to the un-registered state in 60 minutes."),
    /**
     * The single %s sits before "Certificate"; the CLI hint that follows is fixed text.
     */
    ROOT_CERT_MISMATCH_DEV(SysLogSeverity.ERR, "Certificate Mismatch: Development %s Certificate being used with a Production Root Certificate. " +
                              "Use the 'test license smart dev-cert enable' CLI to set the DEV root cert."),
    ROOT_CERT_MISMATCH_PROD(SysLogSeverity.ERR, "Certificate type mismatch"),
    HOT_STANDBY_OUT_OF_SYNC(SysLogSeverity.ERR, "Smart Licensing agent on hot standby is out of sync with active Smart Licensing agent"),
    EXPORT_CONTROLLED(SysLogSeverity.INFO, "Usage of export controlled features is %s"),
    /**
     * The message is only the placeholder, so the caller's text is logged as it stands at CRIT
     * severity.
     */
    PLATFORM_ERROR(SysLogSeverity.CRIT, "%s"),
    /**
     * There are two %s: the deprecated function's name first, then the name of its replacement.
     */
    DEPRECATED_API(SysLogSeverity.ERR, "The Deprecated function %s has been called." + 
                                             "This call should be replaced by %s"),
    RESERVED_INSTALLED(SysLogSeverity.INFO, "%s License Reservation Authorization code installed"),
    /**
     * There are two %s: the first precedes "License Reservation", and the second follows "started
     * on".
     */
    RESERVE_IN_PROGRESS(SysLogSeverity.WARNING, "%s License Reservation process must be completed with the 'license smart reservation install' command. " +
                                                  "Reservation started on %s"),
    RESERVE_RETURNED(SysLogSeverity.INFO, "%s License Reservation returned. Smart Agent is now unregistered."),
    RESERVE_AUTH_FAILED(SysLogSeverity.INFO, "Failed to validate the %s Reservation Authorization Code. " +
                                               "Changing to the unregistered state."),
    RESERVE_HA_FAILURE(SysLogSeverity.ERR, "The license reservation information on the active and standby does not match. " +
                                                  "Licensing HA will not work properly: %s"),
    RESERVE_HA_MISMATCH(SysLogSeverity.INFO, "The reserved licenses on the active and standby do not match. " + 
                                                  "Use the 'show license status' command to see the exact error."),
    /**
     * Like CONFIG_OUT_OF_SYNC, this takes the TS value first and then the Config value.
     */
    PLR_CONFIG_OUT_OF_SYNC(SysLogSeverity.ERR, "Trusted Store PLR Enable flag not in sync with System Configuration, TS %s Config %s"),
    CONFIG_NOT_SAVED(SysLogSeverity.WARNING, "Smart Licensing configuration has not been saved"),
    CONFIG_NOT_SAVED_TSCLEAR(SysLogSeverity.ERR, "The smart agent for Licensing will now be disabled because the config was not saved before the reload");

	/**
	 * Both fields are final and set exactly once per constant, by the constructor below.
	 */
	private final SysLogSeverity level;
	private final String message;

    /**
     * Enum constructors are implicitly private, so only the constants above can create instances.
     */
    SyslogCode(SysLogSeverity level, String message) {
        this.level = level;
        this.message = message;
    }

    public SysLogSeverity getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

}
