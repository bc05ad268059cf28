/*
 * Catalogues the agent's syslog events, each constant pairing a SysLogSeverity with a message
 * template. Templates use java.util.Formatter markers (%s, %d), not the {0} markers MessageFormat
 * uses in I18nHandler. Whoever fills them must pass arguments in the order and types the markers
 * expect. getMessage returns the unfilled template.
 */
package com.cisco.nesla.agent.impl.common;

import com.cisco.nesla.plugin.IPlatformIndependent;

import static com.cisco.nesla.plugin.IPlatformIndependent.SysLogSeverity.*;

/**
 * Both fields are final and set once in the constructor, so a constant's severity and text never
 * change at runtime.
 */
public enum SyslogCode {

    AGENT_READY(INFO, "Smart Agent is initialized"),
    /**
     * Like several messages below, this text ends with a space, which is kept in any output built
     * from it.
     */
    AGENT_ENABLED(INFO, "Smart Agent is enabled "),
    SYSTEM_CLOCK_CHANGED(NOTICE, "Smart Agent System clock has been changed"),
    AGENT_REG_FAILED(ERR, "Smart Agent Registration with Cisco licensing cloud failed: %s"),
    AGENT_REG_SUCCESS(INFO, "Smart Agent Registration with Cisco licensing cloud successful"),
    AGENT_DEREG_SUCCESS(INFO, "Smart Agent De-registration with Cisco licensing cloud successful"),
    AGENT_DEREG_FAILED(ERR, "Smart Agent DeRegistration with CSSM failed: %s"),
    IN_COMPLIANCE(NOTICE, "All entitlements are authorized"),
    OUT_OF_COMPLIANCE(ERR, "One or more entitlements are out of compliance"),
    IN_OVERAGE(WARNING, "One or more entitlements are in overage"),
    EVAL_START(NOTICE, "Entering evaluation period"),
    EVAL_EXPIRED(ERR, "Evaluation period expired"),
    AUTHORIZATION_EXPIRED(NOTICE, "Authorization expired"),
    DISABLED(INFO, "Smart Agent disabled"),
    /**
     * %d needs an integral argument. Formatting a String into it with Formatter raises
     * IllegalFormatConversionException.
     */
    BAD_MODE(ERR, "An unknown mode was specified: %d"),
    BAD_NOTIF(ERR, "A bad notification type was specified: %d"),
    ID_CERT_EXPIRED(ERR, "Id certificate expired. Agent will transition to the unidentified (SysLogSeverity.not registered) state."),
    ID_CERT_RENEW_SUCCESS(INFO, "ID certificate renewal successful"),
    ID_CERT_RENEW_NOT_STARTED(ERR, "ID certificate start date not reached yet"),
    ID_CERT_RENEW_FAILED(ERR, "ID certificate renewal failed: %s"),
    ENTITLEMENT_RENEW_SUCCESS(INFO, "Entitlement authorization renewal with Cisco licensing cloud successful"),
    ENTITLEMENT_RENEW_FAILED(ERR, "Entitlement authorization with Cisco licensing cloud failed: %s "),
    COMM_FAILED(ERR, "Communications failure with Cisco licensing cloud: %s "),
    COMM_RESTORED(NOTICE, "Communications with Cisco licensing cloud restored"),
    CERTIFICATE_VALIDATION(ERR, "Certificate validation failed by smart agent: %s"),
    COMM_INIT_FAILED(NOTICE, "Failed to initialize communications with the Cisco Licensing Cloud: %s"),
    AUTH_RENEW_SUCCESS(INFO, "Authorization renewal with Cisco licensing cloud successful. State=%s"),
    AUTH_RENEW_FAILED(ERR, "Authorization renewal with Cisco licensing cloud failed: %s "),
    HA_ROLE_CHANGED(INFO, "Smart Agent HA role changed to %s."),
    HA_CHASSIS_ROLE_CHANGED(INFO, "Smart Agent HA chassis role changed to %s."),
    /**
     * Two %s markers in order: the current role first, then the requested one.
     */
    INVALID_ROLE_STATE(ERR, "The current role is not allowed to move to the new role: Current %s New %s"),
    EVAL_WILL_EXPIRE_WARNING(WARNING, "Evaluation period will expire in %s."),
    EVAL_EXPIRED_WARNING(WARNING, "Evaluation period expired on %s"),
    /**
     * Reported at ERR severity, while the two expiry warnings beside it use WARNING.
     */
    ID_CERT_EXPIRED_WARNING(ERR, "This device's registration will expire in %s."),
    /**
     * The only DEBUG entry.
     */
    DAILY_JOB_TIMER_RESET(DEBUG, "Daily job timer reset"),
    AGENT_ALREADY_REGISTER(INFO,"Smart Agent is already register with the Cisco licensing cloud."),
    AGENT_ALREADY_DEREGISTER(INFO,"Smart Agent is already Deregistered with the CSSM."),
    /**
     * The first %s takes the trusted store flag and the second the configuration flag.
     * PLR_CONFIG_OUT_OF_SYNC uses the same order.
     */
    CONFIG_OUT_OF_SYNC(ERR, "Trusted Store Enable flag not in sync with System Configuration, TS %s Config %s"),
    REG_EXPIRED_CLOCK_CHANGE(ERR, "Smart Licensing registration has expired because the system time was changed outside the validity period of the registration period. The agent will transition to the un-registered state in 60 minutes."),
    ROOT_CERT_MISMATCH_DEV(ERR, "Certificate Mismatch: Development %s Certificate being used with a Production Root Certificate. Use the 'test license smart dev-cert enable' CLI to set the DEV root cert."),
    ROOT_CERT_MISMATCH_PROD(ERR, "Certificate type mismatch"),
    HOT_STANDBY_OUT_OF_SYNC(ERR, "Smart Licensing agent on hot standby is out of sync with active Smart Licensing agent"),
    EXPORT_CONTROLLED(INFO, "Usage of export controlled features is %s"),
    /**
     * The only CRIT entry, and the whole message comes from its single argument.
     */
    PLATFORM_ERROR(CRIT, "%s"),
    /**
     * The first %s is the deprecated function and the second its replacement.
     */
    DEPRECATED_API(ERR, "The Deprecated function %s has been called.This call should be replaced by %s"),
    RESERVED_INSTALLED(INFO, "%s License Reservation Authorization code installed"),
    /**
     * The reservation type fills the first %s and the start time the second.
     */
    RESERVE_IN_PROGRESS(WARNING, "%s License Reservation process must be completed with the 'license smart reservation install' command. Reservation started on %s"),
    RESERVE_RETURNED(INFO, "%s License Reservation returned. Smart Agent is now unregistered."),
    RESERVE_AUTH_FAILED(INFO, "Failed to validate the %s Reservation Authorization Code. Changing to the unregistered state."),
    RESERVE_HA_FAILURE(ERR, "The license reservation information on the active and standby does not match. Licensing HA will not work properly: %s"),
    RESERVE_HA_MISMATCH(INFO, "The reserved licenses on the active and standby do not match. Use the 'show license status' command to see the exact error."),
    PLR_CONFIG_OUT_OF_SYNC(ERR, "Trusted Store PLR Enable flag not in sync with System Configuration, TS %s Config %s"),
    CONFIG_NOT_SAVED(WARNING, "Smart Licensing configuration has not been saved"),
    CONFIG_NOT_SAVED_TSCLEAR(ERR, "The smart agent for Licensing will now be disabled because the config was not saved before the reload"),
    CONVERT_START(INFO,  "%s Smart License Conversion has started"),
    CONVERT_FAILED(ERR,  "%s License conversion failed: %s"),
    CONVERT_SUCCESS(INFO,  "%s Smart License Conversion successful"),
    /**
     * Shares its text with CONVERT_SUCCESS, so only the constant, not the output, tells the two
     * apart.
     */
    CONVERT_ALREADY(INFO,  "%s Smart License Conversion successful"),
    /**
     * Arguments run type, source license and target license, then an integral count for %d.
     */
    CONVERT_LIC_SUCCESS(INFO,  "%s License %s has been converted to %s with a count of %d"),
    /**
     * Three %s markers: the type, the item that failed, then the text after the colon.
     */
    CONVERT_LIC_FAIL(ERR,  "%s  Failed to convert %s: %s "),
    RUM_REPORT_SUCCESS(ERR, "Sending RUM report to Cisco licensing cloud successful: %s "),
    RUM_REPORT_FAILED(ERR, "Sending RUM report to Cisco licensing cloud failed: %s "),
    RUM_STATUS_FAILED(ERR, "Getting status of RUM report failed: %s "),
    NOT_AUTHORIZED(ERR, "Not authorized beacuse of non-compliance with license reservation or export control."),
    UTILITY_STARTED(INFO, "Smart Licensing has started sending utility data"),
UTILITY_STOPPED(NOTICE, "Smart Licensing has stopped sending utility data for %s"),
UTILITY_HTTP(WARNING, "HTTPS transport is not enabled for utility reporting."),
    /**
     * Takes no arguments; the retry interval is part of the literal text.
     */
    UTILITY_REPORT_FAILED(ERR, "Failed to send the usage report. Possible communication failure. Retrying in 15 minutes."),
    UTILITY_ENABLE(INFO, "Enable utility with the CLI to enter utility mode"),
    /**
     * The first %s names what was requested and the second the failure text.
     */
    EXPORT_REQUEST_FAILURE(ERR, "The export authorization key request for %s failed: %s"),
    EXPORT_RETURN_FAILURE(ERR, "The export return key request for %s failed: %s"),
    EXPORT_HA_MISMATCH(INFO, "The export authorization key information on the active and standby does not match. Licensing HA will not work properly: %s"),
    BAD_FEATURE_MAPPING(ERR, "A bad feature mapping was provided"),
    /**
     * Last constant, closed by the semicolon before the fields, so new entries go above it.
     */
    DB_OPERATION_FAILURE(ERR, "DB operation failed: %s");

    private final IPlatformIndependent.SysLogSeverity level;
    private final String message;

    /**
     * Enum constructors are implicitly private, so these pairs exist only as the constants listed
     * above.
     */
    SyslogCode( IPlatformIndependent.SysLogSeverity level, String message){
        this.level = level;
        this.message = message;
    }

    public IPlatformIndependent.SysLogSeverity getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
