/*
 * Builds the localized text blocks that the agent's show commands print: licensing status,
 * evaluation time, license usage, product identity, agent version, a tech-support dump, utility
 * (RUM) report listings and the event log. Each block is assembled in a StringBuilder from message
 * keys resolved by the I18nHandler with the locale held in loc, and from the TestInfo snapshot
 * taken from the request handler at construction. The composite views showAll, showSummary and
 * showTechSupport call showStatus, showEvalInfo, showUsage, showUDI and showAgentVersion in a
 * fixed order and join their results under underlined headings. Most branches choose between a
 * reservation (PLR) path and the regular registration path by the current PLRStatus.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Interval;
import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.DataPrivacy;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode;
import com.cisco.nesla.agent.ISmartAgentPLR.PLRStatus;
import com.cisco.nesla.agent.LicenseTermInfo;
import com.cisco.nesla.agent.SUDI;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TechSupportInfo.ExportStatus;
import com.cisco.nesla.agent.TechSupportInfo.SmartAgentState;
import com.cisco.nesla.agent.TechSupportInfo.TransportMode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.I18nHandler;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.exportcontrol.ExportKeyCache;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.agent.impl.manager.ExportControlManager.ExportAuthorizationStatus;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.cisco.nesla.agent.impl.reservation.PLR;
import com.cisco.nesla.agent.impl.reservation.SpecificAuthCode;
import com.cisco.nesla.agent.impl.utility.DualURL;
import com.cisco.nesla.agent.impl.utility.RumReportCache.ReportStatus;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.EnumUtils;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowCommandDumper {
    /**
     * Source of all live data read here: enablement, entitlement and feature entitlement lists,
     * certificates, the Quartz scheduler, the platform and crypto plugins, the export control,
     * event log and RUM managers.
     */
    SmartAgentRequestHandler smartAgentRequestHandler;
    /**
     * Captured once in the constructor from the handler's TechSupportInfo and read by almost every
     * show method; showTechSupport and showAgentVersion fetch the TestInfo again from the handler
     * instead of relying only on this field.
     */
    TestInfo testInfo;
    I18nHandler handler;
    /**
     * Locale for every message lookup. The constructor derives it, and setLoc can replace it
     * afterwards; each show method reads it at call time, so a change applies to the next call.
     */
    Locale loc;
    /**
     * Written only in buildPlrReservationInfo, where it holds the handler's PLR object that parses
     * the stored specific authorization code into entitlements.
     */
    private PLR plr;
    private IPlatformDependent pdImpl;
    private ICrypto cryptoImpl;
    final static Logger itsLogger = LoggerFactory.getLogger(ShowCommandDumper.class);
    /**
     * 86400000 ms is one day. Remaining evaluation time is divided by it for the days figure and
     * taken modulo it before the hours, minutes and seconds steps.
     */
    static long EVAL_PERIOD_PER_DAY = 86400000;
    /**
     * 3600000 ms is one hour. Every remaining-time breakdown in this class divides by
     * it to get the hours figure.
     */
    static int MSECS_PER_HOUR = 3600000;
    /**
     * Used with MSECS_PER_SECOND at the end of the same breakdown: the remainder after hours is
     * divided by 60000 for minutes and the remainder after minutes by 1000 for seconds, so
     * leftover milliseconds below one second are dropped.
     */
    static int MSECS_PER_MINUTE = 60000;
    static int MSECS_PER_SECOND = 1000;

    public Locale getLoc() {
        return loc;
    }

    public void setLoc(Locale loc) {
        this.loc = loc;
    }

    /**
     * Takes the TestInfo, platform and crypto plugins from the handler, then picks the locale
     * string from the platform-independent plugin when one is present and from the I18nHandler's
     * PID locale otherwise. The string is passed to new Locale as the language argument, so a
     * value such as "en" gives a locale with that language and no country.
     */
    public ShowCommandDumper(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        handler = I18nHandler.getInstance();
        String localeValue = null;
        pdImpl = smartAgentRequestHandler.getPdImpl();
        cryptoImpl = smartAgentRequestHandler.getCryptoImpl();
        if (null != smartAgentRequestHandler.getPiImpl()) {
            localeValue = smartAgentRequestHandler.getPiImpl().getLocale();
        } else {
            localeValue = handler.getPidLocale();
        }
        // loc has no initializer, so in a freshly built object it is null here and the derived
        // locale is assigned every time; setLoc is the only way to use a different one.
        if (null == loc) {
            loc = new Locale(localeValue);
        }
    }

    /**
     * Prints the enabled or disabled banner and, when enabled, the reservation details.
     * buildPlrReservationInfo appends to the same builder, so its return value is not needed and
     * is ignored.
     */
    public String showLicenseReservation() {
        String subphrase = null;
        StringBuilder re = new StringBuilder();
        if (this.smartAgentRequestHandler.isEnabled()) {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicenseEnabled")));
            buildPlrReservationInfo(re);
        } else {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicensingIsDisabled")));
        }
        return re.toString();
    }

    /**
     * Appends reservation details to the caller's builder and returns the builder's entire
     * content, including whatever the caller had appended before. Installed SPECIFIC or UNIVERSAL
     * reservations print status, export permission and the request, confirmation and return codes;
     * IN_PROGRESS prints the request code and last return code; NONE prints only a last return
     * code when one exists. With reservation disabled only the disabled line is added.
     */
    public String buildPlrReservationInfo(StringBuilder re) {
        if (this.testInfo.isPlrEnabled()) {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_licenseReservation")));
            PLRStatus thePlrState = this.testInfo.getPlrStatus();
            smartAgentRequestHandler.getUDI();
            if (thePlrState == PLRStatus.SPECIFIC || thePlrState == PLRStatus.UNIVERSAL) {
                re.append(String
                    .format("\n%s", handler.getString(loc, "smartagent_licenseReservationSpecifiedLicenseReservation")));
                String authCode = testInfo.getPlrAuthorizationCode();
                String subphrase = null;
                // Status text has the form "<installed label> - <succeeded-on label> <start
                // time>". The installed label depends on SPECIFIC versus UNIVERSAL, and the start
                // time is joined by plain string concatenation of getPlrInProgressStartTime rather
                // than through Utility.dateFormatter.
                subphrase = (String.format("%s - %s",
                    (handler
                        .getString(loc,
                            (thePlrState == PLRStatus.SPECIFIC ? "smartagent_licenseReservationStatusSpecificInstalled"
                                : "smartagent_licenseReservationStatusUniversalInstalled"))),
                    handler.getString(loc, "smartagent_smartLicense_SucceededOn"))) + " "
                    + testInfo.getPlrInProgressStartTime();
                re.append(
                    String.format("\n  %s", handler.formatString(loc, "smartagent_status", subphrase)));
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_exportControlledFunctionality", (handler
                        .getString(loc, (testInfo.isAllowRestricted()
                            ? "smartagent_allowed" : "smartagent_notAllowed"))))));
                // The request code follows its label after one space. The confirmation and return
                // code lines are added only when those codes are non-null, so a reservation
                // without them shows just the request code.
                re.append(String
                    .format("\n  %s",
                        handler.formatString(loc,
                            "smartagent_licenseReservationRequestCode")) + " "
                    + testInfo.getPlrRequestCode());
                if (null != testInfo.getConfirmationCode()) {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_licenseReservationConfirmationCode"))
                            + " " + testInfo.getConfirmationCode());
                }
                if (null != testInfo.getPlrReturnCode()) {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_licenseReservationLastReturnCode"))
                            + " " + testInfo.getPlrReturnCode());
                }
                // Only a SPECIFIC reservation lists individual entitlements, and only when the
                // handler supplies a PLR object; a UNIVERSAL reservation stops after the codes.
                this.plr = smartAgentRequestHandler.getPlr();
                if (thePlrState == PLRStatus.SPECIFIC && this.plr != null) {
                    this.plr = smartAgentRequestHandler.getPlr();
                    // parseSpecificAuthCode turns the stored authorization code text into the
                    // entitlement array walked below. Each entry prints its license type, display
                    // name, count and subscription ID, with start and end dates in between when
                    // its type is TERM.
                    SpecificAuthCode sacObj = this.plr.parseSpecificAuthCode(authCode);
                    SpecificAuthCode.EntitlementArray entitlementArray = sacObj.getAuthorizationCode().getEntitlements();
                    SpecificAuthCode.Entitlement[] speEntList = entitlementArray.getEntitlement();
                    if (speEntList.length > 0) {
                        int count = 1;
                        boolean expired = false;
                        for (SpecificAuthCode.Entitlement e : speEntList) {
                            re.append(String.format("\n    %s", handler.formatString(loc,
                                "smartagent_licenseReservationLicenseTypeSpecific"))
                                + " " + e.getLicenseType());
                            re.append(String.format("\n    %s", handler.formatString(
                                loc, "smartagent_description", e.getDisplayName())));
                            // Only entries whose license type equals "TERM", ignoring case, carry
                            // dates. They are parsed with the pattern "yyyy-MMM-dd z" using the
                            // JVM default locale for the month abbreviation, and printed back
                            // through the same formatter after its time zone is set to the JVM
                            // default.
                            if ("TERM".equalsIgnoreCase(e.getLicenseType())) {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd z");
                                Date start = null;
                                Date end = null;
                                try {
                                    start = formatter.parse(e.getStartDate());
                                    end = formatter.parse(e.getEndDate());
                                } catch (Exception exc) {
                                }
                                formatter.setTimeZone(TimeZone.getDefault());
                                re.append(String.format("\n    %s", handler.formatString(loc,
                                    "smartagent_licenseReservationLicenseTypeSpecificStartDate"))
                                    + " " + formatter.format(start));
                                // An end date before the current time prints the end date followed
                                // by " - EXPIRED " and sets the expired flag. The flag is not
                                // reset between entries, so one expired term anywhere in the list
                                // triggers the single warning line after the loop.
                                Date current = new Date();
                                if (current.compareTo(end) > 0) {
                                    expired = true;
                                    String sub = String.format("%s - %s ", formatter.format(end),
                                        "EXPIRED");
                                    re.append(String.format("\n    %s", handler.formatString(loc,
                                        "smartagent_licenseReservationLicenseTypeSpecificEndDate"))
                                        + " " + sub);
                                } else {
                                    re.append(String.format("\n    %s", handler.formatString(loc,
                                        "smartagent_licenseReservationLicenseTypeSpecificEndDate"))
                                        + " " + formatter.format(end));
                                }
                            }
                            re.append(String.format("\n    %s", handler.formatString(loc,
                                "smartagent_licenseReservationCountSpecific")) + " "
                                + e.getCount());
                            re.append(String.format("\n    %s", handler.formatString(loc,
                                "smartagent_licenseReservationLicenseTypeSpecificSubscriptionID"))
                                + " " + e.getSubscriptionID());
                            count++;
                        }
                        // The warning is passed to formatString as a literal English sentence
                        // rather than a message key, so it is not translated with the other lines.
                        if (expired) {
                            re.append(String.format("\n    %s", handler.formatString(loc,
                                "smartagent_warning",
                                "Terms have expired. The count may be reduced on the next reboot.")));
                        }
                    }
                }
            } else if (PLRStatus.IN_PROGRESS.equals(thePlrState)) {
                // While a reservation is in progress, the request code and the optional last
                // return code are appended directly after their labels.
                re.append(String.format("\n  %s", handler.getString(loc,
                    "smartagent_smartLicense_ReservationInProgress")));
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_licenseReservationRequestCode"))
                    + testInfo.getPlrRequestCode());
                if (null != testInfo.getPlrReturnCode()) {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_licenseReservationLastReturnCode"))
                        + testInfo.getPlrReturnCode());
                }
            } else if (PLRStatus.NONE.equals(thePlrState) && null != testInfo.getPlrReturnCode()) {
                // With no reservation, only a previous return code is reported; if there is none,
                // nothing follows the reservation heading.
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_licenseReservationLastReturnCode"))
                    + testInfo.getPlrReturnCode());
            }
        } else {
            // Reservation disabled in TestInfo gives a single disabled line regardless of the PLR
            // status.
            re.append(String.format("\n  %s", handler.getString(loc,
                "smartagent_licenseReservationSpecificDisabled")));
        }
        return re.toString();
    }

    /**
     * Produces the main status block in a fixed section order: registration, license
     * authorization, communication and conversion attempts, export authorization keys, utility
     * with customer information, transport and privacy. Registration and authorization take the
     * reservation path when PLRStatus is IN_PROGRESS, SPECIFIC or UNIVERSAL and the regular path
     * otherwise. When smart licensing is disabled only the disabled line is returned.
     */
    public String showStatus() {
        String subphrase = null;
        StringBuilder re = new StringBuilder();
        if (this.smartAgentRequestHandler.isEnabled()) {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicenseEnabled")));
            // The reservation heading here is only a marker that reservation is enabled; the
            // reservation details themselves come from buildPlrRegistrationInfo further down.
            if (testInfo.isPlrEnabled()) {
                re.append(String.format("\n%s", handler.getString(loc, "smartagent_licenseReservation")));
            }
            re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_registration"))));
            SmartAgentState theState = testInfo.getCurrentState();
            PLRStatus thePlrState = this.testInfo.getPlrStatus();
            itsLogger.debug("Current state is " + theState);
            itsLogger.debug("test info object " + testInfo);
            // The regular registration view applies when there is no reservation or the
            // reservation feature is off, so a leftover PLR status is ignored once reservation is
            // disabled.
            if (PLRStatus.NONE.equals(thePlrState) || !testInfo.isPlrEnabled()) {
                // Every state other than UNIDENTIFIED, TRANSIENT and UNCONFIGURED counts as
                // registered here, so AUTHORIZED, OUT_OF_COMPLIANCE, REGISTERED and the rest all
                // show account names and renewal dates.
                if (!(SmartAgentState.UNIDENTIFIED.equals(theState)) &&
                    !(SmartAgentState.TRANSIENT.equals(theState)) &&
                    !(SmartAgentState.UNCONFIGURED.equals(theState))) {
                    re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_status",
                        handler.getString(loc, "smartagent_smartLicense_Registered"))));
                    re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_smartAccount",
                        testInfo.getSmartAccountName())));
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_virtualAccount",
                            testInfo.getVirtualAccountName())));
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_exportControlledFunctionality",
                            (handler.getString(loc,
                                (testInfo.isAllowRestricted() ? "smartagent_allowed"
                                    : "smartagent_notAllowed"))))));
                    subphrase = String.format("%s",
                        handler.getString(loc, "smartagent_smartLicense_SucceededOn"));
                    // appendIfNotEmpty drops the whole line, label included, when the date is null
                    // or the epoch zero, so a device without that timestamp shows no line instead
                    // of an epoch-zero date.
                    appendIfNotEmpty(re,
                        String.format("\n  %s ",
                            handler.formatString(loc, "smartagent_initialRegistration",
                                subphrase)),
                        testInfo.getRegistrationInit());
                    // The renewal label embeds "Failed" or "Succeeded" plus the localized "on"
                    // word, chosen by the registrationFailed flag. The failure reason follows on
                    // its own indented line only when that flag is set.
                    appendIfNotEmpty(re,
                        String.format("\n  %s",
                            handler.formatString(loc, "smartagent_lastRenewalAttempt", handler
                                .getString(loc,
                                    (testInfo.isRegistrationFailed() ? "smartagent_smartLicense_Failed"
                                        : "smartagent_smartLicense_Succeeded"))
                                + String.format(" %s ", handler.getString(loc, "smartagent_On")))),
                        testInfo.getRegistrationLastRenew());
                    if (testInfo.isRegistrationFailed()) {
                        re.append(String.format("\n    %s",
                            handler.formatString(loc, "smartagent_failureReason",
                                testInfo.getRegistrationFailedReason())));
                    }
                    appendIfNotEmpty(re,
                        String.format("\n  %s ",
                            handler.getString(loc, "smartagent_nextRenewalAttempt")),
                        testInfo.getRegistrationNextRenew());
                    appendIfNotEmpty(re,
                        String.format("\n  %s ",
                            handler.getString(loc, "smartagent_registrationExpires")),
                        testInfo.getRegistrationExpire());
                } else {
                    // Unregistered states print showRegistrationStatus in upper case, then a
                    // suffix: registration failed with its reason when the failed flag is set,
                    // otherwise registration pending when an attempt is flagged, otherwise
                    // nothing. The export permission line follows in all three cases.
                    re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_status",
                        showRegistrationStatus().toUpperCase())));
                    if (testInfo.isRegistrationFailed()) {
                        re.append(String.format(" - %s", handler.getString(loc,
                            "smartagent_smartLicense_RegistrationFailed")));
                        re.append(String
                            .format("\n  %s",
                                handler.formatString(loc, "smartagent_initialRegistration",
                                    handler.getString(loc, "smartagent_smartLicense_Failed"))));
                        re.append(String.format("\n    %s", handler.formatString(loc,
                            "smartagent_failureReason", testInfo.getRegistrationFailedReason())));
                    } else if (testInfo.isRegistrationAttempt()) {
                        re.append(String.format(" - %s",
                            handler.getString(loc, "smartagent_smartLicense_RegistrationPending")));
                        re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_initialRegistration", handler
                                .getString(loc, "smartagent_smartLicense_FirstAttemptPending"))));
                    }
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_exportControlledFunctionality",
                            (handler.getString(loc,
                                (testInfo.isAllowRestricted() ? "smartagent_allowed"
                                    : "smartagent_notAllowed"))))));
                }
            } else if (PLRStatus.IN_PROGRESS.equals(thePlrState) ||
                PLRStatus.SPECIFIC.equals(thePlrState) ||
                PLRStatus.UNIVERSAL.equals(thePlrState)) {
                // The reservation states hand the registration lines to buildPlrRegistrationInfo;
                // any other PLR status with reservation enabled adds no registration lines at all.
                buildPlrRegistrationInfo(re);
            }
            re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_licenseAuthorization"))));
            // Under a reservation the authorization section is the one-line text from
            // showLicenseAuthorizationStatus; the regular checks below are skipped.
            if (PLRStatus.IN_PROGRESS.equals(thePlrState) ||
                PLRStatus.SPECIFIC.equals(thePlrState) ||
                PLRStatus.UNIVERSAL.equals(thePlrState)) {
                re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_status",
                    showLicenseAuthorizationStatus())));
            } else {
                // isEntitlementListEmpty counts only entries with a tag and a requested count
                // above zero, so a list holding only zero-count entitlements reports no licenses
                // in use before evaluation mode is even checked.
                if (isEntitlementListEmpty(smartAgentRequestHandler.getEntitlementList())) {
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_status",
                            handler.getString(loc, "smartagent_smartLicense_NoLicensesInUse"))));
                } else if (smartAgentRequestHandler.isEvaluationMode()) {
                    // Example: 90061000 ms remaining gives 1 day (86400000), the remainder 3661000
                    // gives 1 hour, the remainder 61000 gives 1 minute and the remainder 1000
                    // gives 1 second. Each division is done in long and cast to int afterwards.
                    if (testInfo.getEvaluationPeriodRemaining() > 0) {
                        Integer days =
                            (int) (testInfo.getEvaluationPeriodRemaining() / (EVAL_PERIOD_PER_DAY));
                        Integer hours =
                            (int) ((testInfo.getEvaluationPeriodRemaining()
                                % (EVAL_PERIOD_PER_DAY)) / MSECS_PER_HOUR);
                        Integer minutes =
                            (int) (((testInfo.getEvaluationPeriodRemaining()
                                % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) / MSECS_PER_MINUTE);
                        Integer seconds =
                            (int) ((((testInfo.getEvaluationPeriodRemaining()
                                % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) % MSECS_PER_MINUTE)
                                / MSECS_PER_SECOND);
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_status",
                            handler.getString(loc, "smartagent_smartLicense_EvalMode"))));
                        subphrase = handler.formatString(loc, "smartagent_smartLicense_DaysHrMinSec",
                            days, hours, minutes, seconds);
                        re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_evaluationPeriodRemaining",
                                subphrase)));
                    } else {
                        // Zero or negative remaining time prints the evaluation expiry date from
                        // TestInfo instead of a countdown.
                        subphrase =
                            String.format("%s ", handler.getString(loc,
                                "smartagent_smartLicense_EvaluationPeriodExpiredOn"));
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_status", subphrase))
                            + Utility.dateFormatter(loc, testInfo.getEvaluationExpiredAt()));
                    }
                } else if (SmartAgentState.AUTHORIZED.equals(theState)) {
                    if (isEntitlementListEmpty(smartAgentRequestHandler.getEntitlementList())) {
                        re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_status",
                                handler.getString(loc, "smartagent_smartlicense_noLicensesInUse"))));
                    } else {
                        // Authorized and out-of-compliance states append the last authorization
                        // time after the status, while the authorization-expired state appends the
                        // authorization expiry time.
                        re.append(String
                            .format("\n  %s ", handler.formatString(loc, "smartagent_status",
                                handler.getString(loc, "smartagent_authorizedOn")))
                            + Utility.dateFormatter(loc, testInfo.getAuthorizationLast()));
                    }
                } else if (SmartAgentState.OUT_OF_COMPLIANCE.equals(theState)) {
                    re.append(String
                        .format("\n  %s ", handler.formatString(loc, "smartagent_status",
                            handler.getString(loc, "smartagent_outOfComplianceOn")))
                        + Utility.dateFormatter(loc, testInfo.getAuthorizationLast()));
                } else if (SmartAgentState.AUTHORIZED_EXPIRED.equals(theState)) {
                    re.append(String
                        .format("\n  %s ", handler.formatString(loc, "smartagent_status",
                            handler.getString(loc, "smartagent_authorizationExpiredOn")))
                        + Utility.dateFormatter(loc, testInfo.getAuthorizationExpiredAt()));
                } else if ((theState == SmartAgentState.UNIDENTIFIED) &&
                    (testInfo.getEvaluationPeriodRemaining() <= 0)) {
                    // This branch is reached only outside evaluation mode; an UNIDENTIFIED device
                    // whose remaining evaluation time is still positive matches no branch and gets
                    // no authorization status line.
                    re.append(String
                        .format("\n  %s ", handler.formatString(loc, "smartagent_status",
                            handler.getString(loc, "smartagent_evalExpiredOn")))
                        + Utility.dateFormatter(loc, testInfo.getEvaluationExpiredAt()));
                } else if (SmartAgentState.NOT_AUTHORIZED.equals(theState)) {
                    re.append(String.format("\n  %s ", handler.formatString(loc, "smartagent_status",
                        handler.getString(loc, "smartagent_smartLicense_NotAuthorized"))));
                }
            }
            // Communication and conversion attempt lines are printed only outside a reservation;
            // under IN_PROGRESS, SPECIFIC or UNIVERSAL this block is skipped.
            if (!(PLRStatus.IN_PROGRESS.equals(thePlrState)) &&
                !(PLRStatus.SPECIFIC.equals(thePlrState)) &&
                !(PLRStatus.UNIVERSAL.equals(thePlrState))) {
                buildCommAttempt(re);
                SmartAgentConversionStatus convStatus = testInfo.getConversionStatus();
                // The conversion block appears only for one of the eight listed conversion
                // statuses, so a null status or any other value skips buildConversionAttempt.
                if (SmartAgentConversionStatus.SmartAgentConversionAlreadyConverted.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionFailed.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionNotStarted.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionRetry.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionSuccess.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionStarted.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionPolling.equals(convStatus) ||
                    SmartAgentConversionStatus.SmartAgentConversionInvalid.equals(convStatus)) {
                    buildConversionAttempt(re);
                }
            }
            // Called in every enabled case; buildExportControlStatus decides itself whether there
            // is anything to print.
            buildExportControlStatus(re);
            re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_utility"))));
            // Utility (usage reporting) section. When enabled it prints report timing and then the
            // customer information block; when disabled it prints only a DISABLED status.
            if (testInfo.isUtilityEnabled()) {
                re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_status",
                    (handler.getString(loc, "smartagent_ENABLED")).toUpperCase())));
                boolean hasSubscription = false;
                // One entitlement with a non-null subscription is enough to show the last and next
                // report lines; with none, a no-subscription note is appended to the status line.
                for (Entitlement entitlement : smartAgentRequestHandler.getEntitlementList()) {
                    if (null != (entitlement.getSubscription())) {
                        hasSubscription = true;
                        break;
                    }
                }
                if (hasSubscription) {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_lastUtilityReport")));
                    // Each report line shows only its label when the date is unset. The label
                    // after it reads succeeded-on or failed-on by the sendRumReportFailed flag,
                    // and a failure also prints the reason on the next line.
                    if (!testInfo.isSendRumReportFailed()) {
                        re.append(String.format(" %s",
                            (isEmptyDate(testInfo.getSendRumReportLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_SucceededOn") + " "
                                + Utility.dateFormatter(loc,
                                    testInfo.getSendRumReportLast())))));
                    } else {
                        re.append(String.format(" %s",
                            (isEmptyDate(testInfo.getSendRumReportLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_FailedOn") + " "
                                + Utility.dateFormatter(loc,
                                    testInfo.getSendRumReportLast())))));
                        re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_lastReport_failureReason",
                                testInfo.getSendRumReportFailedReason())));
                    }
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_nextUtilityReport")));
                    re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getSendRumReportNext()) ? "" : Utility
                            .dateFormatter(loc, testInfo.getSendRumReportNext()))));
                } else {
                    re.append(String.format(" %s",
                        handler.getString(loc, "smartagent_utility_no_subscription")));
                }
                re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_customerInfo"))));
                Location location = testInfo.getLocation();
                // A missing location is replaced by one whose fields are all empty strings, so the
                // seven customer lines still print, with empty values.
                if(null == location) {
                    location = new Location();
                    location.setCompanyId("");
                    location.setCompanyName("");
                    location.setStreet("");
                    location.setCity("");
                    location.setState("");
                    location.setCountry("");
                    location.setPostalcode("");
                }
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_id",
                        location.getCompanyId())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_name",
                        location.getCompanyName())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_street",
                        location.getStreet())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_city",
                        location.getCity())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_state",
                        location.getState())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_country",
                        location.getCountry())));
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_customerInfo_postalcode",
                        location.getPostalcode())));
            } else {
                re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_status",
                    (handler.getString(loc, "smartagent_DISABLED")).toUpperCase())));
            }
            // The transport mode is compared by its toString text. A null mode becomes the empty
            // string and matches neither branch, leaving the transport heading with no type line.
            TransportMode mode = testInfo.getTransportMode();
            String transportMode = "";
            if (mode != null) {
                transportMode = mode.toString();
            }
            re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_transportInfo"))));
            if ("TransportHTTP".equals(transportMode)) {
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_transportInfo_type",
                    (handler.getString(loc, "smartagent_transportInfo_http")))));
                DualURL dualUrl = testInfo.getDualURL();
                // A dual URL with an authenticator URL prints both the registration and the
                // utility URLs; otherwise the single HTTP URL from TestInfo is printed.
                if (null != dualUrl && null != dualUrl.getAuthenticatorURL()) {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_transportInfo_registerUrl", dualUrl.getAuthenticatorURL())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_transportInfo_utilityUrl", dualUrl.getCollectorURL())));
                } else {
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_transportInfo_url", testInfo.getHttpURL())));
                }
            } else if ("TransportCallHome".equals(transportMode)) {
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_transportInfo_type",
                    (handler.getString(loc, "smartagent_transportInfo_callhome")))));
            }
            // The privacy section appears only when TestInfo holds a DataPrivacy object. Hostname
            // sending is reported "yes" when Utility says the hostname is sent for licensing or
            // for call home.
            DataPrivacy dataPrivacy = testInfo.getPrivacy();
            if (dataPrivacy != null) {
                re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_privacyInfo"))));
                boolean sendingHostname = (Utility.isSendingHostnameForLiscensing(smartAgentRequestHandler) || Utility
                        .isSendingHostnameForCallhome(smartAgentRequestHandler));
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_privacy_sendHostname", (sendingHostname ? "yes" : "no"))));
                // The call-home hostname privacy line appears only for call-home transport; the
                // licensing hostname and version privacy lines follow in every case.
                if (mode.equals(TransportMode.TransportCallHome)) {
                    re.append(String
                        .format("\n    %s", handler.formatString(loc,
                            "smartagent_privacy_chHostnamePrivacy",
                            (dataPrivacy.isHostnamePrivacyCallhome()
                                ? handler.getString(loc, "smartagent_ENABLED")
                                : handler.getString(loc, "smartagent_DISABLED")))));
                }
                re.append(String.format("\n    %s", handler.formatString(loc,
                    "smartagent_privacy_slHostnamePrivacy",
                    (dataPrivacy.isHostnamePrivacyLicense()
                        ? handler.getString(loc, "smartagent_ENABLED")
                        : handler.getString(loc, "smartagent_DISABLED")))));
                re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_privacy_versionPrivacy",
                    (dataPrivacy.isVersionPrivacy() ? handler.getString(loc, "smartagent_ENABLED")
                        : handler.getString(loc, "smartagent_DISABLED")))));
            }
        } else {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicensingIsDisabled")));
        }
        return re.toString();
    }

    /**
     * Adds the export authorization key section only when a request or return status is set or
     * either per-device map of authorized features or returning keys is non-empty. Each status
     * prints in progress, succeeded or failed with its last date; a failure adds the reason and,
     * when scheduled, the next attempt. A status outside these three prints only its label.
     */
    private void buildExportControlStatus(StringBuilder re) {
        if (testInfo.getExportAuthRequestStatus() != null
                || testInfo.getExportAuthReturnStatus() != null
                || !testInfo.getFeaturesAuthorizedMap().isEmpty()
                || !testInfo.getReturnKeysInProcessMap().isEmpty()) {
            re.append(String.format("\n\n%s",
                    (handler.getString(loc, "smartagent_export_authKey"))));
            re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_export_lastReqStatus")));
            if (ExportAuthorizationStatus.IN_PROGRESS
                    .equals(testInfo.getExportAuthRequestStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthRequestLast()) ? "" : (handler
                                .formatString(loc, "smartagent_export_inprogressOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthRequestLast())))));
            } else if (ExportAuthorizationStatus.SUCCEEDED
                    .equals(testInfo.getExportAuthRequestStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthRequestLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_SucceededOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthRequestLast())))));
            } else if (ExportAuthorizationStatus.FAILED
                    .equals(testInfo.getExportAuthRequestStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthRequestLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_FailedOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthRequestLast())))));
                re.append(String.format("\n  %s",
                        handler.formatString(loc,
                                "smartagent_lastReport_failureReason",
                                testInfo.getExportAuthRequestFailedReason())));
                if (!isEmptyDate(testInfo.getExportAuthRequestNext())) {
                    re.append(String
                            .format("\n  %s ",
                                    handler.formatString(loc, "smartagent_export_nextAttempt",
                                            Utility.dateFormatter(loc,
                                                    testInfo.getExportAuthRequestNext()))));
                }
            }
            re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_export_featureAuth")));
            // Non-HA platforms, with HA type null or None, look up the features stored under this
            // device's UDI key and print "none" when the map has no entry for it.
            if (smartAgentRequestHandler.getPdImpl().getHAType() == null
                    || IPlatformDependent.HAType.None
                            .equals(smartAgentRequestHandler.getPdImpl().getHAType())) {
                Set<String> featuresAuthorizedSet =
                        testInfo.getFeaturesAuthorizedMap()
                                .get(smartAgentRequestHandler.getPdImpl().getUDI()
                                        .convertToKeyString());
                if (featuresAuthorizedSet != null) {
                    for (String featureAuthorized : featuresAuthorizedSet) {
                        re.append(String.format("\n   %s", featureAuthorized));
                    }
                } else {
                    re.append(String.format("\n   %s", handler.getString(loc, "smartagent_none")));
                }
            } else {
                // HA platforms print every device in the map, labelled active when the key equals
                // this device's UDI key ignoring case and standby otherwise, followed by the key
                // and that device's feature names.
                Set<Entry<String, Set<String>>> entrySet =
                        testInfo.getFeaturesAuthorizedMap().entrySet();
                for (Entry<String, Set<String>> entry : entrySet) {
                    if (entry.getKey()
                            .equalsIgnoreCase(pdImpl.getUDI().convertToKeyString())) {
                        re.append(String.format("\n   %s",
                                handler.formatString(loc, "smartagent_active")));
                    } else {
                        re.append(String.format("\n   %s",
                                handler.formatString(loc, "smartagent_standby")));
                    }
                    re.append(" " + entry.getKey());
                    Set<String> featuresAuthorizedSet = entry.getValue();
                    for (String featureAuthorized : featuresAuthorizedSet) {
                        re.append(String.format("\n   %s", featureAuthorized));
                    }
                }

            }
            re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_export_lastRetStatus")));
            if (ExportAuthorizationStatus.IN_PROGRESS
                    .equals(testInfo.getExportAuthReturnStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthReturnLast()) ? "" : (handler
                                .formatString(loc, "smartagent_export_inprogressOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthReturnLast())))));
            } else if (ExportAuthorizationStatus.SUCCEEDED
                    .equals(testInfo.getExportAuthReturnStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthReturnLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_SucceededOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthReturnLast())))));
            } else if (ExportAuthorizationStatus.FAILED
                    .equals(testInfo.getExportAuthReturnStatus())) {
                re.append(String.format(" %s",
                        (isEmptyDate(testInfo.getExportAuthReturnLast()) ? "" : (handler
                                .formatString(loc, "smartagent_smartLicense_FailedOn") + " "
                                + Utility.dateFormatter(loc,
                                        testInfo.getExportAuthReturnLast())))));
                re.append(String.format("\n  %s",
                        handler.formatString(loc,
                                "smartagent_lastReport_failureReason",
                                testInfo.getExportAuthReturnFailedReason())));
                if (!isEmptyDate(testInfo.getExportAuthReturnNext())) {
                    re.append(String
                            .format("\n  %s ",
                                    handler.formatString(loc, "smartagent_export_nextAttempt",
                                            Utility.dateFormatter(loc,
                                                    testInfo.getExportAuthReturnNext()))));
                }
            }
            re.append(String.format("\n  %s", handler.formatString(loc,
                    "smartagent_export_retKeyInprocess")));
            // Returning keys use the same single-device versus HA layout as the authorized
            // features above, keyed by the UDI key string.
            if (smartAgentRequestHandler.getPdImpl().getHAType() == null
                    || IPlatformDependent.HAType.None
                            .equals(smartAgentRequestHandler.getPdImpl().getHAType())) {
                Set<String> returnKeyInProcessSet =
                        testInfo.getReturnKeysInProcessMap()
                                .get(smartAgentRequestHandler.getPdImpl().getUDI()
                                        .convertToKeyString());
                if (returnKeyInProcessSet != null) {
                    for (String returnKeyInProcess : returnKeyInProcessSet) {
                        re.append(String.format("\n   %s", returnKeyInProcess));
                    }
                } else {
                    re.append(String.format("\n   %s", handler.getString(loc, "smartagent_none")));
                }
            } else {
                Set<Entry<String, Set<String>>> entrySet =
                        testInfo.getReturnKeysInProcessMap().entrySet();
                for (Entry<String, Set<String>> entry : entrySet) {
                    if (entry.getKey()
                            .equalsIgnoreCase(pdImpl.getUDI().convertToKeyString())) {
                        re.append(String.format("\n   %s",
                                handler.formatString(loc, "smartagent_active")));
                    } else {
                        re.append(String.format("\n   %s",
                                handler.formatString(loc, "smartagent_standby")));
                    }
                    re.append(" " + entry.getKey());
                    Set<String> returnKeyInProcessSet = entry.getValue();
                    for (String returnKeyInProcess : returnKeyInProcessSet) {
                        re.append(String.format("\n   %s", returnKeyInProcess));
                    }
                }

            }
        }
    }

    /**
     * Selects lines by the text of the conversion status's toString compared ignoring case, so
     * these literals must match that text. The started check is a separate if and the rest form
     * one else-if chain; since one string equals at most one literal, at most one block prints.
     * Failed and retry add the failure message, and retry and waiting add the next time.
     */
    private void buildConversionAttempt(StringBuilder re) {
        re.append(String.format("\n\n%s ", (handler.getString(loc, "smartagent_licenseconversion"))));
        if (testInfo.getConversionStatus().toString().equalsIgnoreCase("CONVERSION STARTED")) {
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            // The status label and status are joined inside the format argument and the initial
            // conversion time is appended after the trailing space.
            re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_conversion_status")
                    + testInfo.getConversionStatus())) + Utility.dateFormatter(loc,
                            testInfo.getConversionInitialTime()));
        }
        if (testInfo.getConversionStatus().toString().equalsIgnoreCase("SUCCEEDED")) {
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_conversion_status")
                    + testInfo.getConversionStatus())) + Utility.dateFormatter(loc,
                            testInfo.getConversionInitialTime()));
        } else if (testInfo.getConversionStatus().toString().equalsIgnoreCase("FAILED")) {
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_conversion_status")
                    + testInfo.getConversionStatus())) + Utility.dateFormatter(loc,
                            testInfo.getConversionInitialTime()));
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_failure_reason")
                            + testInfo.getConversionFailureMessage())));
        } else if (testInfo.getConversionStatus().toString().equalsIgnoreCase("NOT STARTED")) {
            // NOT STARTED uses a one-space indent and prints no time, since no conversion has run.
            re.append(String.format("\n %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            re.append(String.format("\n %s ",
                    (handler.getString(loc, "smartagent_conversion_status")))
                    + testInfo.getConversionStatus());
        } else if (testInfo.getConversionStatus().toString().equalsIgnoreCase("CONVERSION RETRY")) {
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_conversion_status")
                    + testInfo.getConversionStatus())) + Utility.dateFormatter(loc,
                            testInfo.getConversionInitialTime()));
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_failure_reason")
                            + testInfo.getConversionFailureMessage())));
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_next_attempt")))
                    + Utility.dateFormatter(loc, testInfo.getConversionNextTime()));
        } else if (testInfo.getConversionStatus().toString()
                .equalsIgnoreCase("WAITING FOR RESPONSE")) {
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_enabled")))
                    + testInfo.isAutoConversionEnabled());
            re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_conversion_status")
                    + testInfo.getConversionStatus())) + Utility.dateFormatter(loc,
                            testInfo.getConversionInitialTime()));
            re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_conversion_next_response_check")))
                    + Utility.dateFormatter(loc, testInfo.getConversionNextTime()));
        }
    }

    /**
     * Evaluation section. The in-use or not-in-use word follows isEvaluationMode, while the
     * remaining or expired line depends only on the remaining time, so a device not in evaluation
     * mode still shows its leftover period or expiry date.
     */
    public String showEvalInfo() {
        String subphrase = null;
        StringBuilder re = new StringBuilder();
        re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_evaluationPeriod"))));
        re.append(String.format("\n  %s ", (handler.getString(loc, "smartagent_evaluationMode"))));
        if (smartAgentRequestHandler.isEvaluationMode()) {
            re.append(handler.getString(loc, "smartagent_inUse"));
        } else {
            re.append(handler.getString(loc, "smartagent_notInUse"));
        }
        // Same days, hours, minutes and seconds breakdown as in showStatus, formatted through the
        // DaysHrMinSec message.
        if (testInfo.getEvaluationPeriodRemaining() > 0) {
            Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / (EVAL_PERIOD_PER_DAY));
            Integer hours =
                    (int) ((testInfo.getEvaluationPeriodRemaining() % (EVAL_PERIOD_PER_DAY))
                            / MSECS_PER_HOUR);
            Integer minutes = (int) (((testInfo.getEvaluationPeriodRemaining()
                    % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) / MSECS_PER_MINUTE);
            Integer seconds = (int) ((((testInfo.getEvaluationPeriodRemaining()
                    % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) % MSECS_PER_MINUTE)
                    / MSECS_PER_SECOND);
            subphrase = handler.formatString(loc, "smartagent_smartLicense_DaysHrMinSec", days,
                    hours, minutes, seconds);
            re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_evaluationPeriodRemaining", subphrase)));
        } else {
            re.append(String.format("\n  %s ",
                    handler.getString(loc, "smartagent_smartLicense_EvaluationPeriodExpiredOn"))
                    + Utility.dateFormatter(loc, testInfo.getEvaluationExpiredAt()));
        }
        return re.toString();
    }

    /**
     * Returns an error line when the handler has no UDI, an empty string when licensing is
     * disabled, and otherwise the UDI heading followed by the non-blank identity fields, each
     * trimmed, joined by commas with no space. Example: only PID and SN set gives "<UDI label>
     * <PID item>,<SN item>".
     */
    public String showUDI() {
        StringBuilder re = new StringBuilder();
        UDI udi = smartAgentRequestHandler.getUDI();
        if (udi == null) {
            return String.format("%s",
                handler.formatString(loc, "smartagent_error",
                    handler.getString(loc, "smartagent_smartLicense_UdinotExist")));

        } else {
            smartAgentRequestHandler.getPiImpl();
            if (smartAgentRequestHandler.isEnabled()) {
                // Fields are collected in a fixed order: PID, SN, VID, SUVI, UUID, MAC address and
                // host identifier; blank ones are left out so no empty item or stray comma
                // appears.
                List<String> theUDIItems = new ArrayList<>();
                if (hasSomething(udi.getPID())) {
                    theUDIItems.add(
                            String.format("%s", handler.formatString(loc, "smartagent_PID", udi.getPID().trim())));
                }
                if (hasSomething(udi.getSN())) {
                    theUDIItems.add(String.format("%s", handler.formatString(loc, "smartagent_SN", udi.getSN().trim())));
                }
                if (hasSomething(udi.getVID())) {
                    theUDIItems.add(String.format("%s", handler.formatString(loc, "smartagent_VID", udi.getVID().trim())));
                }
                if (hasSomething(udi.getSUVI())) {
                    theUDIItems
                        .add(String.format("%s", handler.formatString(loc, "smartagent_SUVI", udi.getSUVI().trim())));
                }
                if (hasSomething(udi.getUUID())) {
                    theUDIItems
                        .add(String.format("%s", handler.formatString(loc, "smartagent_UUID", udi.getUUID().trim())));
                }
                if (hasSomething(udi.getMACAddress())) {
                    theUDIItems.add(
                            String.format("%s", handler.formatString(loc, "smartagent_MAC", udi.getMACAddress().trim())));
                }
                if (hasSomething(udi.getHostIdentifier())) {
                    theUDIItems.add(String.format("%s",
                            handler.formatString(loc, "smartagent_HOSTID", udi.getHostIdentifier().trim())));
                }
                re.append(String.format("\n%s ", (handler.getString(loc, "smartagent_UDI"))));
                for (int i = 0; i < theUDIItems.size(); i++) {
                    if (i != 0) {
                        re.append(",");
                    }
                    re.append(theUDIItems.get(i));
                }
            }
            return re.toString();
        }
    }

    /**
     * Lists regular entitlements plus feature entitlements whose export status is
     * RESTRICTED_ALLOWED, after a one-line authorization status. Regular entitlements pass through
     * isEntitlementListEmpty while features use a plain isEmpty, so any allowed feature
     * entitlement suppresses the no-licenses line even when no regular entitlement counts.
     */
    public String showUsage() {
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        entitlements.addAll(smartAgentRequestHandler.getEntitlementList());
        List<Entitlement> featureEntitlements = new ArrayList<Entitlement>();
        for (Entitlement entitlement : smartAgentRequestHandler.getFeatureEntitlementList()) {
            if (ExportStatus.RESTRICTED_ALLOWED.equals(entitlement.getExportStatus())) {
                featureEntitlements.add(entitlement);
            }
        }
        String subphrase = null;
        StringBuilder re = new StringBuilder();
        PLRStatus thePlrState = this.testInfo.getPlrStatus();
        re.append(String.format("\n%s ", (handler.getString(loc, "smartagent_licenseAuthorizationStatus"))));
        if (this.smartAgentRequestHandler.isEnabled()) {
            if (isEntitlementListEmpty(entitlements) && featureEntitlements.isEmpty()) {
                re.append(handler.getString(loc, "smartagent_smartLicense_NoLicensesInUse"));
            } else {
                entitlements.addAll(featureEntitlements);
                // The header is chosen by evaluation mode first, then by reservation status, and
                // otherwise by the current state's localized name with the last authorization
                // date.
                if (smartAgentRequestHandler.isEvaluationMode()) {
                    if (testInfo.getEvaluationPeriodRemaining() > 0) {
                        re.append(handler.getString(loc, "smartagent_smartLicense_EvaluationMode"));
                        Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / (EVAL_PERIOD_PER_DAY));
                        Integer hours =
                                (int) ((testInfo.getEvaluationPeriodRemaining() % (EVAL_PERIOD_PER_DAY))
                                        / MSECS_PER_HOUR);
                        Integer minutes = (int) (((testInfo.getEvaluationPeriodRemaining()
                                % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) / MSECS_PER_MINUTE);
                        Integer seconds = (int) ((((testInfo.getEvaluationPeriodRemaining()
                                % (EVAL_PERIOD_PER_DAY)) % MSECS_PER_HOUR) % MSECS_PER_MINUTE)
                                / MSECS_PER_SECOND);
                        subphrase = handler.formatString(loc, "smartagent_smartLicense_DaysHrMinSec",
                                days, hours, minutes, seconds);
                        re.append(String.format("\n  %s", handler.formatString(loc,
                                "smartagent_evaluationPeriodRemaining", subphrase)));
                    } else {
                        re.append(String.format("\n  %s ",
                                handler.getString(loc, "smartagent_smartLicense_EvaluationPeriodExpiredOn"))
                                + Utility.dateFormatter(loc, testInfo.getEvaluationExpiredAt()));
                    }
                } else if (PLRStatus.IN_PROGRESS.equals(thePlrState)
                        || PLRStatus.SPECIFIC.equals(thePlrState)
                        || PLRStatus.UNIVERSAL.equals(thePlrState)) {
                    buildPlrAuthorizationInfo(re);
                } else {
                    re.append(testInfo.getCurrentState().toLocalizedString(loc) + String
                            .format(" %s ", (handler.getString(loc, "smartagent_asOf")))
                            + Utility.dateFormatter(loc, testInfo.getAuthorizationLast()));
                }
                // Short name: the tag is cut at the first comma and then at the last dot. Example:
                // "regid.x.y.FEATURE_A,1.0" becomes "regid.x.y.FEATURE_A" and then "FEATURE_A"; a
                // tag with neither character is shown whole.
                for (Entitlement e : entitlements) {
                    String shortname = e.getEntitlementTag();
                    int end = shortname.indexOf(',');
                    if (end != -1) {
                        shortname = shortname.substring(0, end);
                    }
                    int start = shortname.lastIndexOf('.');
                    if (start != -1) {
                        shortname = shortname.substring(start + 1, shortname.length());
                    }
                    re.append("\n\n" + getNonNull(e.getDisplayName()) + " (" + shortname + ")");
                    re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_description",
                                    (e.getDescription() == null) ? handler.getString(loc,
                                            "smartagent_empty") : e.getDescription())));
                    re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_count", e.getRequestedCount())));
                    re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_version",
                            (e.getEntitlementVersion() == null ? "" : e.getEntitlementVersion()))));
                    // Enforce modes map to fixed English status words. InCompliance and
                    // ReservedInCompliance both print "AUTHORIZED"; a mode not listed prints its
                    // own text through formatString.
                    EntitlementEnforceMode enforceMode = e.getEnforceMode();
                    if (EntitlementEnforceMode.Eval.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "EVAL MODE")));
                    } else if (EntitlementEnforceMode.EvalExpired.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "EVAL EXPIRED")));
                    } else if (EntitlementEnforceMode.InCompliance.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "AUTHORIZED")));
                    } else if (EntitlementEnforceMode.OutOfCompliance.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status",
                                        "OUT OF COMPLIANCE")));
                    } else if (EntitlementEnforceMode.AuthorizedPeriodExpired
                            .equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "AUTH EXPIRED")));
                    } else if (EntitlementEnforceMode.ReservedInCompliance.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "AUTHORIZED")));
                    } else if (EntitlementEnforceMode.NotAuthorized.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "NOT AUTHORIZED")));
                    } else if (EntitlementEnforceMode.NotInUse.equals(enforceMode)) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", "NOT IN USE")));
                    } else {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_status", e.getEnforceMode())));
                    }
                    // NOT_RESTRICTED is shown as "NOT RESTRICTED"; other export statuses print
                    // their enum text.
                    re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_export_status",
                            (e.getExportStatus() == ExportStatus.NOT_RESTRICTED ? "NOT RESTRICTED"
                                    : e.getExportStatus()))));
                    re.append(String.format("\n  %s",
                            handler.formatString(loc, "smartagent_featureName",
                                    e.getFeatureName() == null ? handler
                                            .getString(loc, "smartagent_empty") : e
                                            .getFeatureName())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_export_featureDesc",
                            (e.getFeatureDescription() == null ? handler.getString(loc,
                                    "smartagent_empty") : e.getFeatureDescription()))));

                    // The subscription line needs a non-null, non-empty subscription value.
                    if (e.getSubscription() != null && e.getSubscription().length() > 0) {
                        re.append(String.format("\n  %s", handler.formatString(loc,
                                "smartagent_utility_subscriptionId", e.getSubscription())));
                    }

                    // Entitlements with a reservation installed get a reservation subsection.
                    // Install status and total count depend on the agent-wide PLR status and on
                    // this entitlement's export status; then one expiration line per term:
                    // PERPETUAL by name, TERM and SUBSCRIPTION by end date with "EXPIRED" once
                    // that date has passed. Other term types add no line.
                    if (e.isSLRInstalled()) {
                        re.append(String.format("\n  %s",
                                handler.formatString(loc, "smartagent_licenseReservationLabel")));
                        re.append(String.format("\n    %s: %s", handler.formatString(loc,
                                "smartagent_licenseReservationStatus"),
                                plrInstallStatusToString(testInfo.getPlrStatus(),
                                        e.getExportStatus())));
                        re.append(String.format("\n    %s %s", handler.formatString(loc,
                                "smartagent_licenseReservationTotalReservedCount"),
                                plrTotalReservedCountToString(e.aggregatedSLRCount(),
                                        e.getExportStatus())));
                        for (LicenseTermInfo term : e.getSLRTermInfoList()) {
                            if (term.getType() == LicenseTermInfo.TermType.PERPETUAL) {
                                re.append(String.format("\n    %s",
                                        handler.formatString(loc,
                                                "smartagent_licenseReservationTermExpiration"))
                                        + " " + LicenseTermInfo.TermType.PERPETUAL.name());
                            } else if (term.getType() == LicenseTermInfo.TermType.TERM
                                    || term.getType() == LicenseTermInfo.TermType.SUBSCRIPTION) {
                                SimpleDateFormat formatter =
                                        new SimpleDateFormat("yyyy-MMM-dd z");
                                formatter.setTimeZone(TimeZone.getDefault());
                                Date current = new Date();
                                Date endDate = term.getEndDate();
                                if (current.compareTo(endDate) > 0) {
                                    String sub = String.format("%s - %s ",
                                            formatter.format(endDate), "EXPIRED");
                                    re.append(String.format("\n    %s",
                                            handler.formatString(loc,
                                                    "smartagent_licenseReservationTermExpiration"))
                                            + " " + sub);
                                } else {
                                    re.append(String.format("\n    %s",
                                            handler.formatString(loc,
                                                    "smartagent_licenseReservationTermExpiration"))
                                            + " " + formatter.format(endDate));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            re.append(handler.getString(loc, "smartagent_DISABLED"));
        }
        return re.toString();

    }

    /**
     * Version privacy replaces the real version with "N/A"; with no privacy object the handler's
     * version is printed as returned.
     */
    public String showAgentVersion() {
        String version = smartAgentRequestHandler.getVersion();
        if (smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy() != null
                && smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy().isVersionPrivacy()) {
            version = "N/A";
        }
        return String.format("\n%s", handler.formatString(loc, "smartagent_smartAgentForLicensing", version));
    }

    /**
     * Full status view: each section heading is followed by a fixed-length row of equals signs and
     * then the matching show method's output, in the order status, evaluation, usage, product
     * information, agent version.
     */
    public String showAll() {
        StringBuilder re = new StringBuilder();
        re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicensingStatus")));
        re.append("\n=======================");
        re.append(showStatus());
        re.append(showEvalInfo());
        re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_showLicenseUsage")));
        re.append("\n=============");
        re.append(showUsage());
        re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_productInformation")));
        re.append("\n===================");
        re.append(showUDI());
        re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_agentVersion")));
        re.append("\n=============");
        re.append(showAgentVersion());
        re.append("\n");
        return re.toString();
    }

    /**
     * Status block followed by a fixed-width usage table when at least one entitlement has a tag
     * and a positive count. The license column shows the vendor, then tag, requested count and
     * enforce mode; every entitlement gets a row, zero-count ones included.
     */
    public String showSummary() {
        StringBuilder re = new StringBuilder();
        re.append(showStatus());
        List<Entitlement> entitlements = smartAgentRequestHandler.getEntitlementList();
        if (!isEntitlementListEmpty(entitlements)) {
            String entitlementTag = handler.getString(loc, "smartagent_entitlementTag");
            int maxLength = findMaxEntitlementTagLength(entitlements, entitlementTag.length());
            // A Formatter built with no arguments writes into its own StringBuilder; its toString
            // is read once for the bar length and once more after all rows are written.
            Formatter formatter = new Formatter();
            re.append(String.format("\n\n%s", (handler.getString(loc, "smartagent_licenseUsage"))));
            String prefix = "\n  ";
            printEntitlementLine(formatter, maxLength, prefix,
                handler.getString(loc, "smartagent_license"), entitlementTag,
                handler.getString(loc, "smartagent_count_key"),
                handler.getString(loc, "smartagent_status_key"));
            // The bar length is the header row's length minus the three-character prefix of
            // newline and indent. Example: a longest tag of 20 characters, a 6-character status
            // label and license and count labels shorter than their columns give 28 + 21 + 13 + 6
            // = 68 dashes.
            formatter.format("%s%s", prefix,
                getTitleBar(formatter.toString().length() - prefix.length(), '-'));
            for (Entitlement e : entitlements) {
                printEntitlementLine(formatter, maxLength, prefix, e.getVendor(),
                    e.getEntitlementTag(), String.valueOf(e.getRequestedCount()),
                    e.getEnforceMode().toString());
            }
            re.append(formatter.toString());
            re.append("\n\n");
        } else {
            re.append("\n\n");
        }
        return re.toString();
    }

    /**
     * Columns are left-aligned: license padded to 28, tag to maxLength + 1 so at least one space
     * precedes the count, count to 13 and status unpadded. Padding does not truncate, so a license
     * longer than 28 characters pushes later columns to the right.
     */
    private void printEntitlementLine(Formatter formatter, int maxLength, String prefix,
            String license, String tag, String count, String status) {
        final String licenseColFormat = "%s%-28s";
        final String entitlementColFormat = "%-" + (maxLength + 1) + "s";
        final String countColFormat = "%-13s";
        final String statusColFormat = "%s";
        formatter.format(licenseColFormat, prefix, getNonNull(license));
        formatter.format(entitlementColFormat, tag);
        formatter.format(countColFormat, count);
        formatter.format(statusColFormat, status);
    }

    /**
     * A new char array starts filled with '\0', and each of those is replaced by the filler,
     * giving length copies of it; a negative length makes the array allocation throw
     * NegativeArraySizeException.
     */
    private String getTitleBar(int length, char filler) {
        return new String(new char[length]).replace('\0', filler);
    }

    /**
     * Starts from the header label length so the tag column is never narrower than its heading.
     */
    private int findMaxEntitlementTagLength(List<Entitlement> entitlements, int minLength) {
        int maxLength = minLength;
        for (Entitlement entitlement : entitlements) {
            if (entitlement.getEntitlementTag().length() > maxLength) {
                maxLength = entitlement.getEntitlementTag().length();
            }
        }
        return maxLength;
    }

    /**
     * Null becomes the empty string so that concatenation and %s print nothing instead of "null".
     */
    private String getNonNull(String string) {
        return (string != null ? string : "");
    }

    /**
     * Tech-support dump: status and evaluation blocks, a numbered per-entitlement list with export
     * keys and utility measurement data, the feature mapping table, product identity, version,
     * upcoming scheduled jobs, certificates and agent internals. TestInfo and the crypto plugin
     * are read afresh into locals that shadow the fields. With licensing disabled most sections
     * are replaced by the disabled line, while the version and other-info blocks still print.
     */
    public String showTechSupport() {
        TechSupportInfo tsi = smartAgentRequestHandler.getTechSupportInfo();
        final TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        ICrypto cryptoImpl = smartAgentRequestHandler.getCryptoImpl();
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        entitlements.addAll(smartAgentRequestHandler.getEntitlementList());
        List<Entitlement> featureEntitlements = smartAgentRequestHandler.getFeatureEntitlementList();
        // Feature entitlements join the usage list only when restricted functionality is not
        // allowed and the feature's status is RESTRICTED_ALLOWED; the mapping table later lists
        // every feature entitlement regardless.
        for (Entitlement entitlement : featureEntitlements) {
            if (!(testInfo.isAllowRestricted()) &&
                (ExportStatus.RESTRICTED_ALLOWED.equals(entitlement.getExportStatus()))) {
                entitlements.add(entitlement);
            }
        }
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d HH:mm:ss yyyy z");
        StringBuilder re = new StringBuilder();
        re.append(String.format("\n%s", (handler.getString(loc, "smartagent_smartLicensingStatus"))));
        re.append("\n=======================");
        if (smartAgentRequestHandler.isEnabled()) {
            re.append(showStatus());
            re.append(showEvalInfo());
            re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_showLicenseUsage")));
            re.append("\n=============");
            // An empty usage list leaves the usage heading and its underline with nothing under
            // them.
            if (entitlements == null || entitlements.size() == 0) {
            } else {
                // Handles are numbered from 1 in list order.
                int i = 1;
                for (Entitlement e : entitlements) {
                    re.append(String
                        .format("\n\n%s", handler.formatString(loc, "smartagent_handle", i++)));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_license_displayName", (null != e.getDisplayName()
                            ? (e.getDisplayName()) : ""))));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_showentitlementTag", e.getEntitlementTag())));
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_description", e.getVendor())));
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_count", e.getRequestedCount())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_version", e.getEntitlementVersion())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_status", e.getEnforceMode())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_export_status", e.getExportStatus())));
                    String featureName = (e.getFeatureName() == null ? "" : e.getFeatureName());
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_featureName", featureName)));
                    String featureDescription =
                            (e.getFeatureDescription() == null ? "" : e.getFeatureDescription());
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_export_featureDesc", featureDescription)));
                    // The export key cache is re-read from the store for each entitlement and
                    // looked up under "<entitlement tag>:<UDI key string>". The authorization and
                    // return key lines each appear only when that key is non-null.
                    Map<String, ExportKeyCache> expKeyCacheMap =
                            smartAgentRequestHandler.getExportControlManager()
                                    .getExportKeyCacheFromStore();
                    String mapKey = e.getEntitlementTag() + ":"
                            + smartAgentRequestHandler.getUDI().convertToKeyString();
                    ExportKeyCache exportKeyCache =
                            (expKeyCacheMap != null ? expKeyCacheMap.get(mapKey) : null);
                    if (exportKeyCache != null) {
                        re.append(exportKeyCache.getAuthorizationKey() != null ? String
                                .format("\n  %s", handler.formatString(loc, "smartagent_export_authKey") + " "
                                        + exportKeyCache.getAuthorizationKey()) : "");
                        re.append(exportKeyCache.getReturnKey() != null ? String
                                .format("\n  %s", handler.formatString(loc, "smartagent_export_returnKey") + " "
                                        + exportKeyCache.getReturnKey()) : "");
                    }
                    if (null != e.getSubscription()) {
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_utility_subscriptionId", e.getSubscription())));
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_utility_measurement")));
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_utility_entCount", e.getRequestedCount())));
                        // The measurement interval defaults to Constants.RUM_MEASUREMENT_INTERVAL
                        // and is replaced by the first interval's seconds when the entitlement
                        // carries an interval array.
                        long interval = Constants.RUM_MEASUREMENT_INTERVAL;
                        Interval[] intervals = e.getIntervals();
                        if (intervals != null) {
                            interval = intervals[0].getIntervalSeconds();
                        }
                        re.append(String.format("\n  %s", handler.formatString(loc,
                            "smartagent_utility_interval", interval + " seconds")));
                    }
                }
            }
            re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_export_mappingTable")));
            re.append("\n===============================");
            // Mapping table of feature entitlements: feature name, tag, feature description and
            // export status per entry, or the empty text when the list is null or empty.
            if (featureEntitlements == null || featureEntitlements.size() == 0) {
                re.append(String.format("\n\n%s", handler.getString(loc, "smartagent_empty")));
            } else {
                for (Entitlement fe : featureEntitlements) {
                    re.append(String.format("\n\n  %s", handler.formatString(loc,
                        "smartagent_license_displayName",
                        (null != fe.getFeatureName() ? (fe.getFeatureName()) : ""))));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_showentitlementTag", fe.getEntitlementTag())));
                    re.append(
                        String.format("\n  %s", handler.formatString(loc, "smartagent_description",
                            fe.getFeatureDescription())));
                    re.append(String.format("\n  %s",
                        handler.formatString(loc, "smartagent_export_status", fe.getExportStatus())));
                }
            }
            re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_productInformation")));
            re.append("\n===================");
            re.append(showUDI());
        } else {
            re.append(String.format("\n%s", handler.getString(loc, "smartagent_smartLicensingIsDisabled")));
        }
        re.append(String.format("\n\n%s", handler.getString(loc, "smartagent_agentVersion")));
        re.append("\n=============");
        re.append(showAgentVersion());
        if (smartAgentRequestHandler.isEnabled()) {
            re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_upcomingScheduledJobs")));
            re.append("\n=========================");
            try {
                Scheduler scheduler = smartAgentRequestHandler.getScheduler();
                String tenantContextId = smartAgentRequestHandler.getTenantContextId();
                // For each job type, looks up a Quartz job named after the type in the group given
                // by the tenant context id and prints its next occurrence from the stored
                // ScheduledJobInfo, or the not-available text when no such job exists.
                for (ScheduledJobManager.ScheduledJobType type : ScheduledJobManager.ScheduledJobType
                        .values()) {
                    String available = handler.getString(loc, "smartagent_notAvailable");
                    String jobName = type.toString();
                    switch (type) {
                        // The two poll types are keyed per poll. Among poll parameters whose
                        // original request type equals the type name before "_POLL" (for
                        // EXPORT_AUTH_POLL that is "EXPORT_AUTH"), ignoring case, the one with the
                        // latest next poll time wins and its id is appended, giving
                        // "EXPORT_AUTH_POLL_<id>". Starting from new Date(0) means the id stays 0
                        // when nothing matches.
                        case EXPORT_AUTH_POLL:
                        case EXPORT_KEY_RETURN_POLL: {
                            Date nextTime = new Date(0);
                            long pollId = 0;
                            Set<Entry<Long, PollMessageParam>> pollParamEntrySet =
                                    testInfo.getPollParamMap().entrySet();
                            for (Entry<Long, PollMessageParam> entry : pollParamEntrySet) {
                                PollMessageParam pollMessageParam = entry.getValue();
                                String pollJobType = type.toString().split("_POLL")[0];
                                if (pollJobType
                                        .equalsIgnoreCase(pollMessageParam.getOriginalRequestType())
                                        && nextTime.compareTo(
                                                pollMessageParam.getPollNextTime()) < 0) {
                                    nextTime = pollMessageParam.getPollNextTime();
                                    pollId = entry.getKey();
                                }
                            }
                            jobName = type.toString() + "_" + pollId;
                            break;
                        }
                        default:
                            break;

                    }
                    JobKey jobKey = new JobKey(jobName, tenantContextId);
                    if (scheduler.checkExists(jobKey)) {
                        JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                        // The job data map entry "scheduledJobInfo" is cast to ScheduledJobInfo to
                        // read the next occurrence date.
                        ScheduledJobInfo jobInfo = (ScheduledJobInfo) jobDetail.getJobDataMap()
                                .get("scheduledJobInfo");
                        available = jobInfo.getNextOccurrenceDate().toString();
                    }
                    re.append("\n" + type + ": " + available);
                }
            } catch (SchedulerException e) {
                // A scheduler failure ends the job listing at that point; the certificate and
                // other-info sections still print.
                itsLogger.error("SchedulerException :: " + e.getMessage());
            }
            re.append(String.format("\n\n%s",
                handler.getString(loc, "smartagent_licenseCertificates")));
            re.append("\n========================");
            // Certificates are printed only when the current state id is at least 3; below that
            // only the heading and its underline appear.
            if (testInfo.getCurrentStateId() >= 3) {
                re.append(String.format("\n%s", handler.getString(loc, "smartagent_iDCertInfo")));
                SmartAgentCertificate idCert = smartAgentRequestHandler.getIDCertificate();
                List<SUDI> sudis = null;
                if (idCert != null) {
                    re.append(String.format("\n  %s ",
                        (handler.getString(loc, "smartagent_startDate"))) + idCert.getValidStart());
                    re.append(String.format("\n  %s ",
                        (handler.getString(loc, "smartagent_expiryDate")))
                        + idCert.getValidEnd());
                    re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_version",
                        idCert.getVersionNumber())));
                    re.append(String.format("\n  %s", handler.formatString(loc,
                        "smartagent_serialNumber", idCert.getSerialNumber())));
                    // Each certificate's SUDI list prints as "PID, SN" pairs on indented lines,
                    // skipping null entries; a null list leaves just the list label.
                    sudis = idCert.getHaSudiList();
                    re.append(String
                        .format("\n  %s ", (handler.getString(loc, "smartagent_sudiList"))));
                    if (sudis != null) {
                        for (SUDI sd : sudis) {
                            if (sd != null) {
                                re.append(String.format("\n    %s, %s", handler.formatString(loc,
                                    "smartagent_PID1", sd.getPID()), handler
                                    .formatString(loc, "smartagent_SN1", sd.getSN())));
                            }
                        }
                    }
                }
                re.append(
                    String.format("\n\n%s", handler.getString(loc, "smartagent_signingCertInfo")));
                SmartAgentCertificate signingCert =
                        smartAgentRequestHandler.getSigningCertificate();
                if (signingCert != null) {
                    re.append(String.format("\n  %s ",
                        (handler.getString(loc, "smartagent_startDate")))
                        + signingCert.getValidStart());
                    re.append(String.format("\n  %s ",
                        (handler.getString(loc, "smartagent_expiryDate")))
                        + signingCert.getValidEnd());
                    re.append(
                        String.format("\n  %s", handler.formatString(loc, "smartagent_version",
                            signingCert.getVersionNumber())));
                    re.append(
                        String.format("\n  %s", handler.formatString(loc, "smartagent_serialNumber",
                            signingCert.getSerialNumber())));
                    sudis = signingCert.getHaSudiList();
                    re.append(String
                        .format("\n  %s ", (handler.getString(loc, "smartagent_sudiList"))));
                    if (sudis != null) {
                        for (SUDI sd : sudis) {
                            if (sd != null) {
                                re.append(String.format("\n    %s, %s",
                                    handler.formatString(loc, "smartagent_PID1", sd.getPID()),
                                    handler.formatString(loc, "smartagent_SN1", sd.getSN())));
                            }
                        }
                    }
                }
            }
        }
        re.append(String.format("\n\n%s", handler.getString(loc, "smartagent_otherInfo")));
        re.append("\n==========");
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_softwareID",
            smartAgentRequestHandler.getPdImpl().getSoftwareID())));
        if (!smartAgentRequestHandler.isEnabled()) {
            re.append(String.format("\n%s", handler.formatString(loc, "smartagent_agentState",
                handler.getString(loc, "smartagent_smartLicense_Disabled"))));
        } else {
            // The agent state is the state's toString in lower case, while disabled licensing uses
            // the localized disabled word.
            re.append(String.format("\n%s", handler.formatString(loc, "smartagent_agentState",
                testInfo.getCurrentState().toString().toLowerCase())));
        }
        TransportMode mode = testInfo.getTransportMode();
        String transportMode = "";
        if (mode != null) {
            transportMode = mode.toString();
        }
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_transport",
            transportMode)));
        // The HTTP URL line is added only for HTTP transport; a null mode prints an empty
        // transport value and no URL.
        if ("TransportHTTP".equals(transportMode)) {
            re.append(String.format("\n%s",
                handler.formatString(loc, "smartagent_HTTPURL", testInfo.getHttpURL())));
        }
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_locale",
            smartAgentRequestHandler.getPiImpl().getLocale())));
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_currentStateID",
            testInfo.getCurrentStateId())));
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_athfailedflag",
            (handler.getString(loc,
                (testInfo.isAuthorizationFailed() ? "smartagent_smartLicense_Set"
                    : "smartagent_smartLicense_Off"))))));
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_regattemptflag",
            (handler.getString(loc,
                (testInfo.isRegistrationAttempt() ? "smartagent_smartLicense_Set"
                    : "smartagent_smartLicense_Off"))))));
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_regfailedflag",
            (handler.getString(loc,
                (testInfo.isRegistrationFailed() ? "smartagent_smartLicense_Set"
                    : "smartagent_smartLicense_Off"))))));
        // Certificate type reads Prod or Dev by whether the crypto plugin reports the production
        // root certificate in use.
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_certtype",
            (handler.getString(loc, (cryptoImpl.isProdRootCertUsed()
                ? "smartagent_smartLicense_Prod" : "smartagent_smartLicense_Dev"))))));
        // Logger level comes from the "log4j.level" system property, with "N/A" when it is unset.
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_loggerdebuglevel",
                System.getProperty("log4j.level", "N/A"))));
        // A maximum event log size of zero marks event logging as unsupported; both size lines
        // then print the not-supported text instead of getSize values.
        long logMaxSize = smartAgentRequestHandler.getEventLogManager().getLogMaxSize();
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_eventLogMaxSize",
                (logMaxSize == 0 ? handler.getString(loc, "smartagent_eventLog_notsupported")
                        : getSize(logMaxSize)))));
        re.append(String.format("\n%s", handler.formatString(loc, "smartagent_eventLogCurrentSize",
                (logMaxSize == 0 ? handler.getString(loc, "smartagent_eventLog_notsupported")
                        : getSize(smartAgentRequestHandler.getEventLogManager()
                                .getExistingFileSize())))));
        return re.toString();
    }

    /**
     * Picks the unit by range: below 1024 gives bytes, below 1048576 gives KB, below 1073741824
     * gives MB and larger sizes give GB, each with two decimals. For example, 1536 gives "1.50 KB"
     * and 1048576 gives "1.00 MB". The decimal separator follows the JVM default locale.
     */
    private String getSize(long size) {
        String s = "";
        double kb = size / 1024.0;
        double mb = kb / 1024.0;
        if (size < 1024) {
            s = size + " Bytes";
        } else if (size >= 1024 && size < 1048576) {
            s = String.format("%.2f", kb) + " KB";
        } else if (size >= 1048576 && size < 1073741824) {
            s = String.format("%.2f", mb) + " MB";
        } else {
            s = String.format("%.2f", mb / 1024.0) + " GB";
        }
        return s;
    }

    /**
     * Whitespace-only strings count as empty, so a UDI field made only of spaces is left out of
     * showUDI.
     */
    private boolean hasSomething(String aStr) {
        return (aStr != null && !aStr.trim().isEmpty());
    }

    /**
     * Registration lines for a reservation. IN_PROGRESS prints status, start time and export
     * permission. SPECIFIC and UNIVERSAL print a registered status naming the reservation kind,
     * export permission, initial registration, a renewal of none, the failure reason when flagged,
     * and next renewal and expiry when set. SPECIFIC uses the registration init time and UNIVERSAL
     * the reservation start time as initial registration. NONE adds nothing.
     */
    private void buildPlrRegistrationInfo(StringBuilder re) {
        PLRStatus thePlrState = this.testInfo.getPlrStatus();
        String subphrase = null;
        if (PLRStatus.IN_PROGRESS.equals(thePlrState)) {
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_status",
                    handler.getString(loc, "smartagent_smartLicense_ReservationInProgress"))));
            // The conditional passes a null start time through unchanged and otherwise passes its
            // toString text to formatString.
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_reservationProcessStartedOn",
                    (testInfo.getPlrInProgressStartTime() == null ? testInfo
                        .getPlrInProgressStartTime() : testInfo.getPlrInProgressStartTime()
                        .toString()))));
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_exportControlledFunctionality",
                    (handler.getString(loc,
                        (testInfo.isAllowRestricted() ? "smartagent_allowed"
                            : "smartagent_notAllowed"))))));
        } else if (PLRStatus.SPECIFIC.equals(thePlrState)) {
            subphrase =
                    (String.format("%s - %s",
                        handler.getString(loc, "smartagent_smartLicense_Registered"),
                        handler.getString(loc, "smartagent_specificLicenseReservation")));
            re.append(String.format("\n  %s",
                (handler.formatString(loc, "smartagent_status", subphrase))));
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_exportControlledFunctionality",
                    (handler.getString(loc,
                        (testInfo.isAllowRestricted() ? "smartagent_allowed"
                            : "smartagent_notAllowed"))))));
            re.append(String
                .format("\n  %s ",
                    (handler.formatString(loc, "smartagent_initialRegistration",
                        handler.getString(loc, "smartagent_smartLicense_SucceededOn"))))
                + testInfo.getRegistrationInit());
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_lastRenewalAttempt",
                    handler.getString(loc, "smartagent_smartLicense_None"))));
            if (testInfo.isRegistrationFailed()) {
                re.append(String.format("\n    %s",
                    handler.formatString(loc, "smartagent_failureReason",
                        testInfo.getRegistrationFailedReason())));
            }
            appendIfNotEmpty(re,
                String.format("\n  %s ", handler.getString(loc, "smartagent_nextRenewalAttempt")),
                testInfo.getRegistrationNextRenew());
            appendIfNotEmpty(re,
                String.format("\n  %s ", handler.getString(loc, "smartagent_registrationExpires")),
                testInfo.getRegistrationExpire());
        } else if (PLRStatus.UNIVERSAL.equals(thePlrState)) {
            subphrase =
                    (String.format("%s - %s",
                        handler.getString(loc, "smartagent_smartLicense_Registered"),
                        handler.getString(loc, "smartagent_smartLicense_UniversalLicenseReservation")));
            re.append(String.format("\n  %s",
                (handler.formatString(loc, "smartagent_status", subphrase))));
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_exportControlledFunctionality",
                    (handler.getString(loc,
                        (testInfo.isAllowRestricted() ? "smartagent_allowed"
                            : "smartagent_notAllowed"))))));
            re.append(String
                .format("\n  %s ",
                    (handler.formatString(loc, "smartagent_initialRegistration",
                        handler.getString(loc, "smartagent_smartLicense_SucceededOn"))))
                + testInfo.getPlrInProgressStartTime());
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_lastRenewalAttempt",
                    handler.getString(loc, "smartagent_smartLicense_None"))));
            if (testInfo.isRegistrationFailed()) {
                re.append(String.format("\n    %s",
                    handler.formatString(loc, "smartagent_failureReason",
                        testInfo.getRegistrationFailedReason())));
            }
            appendIfNotEmpty(re,
                String.format("\n  %s ", handler.getString(loc, "smartagent_nextRenewalAttempt")),
                testInfo.getRegistrationNextRenew());
            appendIfNotEmpty(re,
                String.format("\n  %s ", handler.getString(loc, "smartagent_registrationExpires")),
                testInfo.getRegistrationExpire());
        }
    }

    /**
     * Reservation form of the authorization header used by showUsage. IN_PROGRESS prints a
     * no-license line. SPECIFIC reads authorized only when the state is AUTHORIZED, while
     * UNIVERSAL always reads authorized; both append the reservation start time and then the
     * communication attempt lines.
     */
    private void buildPlrAuthorizationInfo(StringBuilder re) {
        PLRStatus thePlrState = this.testInfo.getPlrStatus();
        String subphrase = null;
        if (PLRStatus.IN_PROGRESS.equals(thePlrState)) {
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_status",
                    handler.getString(loc, "smartagent_smartLicense_NoLicenseinUse"))));
        } else if (PLRStatus.SPECIFIC.equals(thePlrState)) {
            if (testInfo.getCurrentState() == SmartAgentState.AUTHORIZED) {
                subphrase =
                        (String.format("%s - %s ",
                            (handler.getString(loc, "smartagent_smartLicense_Authorized")),
                            handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            } else {
                subphrase =
                        (String.format("%s - %s ",
                            (handler.getString(loc, "smartagent_smartLicense_NotAuthorized")),
                            handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            }
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_status", subphrase))
                + testInfo.getPlrInProgressStartTime());
            buildCommAttempt(re);
        } else if (PLRStatus.UNIVERSAL.equals(thePlrState)) {
            subphrase =
                    (String.format("%s - %s ",
                        (handler.getString(loc, "smartagent_smartLicense_Authorized")),
                        handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_status", subphrase))
                + testInfo.getPlrInProgressStartTime());
            buildCommAttempt(re);
        }
    }

    /**
     * Without a last authorization date only a "none" communication line is printed. Otherwise it
     * prints the last attempt as succeeded or failed with its date, the reason when failed, the
     * next attempt or none, and the communication deadline or none.
     */
    private void buildCommAttempt(StringBuilder re) {
        if (!isEmptyDate(testInfo.getAuthorizationLast())) {
            // The date pattern comes from the message bundle for the current locale, so the
            // deadline comparison below works at that pattern's resolution.
            SimpleDateFormat f = new SimpleDateFormat(handler.getString(loc, "smartagent_dateFormat"));
            String today = new String(f.format(new Date()));
            re.append(String.format("\n  %s",
                handler.formatString(loc, "smartagent_lastCommunicationAttempt",
                    (handler.getString(loc, (testInfo.isAuthorizationFailed()
                        ? "smartagent_smartLicense_Failed" : "smartagent_smartLicense_Succeeded"))
                        + String.format(" %s ", handler.getString(loc, "smartagent_On"))
                        + Utility.dateFormatter(loc, testInfo.getAuthorizationLast())))));
            if (testInfo.isAuthorizationFailed()) {
                re.append(String.format("\n    %s",
                    handler.formatString(loc, "smartagent_failureReason",
                        testInfo.getAuthorizationFailedReason())));
            }
            if (!isEmptyDate(testInfo.getAuthorizationNext())) {
                re.append(String.format("\n  %s ",
                    (handler.getString(loc, "smartagent_nextCommunicationAttempt")))
                    + Utility.dateFormatter(loc, testInfo.getAuthorizationNext()));
            } else {
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_nextCommunicationAttempt_key",
                        (handler.getString(loc, "smartagent_smartLicense_None_key")))));
            }
            if (!isEmptyDate(testInfo.getAuthorizationDeadline())) {
                try {
                    // Today and the deadline are both rendered as text and parsed back with that
                    // pattern, so any fields the pattern omits are dropped before comparing. If
                    // the pattern holds only a day, a deadline later today does not count as
                    // exceeded. Utility.dateFormatter output must parse with that pattern; a
                    // ParseException is logged and no deadline line is added.
                    if (f.parse(today).after(f.parse(Utility.dateFormatter(loc,
                        testInfo.getAuthorizationDeadline())))) {
                        re.append(String
                            .format("\n  %s", handler.formatString(loc, "smartagent_communicationDeadline",
                                (handler.getString(loc, "smartagent_smartLicense_DeadLineExceeded")))));
                    } else {
                        re.append(String
                            .format("\n  %s", handler.formatString(loc, "smartagent_communicationDeadline",
                                Utility.dateFormatter(loc, testInfo.getAuthorizationDeadline()))));
                    }
                } catch (ParseException ex) {
                    itsLogger.error("Failed to build comm attempt info", ex);
                }
            } else {
                re.append(String.format("\n  %s",
                    handler.formatString(loc, "smartagent_communicationDeadline",
                        (handler.getString(loc, "smartagent_smartLicense_None_key")))));
            }
        } else {
            re.append(String.format("\n  %s", handler.formatString(loc, "smartagent_lastCommunicationAttempt",
                (handler.getString(loc, "smartagent_smartLicense_None_key")))));
        }
    }

    /**
     * Returns a reservation description for IN_PROGRESS, SPECIFIC or UNIVERSAL. Otherwise
     * authorization states and REGISTERED read registered, TRANSIENT and UNCONFIGURED read
     * unregistered, and UNIDENTIFIED adds a registration-expired suffix once the current time is
     * past a set expiry date. Disabled licensing reads unregistered; a state not covered by the
     * switch leaves the result null.
     */
    public String showRegistrationStatus() {
        String status = null;
        PLRStatus thePlrState = this.testInfo.getPlrStatus();
        if (PLRStatus.IN_PROGRESS == thePlrState) {
            status = handler.getString(loc, "smartagent_smartLicense_ReservationInProgress");
        } else if (PLRStatus.SPECIFIC == thePlrState) {
            status = (String.format("%s - %s",
                handler.getString(loc, "smartagent_smartLicense_Registered"),
                handler.getString(loc, "smartagent_specificLicenseReservation")));
        } else if (PLRStatus.UNIVERSAL == thePlrState) {
            status = (String.format("%s - %s",
                handler.getString(loc, "smartagent_smartLicense_Registered"),
                handler.getString(loc, "smartagent_smartLicense_UniversalLicenseReservation")));
        }
        if (status != null) {
            return status;
        } else {
            if (this.smartAgentRequestHandler.isEnabled()) {
                SmartAgentState theState = testInfo.getCurrentState();
                switch (theState) {
                    case AUTHORIZED:
                    case AUTHORIZED_EXPIRED:
                    case NOT_AUTHORIZED:
                    case OUT_OF_COMPLIANCE:
                    case REGISTERED:
                        status = handler.getString(loc, "smartagent_registered");
                        break;
                    case TRANSIENT:
                    case UNCONFIGURED:
                        status = handler.getString(loc, "smartagent_unregistered");
                        break;
                    case UNIDENTIFIED:
                        Date now = Calendar.getInstance().getTime();
                        if ((!isEmptyDate(testInfo.getRegistrationExpire())
                                && now.after(testInfo.getRegistrationExpire()))) {
                            status =
                                    String.format("%s - %s",
                                        handler.getString(loc, "smartagent_unregistered"),
                                        handler.getString(loc, "smartagent_registrationExpired"));
                        } else {
                            status = handler.getString(loc, "smartagent_unregistered");
                        }
                        break;
                }
            } else {
                status = handler.getString(loc, "smartagent_unregistered");
            }
            return status;
        }
    }

    /**
     * The builder's length marks whether a reservation line was written: SPECIFIC appends the
     * authorization init time and UNIVERSAL the reservation start time, while IN_PROGRESS and no
     * reservation fall through to the regular path below.
     */
    public String showLicenseAuthorizationStatus() {
        List<Entitlement> entitlements = smartAgentRequestHandler.getEntitlementList();
        String subphrase = null;
        StringBuilder re = new StringBuilder();
        PLRStatus thePlrState = this.testInfo.getPlrStatus();
        if (PLRStatus.SPECIFIC == thePlrState) {
            if (testInfo.getCurrentState() == SmartAgentState.AUTHORIZED) {
                subphrase =
                        (String.format("%s - %s ",
                            (handler.getString(loc, "smartagent_smartLicense_Authorized")),
                            handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            } else {
                subphrase =
                        (String.format("%s - %s ",
                            (handler.getString(loc, "smartagent_smartLicense_NotAuthorized")),
                            handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            }
            re.append(subphrase + testInfo.getAuthorizationInit());
        } else if (PLRStatus.UNIVERSAL == thePlrState) {
            subphrase =
                    (String.format("%s - %s ",
                        (handler.getString(loc, "smartagent_smartLicense_Authorized")),
                        handler.getString(loc, "smartagent_smartLicense_ReservedOn")));
            re.append(subphrase + testInfo.getPlrInProgressStartTime());
        }

        if (re.length() != 0) {
            return re.toString();
        } else {
            if (this.smartAgentRequestHandler.isEnabled()) {
                if (isEntitlementListEmpty(entitlements)) {
                    re.append(handler.getString(loc, "smartagent_smartLicense_NoLicensesInUse"));
                } else if (smartAgentRequestHandler.isEvaluationMode()) {
                    if (testInfo.getEvaluationPeriodRemaining() > 0) {
                        re.append(handler.getString(loc, "smartagent_evaluationModeKey"));
                        Integer days =
                                (int) (testInfo.getEvaluationPeriodRemaining() / (EVAL_PERIOD_PER_DAY));
                        Integer hours =
                                (int) ((testInfo.getEvaluationPeriodRemaining() % (EVAL_PERIOD_PER_DAY))
                                        / MSECS_PER_HOUR);
                        Integer minutes =
                                (int) (((testInfo.getEvaluationPeriodRemaining() % (EVAL_PERIOD_PER_DAY))
                                        % MSECS_PER_HOUR) / MSECS_PER_MINUTE);
                        Integer seconds =
                                (int) ((((testInfo.getEvaluationPeriodRemaining() % (EVAL_PERIOD_PER_DAY))
                                        % MSECS_PER_HOUR) % MSECS_PER_MINUTE) / MSECS_PER_SECOND);
                        // The remaining-time message takes the four figures as separate arguments,
                        // unlike showStatus, which formats them through the DaysHrMinSec message.
                        re.append(String.format(" %s", handler.formatString(loc, "smartagent_timeRemaining",
                            days, hours, minutes, seconds)));
                    } else {
                        re.append(String.format("%s ",
                            (handler.getString(loc, "smartagent_smartLicense_EvaluationPeriodExpiredOn")))
                            + Utility.dateFormatter(loc, testInfo.getEvaluationExpiredAt()));
                    }

                } else {
                    // For the four authorization states the text is the state's localized name
                    // from stateToString with the last authorization date in parentheses; any
                    // other state prints the NA text.
                    switch (testInfo.getCurrentState()) {
                        case AUTHORIZED:
                        case AUTHORIZED_EXPIRED:
                        case NOT_AUTHORIZED:
                        case OUT_OF_COMPLIANCE:
                            re.append(stateToString(testInfo.getCurrentState()) + " ("
                                + Utility.dateFormatter(loc, testInfo.getAuthorizationLast()) + ")");
                            break;
                        default:
                            re.append(handler.getString(loc, "smartagent_NA"));
                            break;
                    }
                }
            } else {
                re.append(handler.getString(loc, "smartagent_smartLicense_Disabled"));
            }
        }
        return re.toString();
    }

    /**
     * Without a SPECIFIC or UNIVERSAL reservation the name is the hostname Utility selects for
     * licensing, falling back to "<PID text>;<SN text>;" when that is null or empty. Under a
     * reservation the PID and SN form is used directly.
     */
    public String showProductInstanceName() {
        String name = null;
        if (!((this.testInfo.getPlrStatus() == PLRStatus.UNIVERSAL) || (this.testInfo
            .getPlrStatus() == PLRStatus.SPECIFIC))) {
            TransportMode trMode = TransportMode.TransportHTTP;
            if (null != smartAgentRequestHandler.getCommImpl()) {
                trMode = smartAgentRequestHandler.getCommImpl().getTransportMode();
            }
            name =
                    Utility.getProperHostnameForLicensing(smartAgentRequestHandler,
                        smartAgentRequestHandler.getPiImpl());
            if ((name == null) || (name.length() == 0)) {
                name =
                        (String.format(
                            "%s;%s;",
                            handler.formatString(loc, "smartagent_UDI_PID",
                                smartAgentRequestHandler.getPdImpl().getUDI().getPID()),
                            handler.formatString(loc, "smartagent_UDI_SN",
                                smartAgentRequestHandler.getPdImpl().getUDI().getSN())));
            }
        } else {
            name =
                    (String.format(
                        "%s;%s;",
                        handler.formatString(loc, "smartagent_UDI_PID",
                            smartAgentRequestHandler.getPdImpl().getUDI().getPID()),
                        handler.formatString(loc, "smartagent_UDI_SN", smartAgentRequestHandler
                                .getPdImpl().getUDI().getSN())));
        }
        return name;
    }

    /**
     * Null and the epoch zero, as in new Date(0), both mean "not set"; every optional date line in
     * this class tests dates this way.
     */
    private boolean isEmptyDate(Date date) {
        return date == null || date.getTime() == 0;
    }

    /**
     * Label and date are appended together or not at all; callers end the label with a space to
     * separate it from the formatted date.
     */
    private void appendIfNotEmpty(StringBuilder re, String text, Date date) {
        if (!isEmptyDate(date)) {
            re.append(text + Utility.dateFormatter(loc, date));
        }
    }

    /**
     * Returns true for null, for an empty list, and when no entry is non-null with a non-null tag
     * and a requested count above zero. Example: a list with one entitlement whose count is 0
     * counts as empty.
     */
    private boolean isEntitlementListEmpty(List<Entitlement> entList) {
        if (null == entList) {
            return true;
        }
        
        if (entList.isEmpty()) {
            return true;
        }

        for (Entitlement ent : entList) {
            if (null != ent
                    && null != ent.getEntitlementTag() && ent.getRequestedCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * UNIDENTIFIED maps to the unregistered label; a state without a case returns null.
     */
    private String stateToString(SmartAgentState state) {
        String result = null;
        switch (state) {
            case AUTHORIZED:
                result = handler.getString(loc, "smartagent_authorized");
                break;
            case AUTHORIZED_EXPIRED:
                result = handler.getString(loc, "smartagent_authorizationExpired");
                break;
            case NOT_AUTHORIZED:
                result = handler.getString(loc, "smartagent_notAuthorized");
                break;
            case OUT_OF_COMPLIANCE:
                result = handler.getString(loc, "smartagent_outOfCompliance");
                break;
            case REGISTERED:
                result = handler.getString(loc, "smartagent_registered");
                break;
            case TRANSIENT:
                result = handler.getString(loc, "smartagent_transient");
                break;
            case UNCONFIGURED:
                result = handler.getString(loc, "smartagent_unconfigured");
                break;
            case UNIDENTIFIED:
                result = handler.getString(loc, "smartagent_unregistered");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * SPECIFIC with RESTRICTED_ALLOWED reads export key installed, SPECIFIC with
     * RESTRICTED_NOTALLOWED reads not installed, and any other SPECIFIC reads specific installed.
     * UNIVERSAL reads universal installed whatever the export status, and every other PLR status
     * reads not installed.
     */
    private String plrInstallStatusToString(PLRStatus status, ExportStatus expStatus) {
        String result = null;
        switch (status) {
            case SPECIFIC:
                if (ExportStatus.RESTRICTED_ALLOWED.equals(expStatus)) {
                    result = handler.getString(loc, "smartagent_reservationSpecificExpAuthKeyInstalled");
                } else if (ExportStatus.RESTRICTED_NOTALLOWED.equals(expStatus)) {
                    result = handler.getString(loc, "smartagent_licenseReservationStatusNotInstalled");
                } else {
                    result = handler.getString(loc, "smartagent_licenseReservationStatusSpecificInstalled");
                }
                break;
            case UNIVERSAL:
                result = handler.getString(loc, "smartagent_licenseReservationStatusUniversalInstalled");
                break;
            default:
                result = handler.getString(loc, "smartagent_licenseReservationStatusNotInstalled");
                break;
        }
        return result;
    }

    /**
     * RESTRICTED_ALLOWED reads unlimited, RESTRICTED_NOTALLOWED reads "0" whatever the aggregated
     * count, and anything else prints the count itself. Example: 5 with NOT_RESTRICTED gives "5".
     */
    private String plrTotalReservedCountToString(int aggregatedSLRCount, ExportStatus expStatus) {
        String result = null;
        if (ExportStatus.RESTRICTED_ALLOWED.equals(expStatus)) {
            result = handler.getString(loc, "smartagent_reservationTotalReservedUnlimited");
        } else if (ExportStatus.RESTRICTED_NOTALLOWED.equals(expStatus)) {
            result = "0";
        } else {
            result = String.valueOf(aggregatedSLRCount);
        }
        return result;
    }

    /**
     * Returns an empty string when licensing or the utility is disabled. The argument is either a
     * ReportStatus name, matched by upper-casing it, or a numeric report id; an unknown id also
     * returns an empty string. Output is a small table: id label, 11 spaces and status label, a
     * 27-dash bar, then one row per report.
     */
    public String showRumReportlist(final String[] args) {
        // No arguments gives the empty string, which is neither a status name nor a number;
        // Long.parseLong then throws, the catch logs it and an empty result is returned.
        String reportParam = args.length == 0 ? "" : args[0];
        StringBuilder re = new StringBuilder();
        Map<Long, String> rumReports = new HashMap<>();
        itsLogger.debug("Print the list of RUM reports for : " + reportParam);

        if (!testInfo.isEnabled()) {
            itsLogger.debug("Smart licensing not enabled");
            return "";
        }

        if (!testInfo.isUtilityEnabled()) {
            itsLogger.debug("Utility not enabled");
            return "";
        }

        try {
            if (EnumUtils.isValidEnum(ReportStatus.class, reportParam.toUpperCase())) {
                rumReports = smartAgentRequestHandler.getRumManager().getRumReportCache()
                        .getReportByStatus(ReportStatus.valueOf(reportParam.toUpperCase()));
            } else {
                rumReports = smartAgentRequestHandler.getRumManager().getRumReportCache()
                        .getReportById(Long.parseLong(reportParam));
                if (rumReports.isEmpty()) {
                    itsLogger.error("Unknown report id");
                    return "";
                }
            }

            re.append(String.format("\n%s", handler.getString(loc, "smartagent_reportId")));
            re.append(getTitleBar(11, ' '));
            re.append(String.format("%s", handler.getString(loc, "smartagent_status_key")));
            re.append(String.format("\n%s", getTitleBar(27, '-')));
            for (Entry<Long, String> entry : rumReports.entrySet()) {
                String reportId = entry.getKey().toString();
                re.append(String.format("\n%s", reportId));
                // Each id is padded to 20 characters before its status; for example, id "12345"
                // gets 15 spaces. A Long's decimal text is at most 20 characters, so the pad
                // length is never negative.
                re.append(getTitleBar(20 - reportId.length(), ' '));
                re.append(String.format("%s", entry.getValue()));
                re.append("\n");
            }
        } catch (Exception e) {
            // Any exception, such as a NumberFormatException for an argument that is neither a
            // status nor a number, is logged, and whatever was appended before the failure is
            // returned.
            itsLogger.error("Incorrect report parameter: " + e.getMessage());
            itsLogger.error("Only  all | pending | unack or report ids are allowed");
        }
        return re.toString();
    }

    /**
     * Same enablement checks and argument rules as showRumReportlist, but returns the full report
     * strings, each on its own line, instead of an id and status table.
     */
    public String showRumReport(final String[] args) {
        String reportParam = args.length == 0 ? "" : args[0];
        StringBuilder re = new StringBuilder();
        List<String> rumReports = new ArrayList<>();
        itsLogger.debug("Print the RUM reports for status: " + reportParam);

        if (!testInfo.isEnabled()) {
            itsLogger.error("Smart licensing not enabled");
            return "";
        }

        if (!testInfo.isUtilityEnabled()) {
            itsLogger.error("Utility not enabled");
            return "";
        }

        try {
            if (EnumUtils.isValidEnum(ReportStatus.class, reportParam.toUpperCase())) {
                rumReports = smartAgentRequestHandler.getRumManager().getRumReportCache()
                        .getReportStringByStatus(ReportStatus.valueOf(reportParam.toUpperCase()));
            } else {
                rumReports = smartAgentRequestHandler.getRumManager().getRumReportCache()
                        .getReportStringById(Long.parseLong(reportParam));
                if (rumReports.isEmpty()) {
                    itsLogger.error("Unknown report id");
                    return "";
                }
            }

            for (String rumReport : rumReports) {
                re.append(String.format("\n%s", rumReport));
            }

        } catch (Exception e) {
            itsLogger.error("Incorrect report parameter: " + e.getMessage());
            itsLogger.error("Only  all | pending | unack or report ids are allowed");
        }

        return re.toString();
    }

    /**
     * With a positive day count, prints the events of the last N days; otherwise prints every
     * queued log file under an event log heading. A missing or non-numeric first argument,
     * including an empty args array, falls back to 0.
     */
    public String showEventLog(final String[] args) {
        final StringBuilder re = new StringBuilder();
        int days = 0;
        try {
            days = Integer.parseInt(args[0]);
        } catch (Exception e) {
            days = 0;
        }
        EventLogManager eventLogManager = smartAgentRequestHandler.getEventLogManager();
        File eventLogDir = new File(eventLogManager.getLogFilePath());
        // The log path must be an existing directory with at least one entry; otherwise a
        // not-supported line or the fixed English no-history message is returned.
        if (eventLogDir.exists() && eventLogDir.isDirectory()) {
            if (eventLogDir.list().length > 0) {
                LinkedList<String> fileList = new LinkedList<>();
                // Files come from the manager's file queue, not the directory listing, and are
                // reversed so iteration runs from the last-queued file back to the first.
                fileList.addAll(eventLogManager.getFileQueue());
                Collections.reverse(fileList);
                if (days > 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Dates are handled as yyyyMMdd integers, so numeric order equals calendar
                    // order. fromDate is today minus (days - 1): days = 1 gives today only and
                    // days = 3 gives today and the two previous days.
                    int tillDate = Integer.parseInt(formatter.format(cal.getTime()));
                    cal.add(Calendar.DATE, -(days - 1));
                    Date dateBeforeDays = cal.getTime();
                    int fromDate = Integer.parseInt(formatter.format(dateBeforeDays));
                    int fileIndex = 0;
                    for (String filename : fileList) {
                        // The date is read from the file name between a prefix as long as the
                        // SAEventRegular name and the first underscore; a name without eight
                        // digits there makes parseInt throw, and nothing here catches it.
                        String dateStr = filename.substring(EventLogManager.EventLogType.SAEventRegular.name().length(), filename.indexOf('_'));
                        int fileDate = Integer.parseInt(dateStr);
                        // The first file, when dated before today, is filtered event by event;
                        // files dated inside the window are printed whole; the first other file is
                        // filtered and ends the scan, so files after it in this order are never
                        // read.
                        if (fileIndex == 0 && fileDate < tillDate) {
                            re.append(parseEventLogFile(filename, fileDate, fromDate, tillDate));
                        } else if ((fileDate >= fromDate && fileDate <= tillDate)) {
                            List<String> eventList = eventLogManager.loadEventFromLogFile(filename);
                            if (eventList != null) {
                                for (String event : eventList) {
                                    re.append("\n");
                                    re.append(event);
                                }
                            }
                        } else {
                            re.append(parseEventLogFile(filename, fileDate, fromDate, tillDate));
                            break;
                        }
                        fileIndex++;
                    }

                } else {
                    re.append("\n\n**** ");
                    re.append(String.format(handler.getString(loc, "smartagent_eventLog")));
                    re.append(" ****");
                    for (String filename : fileList) {
                        List<String> eventList = eventLogManager.loadEventFromLogFile(filename);
                        if (eventList != null) {
                            for (String event : eventList) {
                                re.append("\n");
                                re.append(event);
                            }
                        }
                    }
                }
            } else {
                re.append("There are no history event logs");
            }
        } else {
            re.append(String.format("\n%s",
                    handler.getString(loc, "smartagent_eventLog_notsupported")));
        }
        return re.toString();
    }

    /**
     * Each event's date is the text before its first space with dashes removed, so an event
     * starting "YYYY-MM-DD ..." yields YYYYMMDD. Events are appended in file order while that date
     * is at least fromDate; the fileDate check is the same for every event of one file. The first
     * older event stops the scan, keeping only the leading run of events inside the window.
     */
    private String parseEventLogFile(final String filename, int fileDate, int fromDate, int tillDate) {
        final StringBuilder re = new StringBuilder();
        List<String> eventList = smartAgentRequestHandler.getEventLogManager().loadEventFromLogFile(filename);
        if (eventList != null) {
            for (String event : eventList) {
                String strEventDate = event.substring(0, event.indexOf(' ')).replace("-", "");
                int eventDate = Integer.parseInt(strEventDate);
                if (eventDate >= fromDate && fileDate <= tillDate) {
                    re.append("\n");
                    re.append(event);
                } else {
                    break;
                }
            }
        }
        return re.toString();
    }

}
