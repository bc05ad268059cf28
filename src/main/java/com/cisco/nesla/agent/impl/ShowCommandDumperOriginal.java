/*
 * Renders the agent's licensing state as plain-text show reports by reading a
 * SmartAgentRequestHandler and the TestInfo it exposes. Public show methods build one report each
 * in a local StringBuilder. Private build* helpers append whole sections into a builder the caller
 * passes in. showAll and showTechSupport join several reports into one. In several places a
 * reservation (PLR) status takes precedence over the normal registration and authorization state,
 * so the same TestInfo fields can lead to quite different text depending on getPlrStatus().
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Interval;
import com.cisco.nesla.agent.DataPrivacy;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.ISmartAgentPLR.PLRStatus;
import com.cisco.nesla.agent.LicenseTermInfo;
import com.cisco.nesla.agent.LicenseTermInfo.TermType;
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
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.exportcontrol.ExportKeyCache;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.agent.impl.manager.ExportControlManager;
import com.cisco.nesla.agent.impl.manager.ExportControlManager.ExportAuthorizationStatus;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager.ScheduledJobType;
import com.cisco.nesla.agent.impl.reservation.PLR;
import com.cisco.nesla.agent.impl.reservation.SpecificAuthCode;
import com.cisco.nesla.agent.impl.utility.DualURL;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent.HAType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond references to the handler, its TestInfo and a PLR parser, so every report
 * reflects the handler's values at the moment it is called; two calls can differ if that state
 * changes between them.
 */
public class ShowCommandDumperOriginal {
    /**
     * Single source for enablement, entitlement lists, UDI, scheduler, certificates, export key
     * cache and the platform plugins used by the reports.
     */
    SmartAgentRequestHandler       smartAgentRequestHandler;
    /**
     * Fetched once in the constructor. Every method except showTechSupport reads this reference
     * rather than asking the handler again, so if the handler later hands out a different TestInfo
     * object, these reports would not see it.
     */
    TestInfo                       testInfo;
    /**
     * Used only by buildPlrReservationInfo, to parse the stored specific authorization code into
     * its entitlement list.
     */
    PLR                            plr;
    static final Logger            itsLogger           = LoggerFactory.getLogger(ShowCommandDumperOriginal.class);
    /**
     * Milliseconds in one day (24 x 3,600,000). It is long, so dividing a long remaining time by
     * it stays in long arithmetic before the result is cast to int.
     */
    static long                    EVAL_PERIOD_PER_DAY = 86400000;
    /**
     * 3,600,000 ms. It is an int because it only divides remainders already below one day, and
     * those fit in int.
     */
    static int                     MSECS_PER_HOUR      = 3600 * 1000;
    static int                     MSECS_PER_MINUTE    = 60 * 1000;
    static int                     MSECS_PER_SECOND    = 1000;

    /**
     * Constructor of ShowCommandDumperOriginal.
     * @param aHandler request handler the dumper reads its state from
     */
    public ShowCommandDumperOriginal(SmartAgentRequestHandler aHandler) {
        smartAgentRequestHandler = aHandler;
        // Dereferences getTechSupportInfo() right away, so the handler must already carry its tech
        // support info when this dumper is built.
        testInfo = aHandler.getTechSupportInfo().getTestInfo();
    }

    /**
     * Prints the enabled or disabled headline, then reservation detail only when licensing is
     * enabled.
     */
    public String showLicenseReservation() {
        String subphrase = null;
        StringBuilder re = new StringBuilder();

        // Same test as isEnabled() alone; the comparison with true adds nothing.
        if(true == smartAgentRequestHandler.isEnabled()) {
            re.append("\nSmart Licensing is " + "ENABLED");
            // Called for its side effect on re; the string it returns is ignored here.
            buildPlrReservationInfo(re);
        } else {
            re.append("\nSmart Licensing is DISABLED");
        }
        return re.toString();
    }

    /**
     * Appends into the caller's builder and also returns that builder's full text, including
     * anything the caller had appended before the call.
     */
    public String buildPlrReservationInfo(StringBuilder re)
    {
        // When reservation is disabled, only the DISABLED line is written and no status is looked
        // up.
        if(testInfo.isPlrEnabled()) {
            re.append("\nLicense Reservation is ENABLED");
            PLRStatus thePlrState = testInfo.getPlrStatus();
            UDI udi = smartAgentRequestHandler.getUDI();

            // Only SPECIFIC, IN_PROGRESS and NONE are handled below. UNIVERSAL, or any other
            // status, leaves just the "ENABLED" line.
            if (PLRStatus.SPECIFIC.equals(thePlrState))
            {
                re.append("\nSPECIFIC INSTALLED SUCCEEDED on");

                String authCode = testInfo.getPlrAuthorizationCode();
                // Turns the stored authorization code into objects, so the entitlement detail
                // below comes from the code itself rather than from the handler's entitlement
                // list.
                SpecificAuthCode sacObj = plr.parseSpecificAuthCode(authCode);
                SpecificAuthCode.EntitlementArray entitlementArray = sacObj.getAuthorizationCode().getEntitlements();
                SpecificAuthCode.Entitlement speEntList[] = entitlementArray.getEntitlement();
                // With an empty entitlement array, the only line written is the bare "SPECIFIC
                // INSTALLED SUCCEEDED on" heading.
                if (speEntList.length > 0) {
                    int count = 1;
                    String subphrase = null;

                    re.append("\nTerm Information:");

                    // Device identity and install time are written once, before the
                    // per-entitlement blocks.
                    re.append("\nPID,SN:" + udi.getPID() + "," + udi.getSN());
                    re.append("\nSPECIFIC INSTALLED " + testInfo.getPlrInProgressStartTime());

                    // The last request, authorization, confirmation and return codes are inside
                    // this loop, so three entitlements print those code lines three times.
                    for (SpecificAuthCode.Entitlement e : speEntList) {
                        re.append("\nLicense Type :" + e.getLicenseType());
                        re.append("\nEntitlement Tag:" + e.getDisplayName());

                        // Start and end dates appear only for TERM licenses, compared
                        // case-insensitively. Other license types show no dates.
                        if ("TERM".equalsIgnoreCase(e.getLicenseType())) {
                            re.append("\nStart Date:" + e.getStartDate());
                            re.append("\nEnd Date:" + e.getEndDate());
                        }

                        re.append("\nCount:" + e.getCount());
                        re.append("\nSubscription ID:" + e.getSubscriptionID());

                        re.append("\n  Export-Controlled Functionality: "
                                + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));

                        re.append("\nLast Request Code:" + testInfo.getPlrRequestCode());
                        re.append("\nLast Authorization Code:" + testInfo.getPlrAuthorizationCode());
                        re.append("\nLast Confirmation Code:" + testInfo.getConfirmationCode());
                        // The return code line is optional in every branch; a null code produces
                        // no line.
                        if(null != testInfo.getPlrReturnCode()) {
                            re.append("\nLast Return Code:" + testInfo.getPlrReturnCode());
                        }
                    }
                }
            }
            else if (PLRStatus.IN_PROGRESS.equals(thePlrState))
            {
                re.append("\nRESERVATION IN PROGRESS");
                if(null != testInfo.getPlrReturnCode()) {
                    re.append("\nLast Return Code:" + testInfo.getPlrReturnCode());
                }
            }
            else if (PLRStatus.NONE.equals(thePlrState))
            {
                // With no reservation in place, the only possible detail is a leftover return
                // code.
                if(null != testInfo.getPlrReturnCode()) {
                    re.append("\nLast Return Code:" + testInfo.getPlrReturnCode());
                }
            }
        } else {
            re.append("\nLicense Reservation is DISABLED");
        }

        return re.toString();
    }

    /**
     * Sections come in a fixed order: Registration, License Authorization, communication and
     * conversion (non-reservation only), Export Authorization Key, Utility, Transport and Data
     * Privacy. When licensing is disabled, only the headline is returned.
     */
    public String showStatus() {
        StringBuilder re = new StringBuilder();

        if( ! smartAgentRequestHandler.isEnabled()) {
            re.append("\nSmart Licensing is DISABLED");
        } else {

            re.append("\nSmart Licensing is ENABLED");
            // Only the enabled case is announced; a disabled reservation feature adds no line
            // here.
            if(testInfo.isPlrEnabled()) {
                re.append("\nLicense Reservation is ENABLED");
            }

            //
            // Registration
            //
            re.append("\n\nRegistration:");

            // Both the agent state and the reservation status are read once and reused by the
            // Registration and Authorization sections below.
            SmartAgentState theState = testInfo.getCurrentState();
            ISmartAgentPLR.PLRStatus thePlrState = testInfo.getPlrStatus();
            itsLogger.debug("Current state is " + theState);
            itsLogger.debug("test info object " + testInfo);
            // The reservation path needs both a non-NONE status and the reservation feature
            // enabled. A non-NONE status outside the three listed writes nothing under
            // Registration. A reservation status while the feature is disabled falls through to
            // the state-based branches.
            if(!PLRStatus.NONE.equals(thePlrState) && testInfo.isPlrEnabled()) {
                if (PLRStatus.IN_PROGRESS.equals(thePlrState) || PLRStatus.SPECIFIC.equals(thePlrState) || PLRStatus.UNIVERSAL.equals(thePlrState)) {
                    buildPlrRegistrationInfo(re);
                }
            } else if (SmartAgentState.UNIDENTIFIED.equals(theState)
                    || SmartAgentState.TRANSIENT.equals(theState)
                    || SmartAgentState.UNCONFIGURED.equals(theState)) {
                // showRegistrationStatus lets a reservation status override the state. A
                // reservation status left set while the feature is disabled therefore shows here
                // in upper case, for example "REGISTERED - SPECIFIC LICENSE RESERVATION".
                re.append("\n  Status: " + showRegistrationStatus().toUpperCase());

                // A failed registration outranks a pending attempt. If neither flag is set, the
                // status line stands alone.
                if (testInfo.isRegistrationFailed()) {
                    re.append(" - REGISTRATION FAILED");
                    re.append("\n  Initial Registration: FAILED");
                    re.append("\n    Failure Reason: " + testInfo.getRegistrationFailedReason());
                } else if (testInfo.isRegistrationAttempt()) {
                    re.append(" - REGISTRATION PENDING");
                    re.append("\n  Initial Registration: First Attempt Pending");
                }

                re.append("\n  Export-Controlled Functionality: "
                        + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));
            } else {
                // Every state not listed above, from REGISTERED through the authorization states,
                // is reported as registered.
                re.append("\n  Status: REGISTERED");
                re.append("\n  Smart Account: " + testInfo.getSmartAccountName());
                re.append("\n  Virtual Account: " + testInfo.getVirtualAccountName());
                re.append("\n  Export-Controlled Functionality: "
                        + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));
                // appendIfNotEmpty skips null or epoch-zero dates, so an unset field leaves no
                // line at all instead of a blank date.
                appendIfNotEmpty(re, "\n  Initial Registration: SUCCEEDED on ", testInfo.getRegistrationInit());
                // The FAILED or SUCCEEDED label comes from the failure flag. The whole line is
                // dropped when no renewal date is set, yet the failure reason below can still
                // print.
                appendIfNotEmpty(re, "\n  Last Renewal Attempt: "
                        + (testInfo.isRegistrationFailed() ? "FAILED" : "SUCCEEDED") + " on ",
                        testInfo.getRegistrationLastRenew());
                if (testInfo.isRegistrationFailed()) {
                    re.append("\n    Failure Reason: " + testInfo.getRegistrationFailedReason());
                }
                appendIfNotEmpty(re, "\n  Next Renewal Attempt: ", testInfo.getRegistrationNextRenew());
                appendIfNotEmpty(re, "\n  Registration Expires: ", testInfo.getRegistrationExpire());
            }

            //
            // License Authorization
            //
            re.append("\n\nLicense Authorization:");
            // Unlike the Registration branch, this does not check whether reservation is enabled.
            // Any of these three statuses hands the line to showLicenseAuthorizationStatus.
            if (PLRStatus.IN_PROGRESS.equals(thePlrState) || PLRStatus.SPECIFIC.equals(thePlrState) || PLRStatus.UNIVERSAL.equals(thePlrState)) {
                re.append(String.format("\n  Status: %s", showLicenseAuthorizationStatus()));
            } else {
                // No counted entitlements outranks evaluation mode, so an agent in evaluation with
                // no licenses in use reports "No licenses in use".
                if (isEntitlementListEmpty(smartAgentRequestHandler.getEntitlementList())) {
                    re.append("\n  Status: No licenses in use");
                } else if (smartAgentRequestHandler.isEvaluationMode()) {
                    // A remaining time of zero or less counts as expired.
                    if (testInfo.getEvaluationPeriodRemaining() > 0) {
                        Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / EVAL_PERIOD_PER_DAY);
                        // Worked example for 90,061,000 ms remaining. Days are 90,061,000 /
                        // 86,400,000 = 1, leaving 3,661,000. MSECS_PER_HOUR holds 3,600,000, so
                        // this step gives 3,661,000 / 3,600,000 = 1. The same breakdown is
                        // repeated in showEvalInfo, showUsage and showLicenseAuthorizationStatus,
                        // and they must stay in step.
                        Integer hours = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY)
                                / MSECS_PER_HOUR;
                        // Continuing the example, 3,661,000 % 3,600,000 leaves 61,000, and 61,000
                        // / 60,000 gives 1 minute.
                        Integer minutes = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                                / MSECS_PER_MINUTE;
                        // 61,000 % 60,000 leaves 1,000, which is 1 second, so the line reads "1
                        // days, 1 hr, 1 min, 1 sec".
                        Integer seconds = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                                % MSECS_PER_MINUTE / MSECS_PER_SECOND;
                        re.append("\n  Status: EVAL MODE");
                        re.append("\n  Evaluation Period Remaining: " + days + " days, " + hours
                                + " hr, " + minutes + " min, " + seconds + " sec");
                    } else {
                        // The expiry timestamp is shown instead of a countdown once no time
                        // remains.
                        re.append("\n  Status: EVALUATION PERIOD EXPIRED on "
                                + Utility.dateFormatter(testInfo.getEvaluationExpiredAt()));
                    }
                } else if (SmartAgentState.AUTHORIZED.equals(theState)) {
                    if (isEntitlementListEmpty(smartAgentRequestHandler.getEntitlementList())) {
                        re.append("\n  Status: No licenses in use");
                    } else {
                        re.append("\n  Status: AUTHORIZED on " + Utility.dateFormatter(testInfo.getAuthorizationLast()));
                    }
                } else if (SmartAgentState.OUT_OF_COMPLIANCE.equals(theState)) {
                    // Out-of-compliance and authorized states both use the last authorization time
                    // as their date.
                    re.append("\n  Status: OUT OF COMPLIANCE on " + Utility.dateFormatter(testInfo.getAuthorizationLast()));
                } else if (SmartAgentState.AUTHORIZED_EXPIRED.equals(theState)) {
                    // Expired authorization uses its own expiry timestamp rather than the last
                    // authorization time.
                    re.append("\n  Status: AUTHORIZATION EXPIRED on " + Utility.dateFormatter(testInfo.getAuthorizationExpiredAt()));
                } else if (theState == SmartAgentState.UNIDENTIFIED
                        && testInfo.getEvaluationPeriodRemaining() <= 0) {
                    // Reached only outside evaluation mode, for an unidentified agent whose
                    // evaluation time has run out.
                    re.append("\n  Status: EVAL EXPIRED on " + Utility.dateFormatter(testInfo.getEvaluationExpiredAt()));
                } else if (SmartAgentState.NOT_AUTHORIZED.equals(theState)) {
                    // States not listed, such as REGISTERED or TRANSIENT, leave the section with
                    // only its heading.
                    re.append("\n  Status: NOT AUTHORIZED");
                }
            }

            // Communication and conversion detail is shown only when no reservation is active.
            // showLicenseAuthorizationStatus does not add communication lines, so a reservation
            // shows none in this report.
            if (!PLRStatus.IN_PROGRESS.equals(thePlrState) && !PLRStatus.SPECIFIC.equals(thePlrState) && !PLRStatus.UNIVERSAL.equals(thePlrState)) {
                buildCommAttempt(re);

                //
                // Conversion
                //
                SmartAgentConversionStatus convStatus = testInfo.getConversionStatus();
                // The eight listed values gate the conversion section. A null status matches none,
                // because equals on a constant with a null argument returns false, so the section
                // is skipped.
                if (SmartAgentConversionStatus.SmartAgentConversionAlreadyConverted.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionFailed.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionNotStarted.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionRetry.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionSuccess.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionStarted.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionPolling.equals(convStatus)
                        || SmartAgentConversionStatus.SmartAgentConversionInvalid.equals(convStatus)) {
                    buildConversionAttempt(re);
                }
            }

            //
            // Export Control
            //
            buildExportControlStatus(re);

            //
            // Utility
            //
            re.append("\n\nUtility:");
            // The Utility section shows report results only when at least one entitlement carries
            // a subscription.
            if (testInfo.isUtilityEnabled()) {
                re.append("\n  Status: ENABLED ");
                boolean hasSubscription = false;
                // Stops at the first entitlement with a non-null subscription. The list must not
                // be null, because for-each over null throws.
                for(Entitlement entitlement : smartAgentRequestHandler.getEntitlementList()) {
                    if (entitlement.getSubscription() != null) {
                        hasSubscription = true;
                        break;
                    }
                }

                if(hasSubscription) {
                    if(!testInfo.isSendRumReportFailed()) {
                        // The success line is indented two spaces while the failure and
                        // next-report lines use one; the text layout depends on this exact
                        // spacing.
                        re.append("\n  Last utility report: SUCCEEDED on " + testInfo.getSendRumReportLast());
                    } else {
                        re.append("\n Last utility report: FAILED on " + testInfo.getSendRumReportLast());
                        re.append("\n Failure reason: " + testInfo.getSendRumReportFailedReason());
                    }
                    re.append("\n Next utility report: " + testInfo.getSendRumReportNext());
                } else {
                    // Appended straight after "Status: ENABLED ", so the line reads "Status:
                    // ENABLED no subscriptions".
                    re.append("no subscriptions");
                }

                re.append("\n\n Customer Information:");
                // Without location data the same labels are printed with empty values, so the
                // section layout does not change.
                if(null != testInfo.getLocation()) {
                    re.append("\n  Id: " + testInfo.getLocation().getCompanyId());
                    re.append("\n  Name: " + testInfo.getLocation().getCompanyName());
                    re.append("\n  Street: " + testInfo.getLocation().getStreet());
                    re.append("\n  City: " + testInfo.getLocation().getCity());
                    re.append("\n  State:" + testInfo.getLocation().getState());
                    re.append("\n  Country: " + testInfo.getLocation().getCountry());
                    re.append("\n  Postal Code: " + testInfo.getLocation().getPostalcode());
                } else {
                    re.append("\n  Id: ");
                    re.append("\n  Name: ");
                    re.append("\n  Street: ");
                    re.append("\n  City: ");
                    re.append("\n  State:");
                    re.append("\n  Country: ");
                    re.append("\n  Postal Code: ");
                }
            } else {
                re.append("\n  Status: DISABLED");
            }

            //
            // Transport
            //
            TransportMode mode = testInfo.getTransportMode();
            // An empty string stands for a null mode, so neither string comparison below matches.
            // In that case only the "Transport:" heading is written.
            String transportMode = "";
            if (mode != null) {
                transportMode = mode.toString();
            }

            re.append("\n\nTransport:");

            // Matching is on the enum's toString text. Any mode other than these two prints the
            // heading alone.
            if ("TransportHTTP".equals(transportMode)) {
                re.append("\n  Type: Smart Transport");

                DualURL dualUrl = testInfo.getDualURL();
                // Separate registration and utility URLs take precedence; the single HTTP URL is
                // the fallback.
                if (dualUrl != null) {
                    re.append("\n Registration URL: " + dualUrl.getAuthenticatorURL());
                    re.append("\n Utility URL: " + dualUrl.getCollectorURL());
                } else {
                    re.append("\n URL: " + testInfo.getHttpURL());
                }

            } else if ("TransportCallHome".equals(transportMode)) {
                re.append("\n  Type: CALLHOME");
            }

            //
            // Data Privacy
            //
            DataPrivacy dataPrivacy = testInfo.getPrivacy();
            // The whole privacy section depends on a privacy object being present.
            if (dataPrivacy != null) {
                re.append("\n\n Data Privacy:");
                // The hostname counts as sent if either the licensing path or the callhome path
                // would include it.
                boolean sendingHostname = Utility.isSendingHostnameForLiscensing(smartAgentRequestHandler)
                        || Utility.isSendingHostnameForCallhome(smartAgentRequestHandler);
                re.append("\n Sending Hostname: " + (sendingHostname ? "yes" : "no"));
                // The callhome privacy flag is relevant, and printed, only for callhome transport.
                if (TransportMode.TransportCallHome.equals(mode)) {
                    re.append("\n Callhome hostname privacy: "
                            + (dataPrivacy.isHostnamePrivacyCallhome() ? "ENABLED" : "DISABLED"));
                }
                re.append("\n Smart Licensing hostname privacy: "
                        + (dataPrivacy.isHostnamePrivacyLicense() ? "ENABLED" : "DISABLED"));
                re.append("\n Version privacy: " + (dataPrivacy.isVersionPrivacy() ? "ENABLED" : "DISABLED"));
            }
        }

        return re.toString();
    }

    /**
     * Writes the export key section into the caller's builder. getFeaturesAuthorizedMap and
     * getReturnKeysInProcessMap must not return null, because both are queried with isEmpty() in
     * the gate below.
     */
    private void buildExportControlStatus(StringBuilder re) {
        if (testInfo.getExportAuthRequestStatus() != null || testInfo.getExportAuthReturnStatus() != null
                || !testInfo.getFeaturesAuthorizedMap().isEmpty() || !testInfo.getReturnKeysInProcessMap().isEmpty()){
            re.append("\n\nExport Authorization Key:");

            re.append("\n  Last request status:");
            // If the date is null or epoch-zero, only a single space follows the label. A status
            // matching none of the three values, including null, leaves the label bare.
            if(ExportAuthorizationStatus.IN_PROGRESS.equals(testInfo.getExportAuthRequestStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthRequestLast()) ? " " : " IN PROGRESS on " + testInfo.getExportAuthRequestLast());
            } else if(ExportAuthorizationStatus.SUCCEEDED.equals(testInfo.getExportAuthRequestStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthRequestLast()) ? " " : " SUCCEEDED on " + testInfo.getExportAuthRequestLast());
            } else if(ExportAuthorizationStatus.FAILED.equals(testInfo.getExportAuthRequestStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthRequestLast()) ? " " : " FAILED on " + testInfo.getExportAuthRequestLast());
                // The failure reason is appended on the same line as the FAILED status, with no
                // newline.
                re.append("  Failure reason: " + testInfo.getExportAuthRequestFailedReason());
            }


            re.append("\n  Features Authorized:");
            // With high availability, every map entry is listed. It is labeled Active when its key
            // matches this device's UDI key string, ignoring case, and Standby otherwise.
            if(smartAgentRequestHandler.getPdImpl().getHAType() != null &&
                    ! HAType.None.equals(smartAgentRequestHandler.getPdImpl().getHAType())) {
                for (Map.Entry<String, Set<String>> entry : testInfo.getFeaturesAuthorizedMap().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(smartAgentRequestHandler.getUDI().convertToKeyString())) {
                        re.append("\n   " + "Active:");
                    } else {
                        re.append("\n   " + "Standby:");
                    }
                    // The entry's key follows its label, then each feature appears on its own
                    // indented line.
                    re.append(" " + entry.getKey());
                    Set<String> featuresAuthorizedSet = entry.getValue();
                    for (String featureAuthorized : featuresAuthorizedSet) {
                        re.append("\n   " + featureAuthorized);
                    }
                }
            } else {
                Set<String> featuresAuthorizedSet = testInfo.getFeaturesAuthorizedMap().get(smartAgentRequestHandler.getPdImpl().getUDI().convertToKeyString());
                if(featuresAuthorizedSet != null) {
                    for (String featureAuthorized : featuresAuthorizedSet) {
                        re.append("\n   " + featureAuthorized);
                    }
                } else {
                    re.append("\n   " + "<none>");
                }
            }

            re.append("\n  Last return status:");
            // Return status uses the same three-way pattern as the request status above, with the
            // return-side fields.
            if(ExportAuthorizationStatus.IN_PROGRESS.equals(testInfo.getExportAuthReturnStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthReturnLast()) ? " " : " IN PROGRESS on " + testInfo.getExportAuthReturnLast());
            } else if(ExportAuthorizationStatus.SUCCEEDED.equals(testInfo.getExportAuthReturnStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthReturnLast()) ? " " : " SUCCEEDED on " + testInfo.getExportAuthReturnLast());
            } else if(ExportAuthorizationStatus.FAILED.equals(testInfo.getExportAuthReturnStatus())) {
                re.append(isEmptyDate(testInfo.getExportAuthReturnLast()) ? " " : " FAILED on " + testInfo.getExportAuthReturnLast());
                re.append("  Failure reason: " + testInfo.getExportAuthReturnFailedReason());
            }


            // Return keys in process follow the same Active/Standby versus single-device layout as
            // the features list.
            re.append("\n  Return Keys in process:");
            if(smartAgentRequestHandler.getPdImpl().getHAType() != null &&
                    ! HAType.None.equals(smartAgentRequestHandler.getPdImpl().getHAType())) {
                for (Map.Entry<String, Set<String>> entry : testInfo.getReturnKeysInProcessMap().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(smartAgentRequestHandler.getUDI().convertToKeyString())) {
                        re.append("\n   " + "Active:");
                    } else {
                        re.append("\n   " + "Standby:");
                    }
                    re.append(" " + entry.getKey());
                    Set<String> returnKeyInProcessSet = entry.getValue();
                    for (String returnKeyInProcess : returnKeyInProcessSet) {
                        re.append("\n   " + returnKeyInProcess);
                    }
                }
            } else {
                Set<String> returnKeyInProcessSet = testInfo.getReturnKeysInProcessMap().get(smartAgentRequestHandler.getPdImpl().getUDI().convertToKeyString());
                if(returnKeyInProcessSet != null) {
                    for (String returnKeyInProcess : returnKeyInProcessSet) {
                        re.append("\n   " + returnKeyInProcess);
                    }
                } else {
                    re.append("\n   " + "<none>");
                }
            }
        }
    }

    /**
     * Chooses lines by comparing the status's toString text, ignoring case, so the output depends
     * on that text and not on the enum constant. The STARTED check is a separate if, and the
     * else-if chain below still runs for every status.
     */
    private void buildConversionAttempt(StringBuilder re) {

        re.append("\n\nLicense Conversion: ");
        // The started case prints only the auto-conversion flag, with no status line.
        if(testInfo.getConversionStatus().toString().equalsIgnoreCase("CONVERSION STARTED")) {
            re.append(String.format("\n Automatic Conversion Enabled:" + testInfo.isAutoConversionEnabled()));
        }
        if(testInfo.getConversionStatus().toString().equalsIgnoreCase("SUCCEEDED")) {
            re.append(String.format("\n Automatic Conversion Enabled:" + testInfo.isAutoConversionEnabled()));
            // The conversion start time is appended after the formatted status text, for example
            // "Status: SUCCEEDED <date>".
            re.append(String.format("\n Status: %s ", testInfo.getConversionStatus()) + Utility.dateFormatter(testInfo.getConversionInitialTime()));
        } else if(testInfo.getConversionStatus().toString().equalsIgnoreCase("FAILED")) {
            re.append(String.format("\n  Status: %s ", testInfo.getConversionStatus()) + Utility.dateFormatter(testInfo.getConversionInitialTime()));
            re.append(String.format("\n  Failure Reason: %s", testInfo.getConversionFailureMessage()));
        } else if(testInfo.getConversionStatus().toString().equalsIgnoreCase("NOT STARTED")) {
            re.append(String.format("\n Automatic Conversion Enabled: " + testInfo.isAutoConversionEnabled()));
            re.append(String.format("\n Status: " + testInfo.getConversionStatus()));
        } else if(testInfo.getConversionStatus().toString().equalsIgnoreCase("CONVERSION RETRY")) {
            re.append(String.format("\n Automatic Conversion Enabled:" + testInfo.isAutoConversionEnabled()));
            re.append(String.format("\n  Status: %s ", testInfo.getConversionStatus()) + Utility.dateFormatter(testInfo.getConversionInitialTime()));
            re.append(String.format("\n  Failure Reason: %s", testInfo.getConversionFailureMessage()));
            // There is no space after the colon, so the date follows immediately: "Next conversion
            // Attempt:<date>".
            re.append(String.format("\n Next conversion Attempt:") + Utility.dateFormatter(testInfo.getConversionNextTime()));
        } else if(testInfo.getConversionStatus().toString().equalsIgnoreCase("WAITING FOR RESPONSE")) {
            re.append(String.format("\n Automatic Conversion Enabled:" + testInfo.isAutoConversionEnabled()));
            re.append(String.format("\n  Status: %s ", testInfo.getConversionStatus()) + Utility.dateFormatter(testInfo.getConversionInitialTime()));
            // While waiting for a response, the next time is labeled as a response check rather
            // than a conversion attempt.
            re.append(String.format("\n  Next response check:") + Utility.dateFormatter(testInfo.getConversionNextTime()));
        }
    }

    /**
     * Show evaluation period remaining
     */
    public String showEvalInfo() {
        // Does not check whether licensing is enabled. The mode line and the remaining or expired
        // line are printed either way.
        StringBuilder re = new StringBuilder();

        re.append("\n\nEvaluation Period:");

        re.append("\n  Evaluation Mode: ");
        if (smartAgentRequestHandler.isEvaluationMode()) {
            re.append("In Use");
        } else {
            re.append("Not In Use");
        }

        // The remaining time is shown even when evaluation mode is not in use, as long as time is
        // left.
        if (testInfo.getEvaluationPeriodRemaining() > 0) {
            // The long quotient is cast to int. Any realistic evaluation period in days fits
            // easily.
            Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / EVAL_PERIOD_PER_DAY);
            Integer hours = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY)
                    / MSECS_PER_HOUR;
            Integer minutes = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                    / MSECS_PER_MINUTE;
            Integer seconds = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                    % MSECS_PER_MINUTE / MSECS_PER_SECOND;
            re.append("\n  Evaluation Period Remaining: " + days + " days, " + hours + " hr, "
                    + minutes + " min, " + seconds + " sec");
        } else {
            // With zero or negative time left, the expiry timestamp replaces the countdown.
            re.append("\n  EVALUATION PERIOD EXPIRED on "
                    + Utility.dateFormatter(testInfo.getEvaluationExpiredAt()));
        }

        return re.toString();
    }

    /**
     * Show Universal Device Identifier
     */
    public String showUDI() {
        // Builds a single "UDI:" line from whichever identity fields are present.
        StringBuilder re = new StringBuilder();

        UDI udi = smartAgentRequestHandler.getUDI();
        // A missing UDI returns the error text whether or not licensing is enabled.
        if (udi == null) {
            return "Error: UDI does not exist";
        }

        smartAgentRequestHandler.getPiImpl();
        // When licensing is disabled, the result is an empty string.
        if( smartAgentRequestHandler.isEnabled() ) {
            List<String> theUDIItems = new ArrayList<String>();
            // Each field is trimmed and included only if non-null and not blank. The fixed order
            // is PID, SN, VID, SUVI, UUID, MAC, HOSTID.
            if (hasSomething(udi.getPID())) {
                theUDIItems.add("PID:" + udi.getPID().trim());
            }
            if (hasSomething(udi.getSN())) {
                theUDIItems.add("SN:" + udi.getSN().trim());
            }
            if (hasSomething(udi.getVID())) {
                theUDIItems.add("VID:" + udi.getVID().trim());
            }
            if (hasSomething(udi.getSUVI())) {
                theUDIItems.add("SUVI:" + udi.getSUVI().trim());
            }
            if (hasSomething(udi.getUUID())) {
                theUDIItems.add("UUID:" + udi.getUUID().trim());
            }
            if (hasSomething(udi.getMACAddress())) {
                theUDIItems.add("MAC:" + udi.getMACAddress().trim());
            }
            if (hasSomething(udi.getHostIdentifier())) {
                theUDIItems.add("HOSTID:" + udi.getHostIdentifier().trim());
            }

            re.append("\nUDI: ");
            // Joins items with commas and no spaces, for example "PID:X,SN:Y". With no items, the
            // line is just "UDI: ".
            for (int i = 0; i < theUDIItems.size(); i++) {
                if (0 != i) {
                    re.append(",");
                }

                re.append(theUDIItems.get(i));
            }
        }

        return re.toString();
    }

    public String showUsage() {
        // Copying into a new list lets restricted feature entitlements be added below without
        // changing the handler's list. getEntitlementList must not return null, since addAll(null)
        // throws.
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        entitlements.addAll(smartAgentRequestHandler.getEntitlementList());

        List<Entitlement> featureEntitlements = smartAgentRequestHandler.getFeatureEntitlementList();
        for (Entitlement entitlement : featureEntitlements) {
            // Only feature entitlements whose export status is RESTRICTED_ALLOWED join the usage
            // list.
            if (TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED.equals(entitlement.getExportStatus())) {
                entitlements.add(entitlement);
            }
        }

        StringBuilder re = new StringBuilder();

        PLRStatus thePlrState = testInfo.getPlrStatus();

        re.append("\nLicense Authorization Status: ");
        if(smartAgentRequestHandler.isEnabled()) {
            // Uses the combined list, so an allowed restricted feature with a positive count is
            // enough to count as in use.
            if (isEntitlementListEmpty(entitlements)) {
                re.append("No licenses in use");
            } else {
                // The headline is chosen by priority: evaluation mode first, then an active
                // reservation, then the current state.
                if (smartAgentRequestHandler.isEvaluationMode()) {
                    if (testInfo.getEvaluationPeriodRemaining() > 0) {
                        re.append("EVALUATION MODE");
                        Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / EVAL_PERIOD_PER_DAY);
                        Integer hours = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY)
                                / MSECS_PER_HOUR;
                        Integer minutes = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                                / MSECS_PER_MINUTE;
                        Integer seconds = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                                % MSECS_PER_MINUTE / MSECS_PER_SECOND;
                        re.append("\n  Evaluation Period Remaining: " + days + " days, " + hours
                            + " hr, " + minutes + " min, " + seconds + " sec");
                    } else {
                        re.append("\n  EVALUATION PERIOD EXPIRED on "
                            + Utility.dateFormatter(testInfo.getEvaluationExpiredAt()));
                    }
                } else if (PLRStatus.IN_PROGRESS.equals(thePlrState) || PLRStatus.SPECIFIC.equals(thePlrState) || PLRStatus.UNIVERSAL.equals(thePlrState)) {
                    // The reservation helper writes its own "\n  Status:" line, so the "License
                    // Authorization Status: " heading is left with nothing after it on its own
                    // line.
                    buildPlrAuthorizationInfo(re);
                } else {
                    // Prints the raw enum name of the state, for example "AUTHORIZED as of
                    // <date>".
                    re.append(testInfo.getCurrentState() + " as of "
                            + Utility.dateFormatter(testInfo.getAuthorizationLast()));
                }

                for (Entitlement e : entitlements) {
                    // The tag must not be null here. It is shortened for display in two steps
                    // below.
                    String shortname = e.getEntitlementTag();

                    // First step: keep the text before the first comma. "a.b.c_x,extra" becomes
                    // "a.b.c_x".
                    int end = shortname.indexOf(',');
                    if (end != -1) {
                        shortname = shortname.substring(0, end);
                    }

                    // Second step: keep the text after the last dot, so "a.b.c_x" becomes "c_x". A
                    // tag with no dot is kept whole.
                    int start = shortname.lastIndexOf('.');
                    if (start != -1) {
                        shortname = shortname.substring(start + 1, shortname.length());
                    }

                    re.append("\n\n" + getNonNull(e.getDisplayName()) + " (" + shortname + ")");

                    // A null description is shown as "<empty>" rather than "null".
                    String description = e.getDescription() == null ? "<empty>" : e.getDescription();
                    re.append("\n  Description: " + description);
                    re.append("\n  Count: " + e.getRequestedCount());
                    re.append("\n  Version: " + e.getEntitlementVersion());

                    // InCompliance and ReservedInCompliance both display AUTHORIZED. An unknown or
                    // null mode is printed raw, so a null mode shows "null".
                    Entitlement.EntitlementEnforceMode enforceMode = e.getEnforceMode();

                    if (Entitlement.EntitlementEnforceMode.Eval.equals(enforceMode)) {
                        re.append("\n  Status: EVAL MODE");
                    } else if (Entitlement.EntitlementEnforceMode.EvalExpired.equals(enforceMode)) {
                        re.append("\n  Status: EVAL EXPIRED");
                    } else if (Entitlement.EntitlementEnforceMode.InCompliance.equals(enforceMode)) {
                        re.append("\n  Status: AUTHORIZED");
                    } else if (Entitlement.EntitlementEnforceMode.OutOfCompliance.equals(enforceMode)) {
                        re.append("\n  Status: OUT OF COMPLIANCE");
                    } else if (Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired.equals(enforceMode)) {
                        re.append("\n  Status: AUTH EXPIRED");
                    } else if (Entitlement.EntitlementEnforceMode.ReservedInCompliance.equals(enforceMode)) {
                        re.append("\n  Status: AUTHORIZED");
                    } else if (Entitlement.EntitlementEnforceMode.NotAuthorized.equals(enforceMode)) {
                        re.append("\n  Status: NOT AUTHORIZED");
                    } else if (Entitlement.EntitlementEnforceMode.NotInUse.equals(enforceMode)) {
                        re.append("\n  Status: NOT IN USE");
                    } else {
                        re.append("\n  Status: " + e.getEnforceMode());
                    }

                    // NOT_RESTRICTED is spelled with a space. Other values print their enum name,
                    // and a null status prints "null".
                    if (e.getExportStatus() != null) {
                        if(e.getExportStatus() == ExportStatus.NOT_RESTRICTED) {
                            re.append("\n  Export status: NOT RESTRICTED");
                        } else {
                            re.append("\n  Export status: " + e.getExportStatus().name());
                        }
                    } else {
                        re.append("\n  Export status: " + e.getExportStatus());
                    }

                    String featureName = e.getFeatureName() == null ? "<empty>" : e.getFeatureName();
                    re.append("\n  Feature Name: " + featureName);
                    String featureDescription = e.getFeatureDescription() == null ? "<empty>" : e.getFeatureDescription();
                    re.append("\n  Feature Description: " + featureDescription);

                    // The subscription line needs a non-null, non-empty id.
                    if (e.getSubscription() != null && e.getSubscription().length() > 0) {
                        re.append("\n  Utility Subscription id: " + e.getSubscription());
                    }

                    // The reservation block appears only for entitlements with an installed
                    // reservation.
                    if (e.isSLRInstalled()) {
                        re.append("\n  Reservation:");
                        // The installation text uses the agent-wide reservation status together
                        // with this entitlement's export status.
                        re.append("\n    Reservation Status: " + plrInstallStatusToString(testInfo.getPlrStatus(), e.getExportStatus()));
                        re.append("\n    Total Reserved Count: " + plrTotalReservedCountToString(e.aggregatedSLRCount(), e.getExportStatus()));

                        // PERPETUAL terms print the word PERPETUAL. TERM and SUBSCRIPTION print
                        // their end date. Other term types print nothing.
                        for (LicenseTermInfo term : e.getSLRTermInfoList()) {

                            if (term.getType() == TermType.PERPETUAL){
                                re.append("\n    Term expiration: " + TermType.PERPETUAL.name());
                            } else if (term.getType() == TermType.TERM || term.getType() ==  TermType.SUBSCRIPTION)  {

                                // A new formatter is built for each term. It shows year,
                                // abbreviated month, day and zone in the default time zone.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd z");
                                formatter.setTimeZone(TimeZone.getDefault());
                                Date current = new Date();
                                Date endDate = term.getEndDate();

                                // if current date after end date, then term expired
                                if (current.compareTo(endDate) > 0) {
                                    // A term counts as expired only when the current time is
                                    // strictly after its end date; an exactly equal time is not
                                    // expired.
                                    re.append("\n    Term expiration: " + formatter.format(endDate) + " - EXPIRED");
                                } else {
                                    re.append("\n    Term expiration: " + formatter.format(endDate));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // When licensing is disabled, the heading is followed by "DISABLED" and no
            // entitlements.
            re.append("DISABLED");
        }

        return re.toString();
    }

    public String showAgentVersion() {
        // The version text comes straight from the handler, with no check.
        return "\nSmart Agent for Licensing: " + smartAgentRequestHandler.getVersion();
    }

    /**
     * Joins the status, evaluation, usage, product and version reports under underlined headings.
     * Each report supplies its own leading newlines, and the usage and UDI parts still appear when
     * licensing is disabled.
     */
    public String showAll() {
        StringBuilder re = new StringBuilder();

        re.append("\nSmart Licensing Status");
        re.append("\n=======================");
        re.append(showStatus());
        re.append(showEvalInfo());

        re.append("\n\nLicense Usage");
        re.append("\n=============");
        re.append(showUsage());

        re.append("\n\nProduct Information");
        re.append("\n===================");
        re.append(showUDI());

        re.append("\n\nAgent Version");
        re.append("\n=============");
        re.append(showAgentVersion());

        re.append("\n");
        return re.toString();
    }

    /**
     * Appends a fixed-width usage table after the status report, but only when some entitlement
     * has a positive count.
     */
    public String showSummary() {
        StringBuilder re = new StringBuilder();

        re.append(showStatus());

        List<Entitlement> entitlements = smartAgentRequestHandler.getEntitlementList();
        if( ! isEntitlementListEmpty(entitlements)) {
            String entitlementTag = "Entitlement Tag";
            // Column width is at least the length of "Entitlement Tag" (15), or the longest tag if
            // that is longer.
            int maxLength = findMaxEntitlementTagLength(entitlements, entitlementTag.length());

            // The Formatter writes into its own internal buffer. toString() returns everything
            // formatted so far, which the title bar below relies on.
            Formatter formatter = new java.util.Formatter();

            re.append("\n\nLicense Usage:");
            String prefix = "\n  ";
            printEntitlementLine(formatter, maxLength, prefix, "License", entitlementTag, "Count", "Status");

            // print the title bar
            formatter.format("%s%s", prefix, getTitleBar(formatter.toString().length() - prefix.length() , '-'));

            for (Entitlement e : entitlements) {
                // The vendor fills the License column. getEnforceMode() must not be null, because
                // toString() is called on it.
                printEntitlementLine(formatter, maxLength, prefix,
                                     e.getVendor(), e.getEntitlementTag(),
                                     String.valueOf(e.getRequestedCount()), e.getEnforceMode().toString());
            }

            re.append(formatter.toString());
            re.append("\n\n");
        } else {
            // Without counted entitlements, only two blank lines follow the status.
            re.append("\n\n");
        }

        return re.toString();
    }

    /**
     * Writes one row as padded columns. A value longer than its width is not cut, so it pushes the
     * later columns to the right.
     */
    private void printEntitlementLine(Formatter formatter, int maxLength, String prefix,
                                      String license, String tag, String count, String status) {
        final String licenseColFormat = "%s%-28s";
        // maxLength + 1 leaves at least one space after the longest tag.
        final String entitlementColFormat = "%-" + (maxLength + 1) + "s";
        final String countColFormat = "%-13s";
        final String statusColFormat = "%s";

        formatter.format(licenseColFormat, prefix, getNonNull(license));
        formatter.format(entitlementColFormat, tag);
        formatter.format(countColFormat, count);
        formatter.format(statusColFormat, status);
    }

    /**
     * Builds a string of length copies of filler by replacing the zero chars of a fresh array. A
     * length of zero gives "", and a negative length throws NegativeArraySizeException.
     */
    private String getTitleBar(int length, char filler) {
        return new String(new char[length]).replace('\0', filler);
    }

    /**
     * Returns the longest tag length, never less than minLength. Tags must not be null.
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

    private String getNonNull(String string) {
        // Lets optional text print as empty rather than "null".
        return string != null ? string : "";
    }


    /**
     * The tech support report adds per-entitlement detail, the platform mapping table, product
     * info, upcoming jobs, certificates and agent internals. Some parts depend on whether
     * licensing is enabled.
     */
    public String showTechSupport() {
        smartAgentRequestHandler.getTechSupportInfo();
        // This local variable shadows the field with a fresh read from the handler. showStatus and
        // the other helpers still read the field.
        TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        ICrypto icrypto = smartAgentRequestHandler.getCryptoImpl();

        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        // Builds the same combined list as showUsage: handler entitlements plus RESTRICTED_ALLOWED
        // feature entitlements.
        entitlements.addAll(smartAgentRequestHandler.getEntitlementList());

        List<Entitlement> featureEntitlements = smartAgentRequestHandler.getFeatureEntitlementList();
        for (Entitlement entitlement : featureEntitlements) {
            if (TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED.equals(entitlement.getExportStatus())) {
                entitlements.add(entitlement);
            }
        }

        new SimpleDateFormat("MMM d HH:mm:ss yyyy z");

        StringBuilder re = new StringBuilder();

        re.append("\nSmart Licensing Status");
        re.append("\n=======================");
        if( smartAgentRequestHandler.isEnabled() ) {
            re.append(showStatus());
            re.append(showEvalInfo());

            re.append("\n\nLicense Usage");
            re.append("\n=============");

            if (!isEntitlementListEmpty(entitlements)) {
                int count = 1;
                for (Entitlement e : entitlements) {
                    // Handles are numbered from 1 in list order.
                    re.append("\n\nHandle: " + count);
                    re.append("\n  License: " + e.toString());
                    re.append("\n  Entitlement Tag: " + e.getEntitlementTag());
                    re.append("\n  Description: " + getNonNull(e.getVendor()));
                    re.append("\n  Count: " + e.getRequestedCount());
                    re.append("\n  Version: " + e.getEntitlementVersion());
                    re.append("\n  Status: " + e.getEnforceMode());
                    re.append("\n  Export status: " + e.getExportStatus());
                    re.append("\n  Feature Name: " + e.getFeatureName());
                    re.append("\n  Feature Description: " + e.getFeatureDescription());

                    // The export key cache is read again from the store for each entitlement. Its
                    // key has the form "<tag>:<UDI key string>".
                    ExportControlManager exportControlManager = smartAgentRequestHandler.getExportControlManager();
                    Map<String, ExportKeyCache> expKeyCacheMap = exportControlManager.getExportKeyCacheFromStore();
                    String mapKey = e.getEntitlementTag() + ":" + smartAgentRequestHandler.getUDI().convertToKeyString();

                    // A null map or a missing entry means no key lines for this entitlement.
                    ExportKeyCache exportKeyCache = (expKeyCacheMap != null) ?
                            expKeyCacheMap.get(mapKey) : null;
                    if( exportKeyCache != null ) {
                        // Each key line is added only when its value is non-null.
                        re.append(exportKeyCache.getAuthorizationKey() != null ?
                                String.format("\n  Export Authorization Key: " + exportKeyCache.getAuthorizationKey()) :
                                "");
                        re.append(exportKeyCache.getReturnKey() != null ?
                                String.format("\n  Export Return Key: " + exportKeyCache.getReturnKey()) :
                                "");
                    }

                    if (e.getSubscription() != null) {
                        re.append("\n  Utility Subscription id: " + e.getSubscription());
                        re.append(String.format("\n  Measurements:"));
                        re.append(String.format("\n  Entitlement count: " + e.getRequestedCount()));
                        // Defaults to the configured measurement interval. If the entitlement has
                        // an interval array, its first element's seconds are used instead, so a
                        // non-null array must have at least one element.
                        long interval = Constants.RUM_MEASUREMENT_INTERVAL;
                        Interval[] intervals = e.getIntervals();
                        if (intervals != null) {
                            interval = intervals[0].getIntervalSeconds();
                        }
                        re.append(String.format("\n  Interval: " + interval + " seconds"));
                    }
                    count++;
                }
            }

            re.append(String.format("\n\n Platform provided mapping table"));
            re.append("\n===============================");
            // The mapping table lists the raw feature entitlements, including ones without
            // RESTRICTED_ALLOWED status.
            if (featureEntitlements == null || featureEntitlements.size() == 0) {
                re.append(String.format("\n\n <empty>"));
            } else {
                for (Entitlement fe : featureEntitlements) {
                    re.append("\n\n  License: " + fe.getFeatureName());
                    re.append("\n  Entitlement Tag: " + fe.getEntitlementTag());
                    re.append("\n  Description: " + fe.getFeatureDescription());
                    re.append("\n  Export status: " + fe.getExportStatus());
                }
            }

            re.append("\n\nProduct Information");
            re.append("\n===================");
            re.append(showUDI());
        }
        else {
            re.append("\nSmart Licensing is DISABLED");
        }

        re.append("\n\nAgent Version");
        re.append("\n=============");
        re.append(showAgentVersion());

        // Scheduled jobs and certificates are shown only when licensing is enabled.
        if( smartAgentRequestHandler.isEnabled() ) {
            re.append("\n\nUpcoming Scheduled Jobs");
            re.append("\n=========================");
            try {
                Scheduler scheduler = smartAgentRequestHandler.getScheduler();
                String tenantContextId = smartAgentRequestHandler.getTenantContextId();
                // For each job type, looks up a job named after the type in the tenant's group. If
                // present, it prints the next occurrence held under "scheduledJobInfo".
                for( ScheduledJobType type: ScheduledJobType.values() ) {
                    String available = "Not Available";
                    JobKey jobKey = new JobKey( type.toString(), tenantContextId );
                    if( scheduler.checkExists( jobKey ) ) {
                        JobDetail jobDetail = scheduler.getJobDetail( jobKey );
                        ScheduledJobInfo jobInfo =
                                (ScheduledJobInfo)jobDetail.getJobDataMap().get( "scheduledJobInfo" );
                        available = jobInfo.getNextOccurrenceDate().toString();
                    }
                    re.append("\n" + type + ": " + available);
                }
            } catch ( SchedulerException e ) {
                itsLogger.error("SchedulerException :: " + e.getMessage());
            }

            re.append("\n\nLicense Certificates");
            re.append("\n========================");

            // Certificate details are read only when the numeric state id is at least 3. Below
            // that, the heading appears alone.
            if( testInfo.getCurrentStateId() >= 3 ) {
                re.append("\nID Cert Info:");

                SmartAgentCertificate idCert = smartAgentRequestHandler.getIDCertificate();

                re.append("\n  Start Date: " + idCert.getValidStart());
                re.append("\n  Expiry Date: " + idCert.getValidEnd());
                re.append("\n  Version: " + idCert.getVersionNumber());
                re.append("\n  Serial Number: " + idCert.getSerialNumber());

                List<SUDI> sudis = idCert.getHaSudiList();
                re.append("\n  SUDI List: ");
                // A null SUDI list or null entries are skipped, leaving just the "SUDI List: "
                // label.
                if (sudis != null) {
                     for (SUDI sd: sudis) {
                         if (sd != null) re.append("\n    PID: " + sd.getPID() + ", SN: " + sd.getSN());
                     }
                }

                re.append("\n\nSigning Cert Info:");
                SmartAgentCertificate signingCert = smartAgentRequestHandler.getSigningCertificate();

                re.append("\n  Start Date: " + signingCert.getValidStart());
                re.append("\n  Expiry Date: " + signingCert.getValidEnd());
                re.append("\n  Version: " + signingCert.getVersionNumber());
                re.append("\n  Serial Number: " + signingCert.getSerialNumber());

                sudis = signingCert.getHaSudiList();
                re.append("\n  SUDI List: ");
                if (sudis != null) {
                    for (SUDI sd: sudis) {
                        if (sd != null) re.append("\n    PID: " + sd.getPID() + ", SN: " + sd.getSN());
                    }
                }
            }
        }

        // This section is written whether or not licensing is enabled.
        re.append("\n\nOther Info");
        re.append("\n==========");
        re.append("\nSoftware ID: " + smartAgentRequestHandler.getPdImpl().getSoftwareID());
        if( ! smartAgentRequestHandler.isEnabled() ) {
            re.append("\nAgent state: Disabled");
        }
        else {
            // Prints the state's text in lower case.
            re.append("\nAgent state: " + testInfo.getCurrentState().toString().toLowerCase());
        }

        TransportMode mode = testInfo.getTransportMode();
        String transportMode = "";
        if(mode!= null) {
            transportMode = mode.toString();
        }
        re.append("\nTransport: " + transportMode);
        if ("TransportHTTP".equals(transportMode)) {
            re.append("\nHTTP URL: " + testInfo.getHttpURL());
        }
        re.append("\nLocale: " + smartAgentRequestHandler.getPiImpl().getLocale());
        re.append("\nCurrent State ID: " + testInfo.getCurrentStateId());

        re.append("\nAuth failed flag: " + (testInfo.isAuthorizationFailed() ? "set" : "off"));
        re.append("\nReg attempt flag: " + (testInfo.isRegistrationAttempt() ? "set" : "off"));
        re.append("\nReg failed flag: " + (testInfo.isRegistrationFailed() ? "set" : "off"));
        re.append("\nCert type: " + (icrypto.isProdRootCertUsed() ? "Prod" : "Dev"));
        // Shows the log4j.level system property, or "N/A" when it is unset.
        re.append("\nLogger debug level: " + System.getProperty("log4j.level", "N/A"));

        long logMaxSize = smartAgentRequestHandler.getEventLogManager().getLogMaxSize();
        // A maximum size of 0 means event logging is unsupported, and both size lines then print
        // that message.
        re.append("\nEvent log max size: " + (logMaxSize == 0 ? "Event logging is not supported." : getSize(logMaxSize)));
        re.append("\nEvent log current size: " + (logMaxSize == 0 ? "Event logging is not supported." :
                getSize(smartAgentRequestHandler.getEventLogManager().getExistingFileSize())));

        return re.toString();
    }

    /**
     * Formats a byte count with 1024-based units and two decimals. For example, 1023 gives "1023
     * Bytes", 1536 gives "1.50 KB" and 3,221,225,472 gives "3.00 GB". The decimal separator
     * follows the default locale.
     */
    private String getSize(long size) {
        String s = "";
        double kb = size / 1024.0;
        double mb = kb / 1024.0;

        if ( size < 1024) {
            s = size + " Bytes";
        } else if ( (size >= 1024) && (size < 1024 * 1024) ) {
            s = String.format("%.2f", kb) + " KB";
        } else if ( (size >= 1024 * 1024) && (size < 1024 * 1024 * 1024) ) {
            s = String.format("%.2f", mb) + " MB";
        } else {
            s = String.format("%.2f", mb / 1024.0) + " GB";
        }

        return s;
    }

    private boolean hasSomething(String aStr)
    {
        // Null and whitespace-only strings both count as empty.
        if (null != aStr && !aStr.trim().isEmpty())
            return true;

        return false;
    }

    /**
     * Writes the Registration section when a reservation is active; the text depends on which
     * reservation status is set.
     */
    private void buildPlrRegistrationInfo(StringBuilder re)
    {
        PLRStatus thePlrState = testInfo.getPlrStatus();
        if(PLRStatus.IN_PROGRESS.equals(thePlrState))
        {
            re.append("\n  Status: RESERVATION IN PROGRESS");
            re.append("\n  Reservation process started on: " + testInfo.getPlrInProgressStartTime());
            re.append("\n  Export-Controlled Functionality: "
                    + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));
        }
        else if (PLRStatus.SPECIFIC.equals(thePlrState))
        {
            re.append("\n  Status: REGISTERED - SPECIFIC LICENSE RESERVATION");
            re.append("\n  Export-Controlled Functionality: "
                    + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));
            // SPECIFIC takes its initial date from the registration init time, while UNIVERSAL
            // below uses the reservation start time. Both are concatenated directly, so an unset
            // value prints as "null".
            re.append("\n  Initial Registration: SUCCEEDED on "
                    + testInfo.getRegistrationInit());
            re.append("\n  Last Renewal Attempt: None");

            if (testInfo.isRegistrationFailed()) {
                re.append("\n    Failure Reason: " + testInfo.getRegistrationFailedReason());
            }

            appendIfNotEmpty(re, "\n  Next Renewal Attempt: ", testInfo.getRegistrationNextRenew());
            appendIfNotEmpty(re, "\n  Registration Expires: ", testInfo.getRegistrationExpire());
        }
        else if (PLRStatus.UNIVERSAL.equals(thePlrState))
        {
            re.append("\n  Status: REGISTERED - UNIVERSAL LICENSE RESERVATION");
            re.append("\n  Export-Controlled Functionality: "
                    + (testInfo.isAllowRestricted() ? "Allowed" : "Not Allowed"));
            re.append("\n  Initial Registration: SUCCEEDED on "
                    + testInfo.getPlrInProgressStartTime());
            re.append("\n  Last Renewal Attempt: None");

            if (testInfo.isRegistrationFailed()) {
                re.append("\n    Failure Reason: " + testInfo.getRegistrationFailedReason());
            }
            appendIfNotEmpty(re, "\n  Next Renewal Attempt: ", testInfo.getRegistrationNextRenew());
            appendIfNotEmpty(re, "\n  Registration Expires: ", testInfo.getRegistrationExpire());
        }
    }

    /**
     * IN_PROGRESS reports no licenses and no communication detail. SPECIFIC reports AUTHORIZED
     * only when the agent state is AUTHORIZED. UNIVERSAL always reports AUTHORIZED. The last two
     * append communication detail.
     */
    private void buildPlrAuthorizationInfo(StringBuilder re)
    {
        PLRStatus thePlrState = testInfo.getPlrStatus();
        if(PLRStatus.IN_PROGRESS.equals(thePlrState))
        {
            re.append("\n  Status: No licenses in use");
        }
        else if (PLRStatus.SPECIFIC.equals(thePlrState))
        {
            if (testInfo.getCurrentState() == SmartAgentState.AUTHORIZED) {
                re.append("\n  Status: AUTHORIZED - RESERVED on "
                        + testInfo.getAuthorizationInit());
            } else {
                re.append("\n  Status: NOT AUTHORIZED - RESERVED on "
                        + testInfo.getAuthorizationInit());
            }

            buildCommAttempt(re);
        }
        else if (PLRStatus.UNIVERSAL.equals(thePlrState))
        {

            re.append("\n  Status: AUTHORIZED - RESERVED on "
                    + testInfo.getPlrInProgressStartTime());

            buildCommAttempt(re);
        }
    }

    /**
     * Appends last and next communication attempts and the deadline. If no last authorization time
     * is set, a single "NONE" line is written and nothing else.
     */
    private void buildCommAttempt(StringBuilder re)
    {
        if (!isEmptyDate(testInfo.getAuthorizationLast()))
        {
            // The current time is formatted with second resolution, so the deadline check below
            // compares whole seconds.
            SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss yyyy z");
            String today = new String(f.format(new Date()));

            re.append("\n  Last Communication Attempt: " + (testInfo.isAuthorizationFailed() ? "FAILED" : "SUCCEEDED") + " on "
                    + Utility.dateFormatter(testInfo.getAuthorizationLast()));

            if (testInfo.isAuthorizationFailed()) {
                re.append("\n    Failure Reason: " + testInfo.getAuthorizationFailedReason());
            }

            if (!isEmptyDate(testInfo.getAuthorizationNext()))
            {
                re.append("\n  Next Communication Attempt: "
                        + Utility.dateFormatter(testInfo.getAuthorizationNext()));
            }
            else
            {
                re.append("\n  Next Communication Attempt: NONE");
            }

            // Communication deadline
            if (!isEmptyDate(testInfo.getAuthorizationDeadline()))
            {
                try
                {
                    // Both times are turned into text and parsed back with pattern f. If the
                    // deadline text from Utility.dateFormatter does not parse with this pattern,
                    // the ParseException is logged and no deadline line appears. A deadline equal
                    // to now is not exceeded, because after is strict.
                    if (f.parse(today).after(f.parse(Utility.dateFormatter(
                            testInfo.getAuthorizationDeadline()))))
                    {
                        re.append("\n  Communication Deadline: DEADLINE EXCEEDED");
                    }
                    else
                    {
                        re.append("\n  Communication Deadline: "
                                + Utility.dateFormatter(testInfo.getAuthorizationDeadline()));
                    }
                }
                catch (ParseException ex)
                {
                    itsLogger.error("Failed to build comm attempt info",ex);
                }
            }
            else
            {
                re.append(String.format("\n  Communication Deadline: NONE"));
            }
        }
        else
        {
            re.append("\n  Last Communication Attempt: NONE");
        }
    }

    /**
     * get a human-readable registration status
     * 
     * @return the registration status
     */
    public String showRegistrationStatus() {
        // The state mapping applies only when licensing is enabled. A reservation status then
        // overrides the result even when licensing is disabled, so disabled with SPECIFIC returns
        // "REGISTERED - SPECIFIC LICENSE RESERVATION".
        String status = null;

        if( smartAgentRequestHandler.isEnabled() ) {
            SmartAgentState theState = testInfo.getCurrentState();               // the actual state

            switch (theState) {
                case AUTHORIZED:
                case AUTHORIZED_EXPIRED:
                case NOT_AUTHORIZED:
                case OUT_OF_COMPLIANCE:
                case REGISTERED:
                    status = "Registered";
                    break;
                case TRANSIENT:
                case UNCONFIGURED:
                    status = "Unregistered";
                    break;
                case UNIDENTIFIED:
                    Date now = Calendar.getInstance().getTime();
                    // Expiry requires a set registration expiry strictly before now; otherwise an
                    // unidentified agent is simply "Unregistered".
                    if (!isEmptyDate(testInfo.getRegistrationExpire()) && now.after(testInfo.getRegistrationExpire())) {
                        status = "Unregistered - Registration Expired";
                    } else {
                        status = "Unregistered";
                    }
                    break;
                default:
                    // no-op
            }
        } else {
            status = "Unregistered";
        }

        // Reservation text replaces whatever the state gave. Status NONE keeps the state-based
        // text.
        PLRStatus thePlrState = testInfo.getPlrStatus();
        if (PLRStatus.IN_PROGRESS == thePlrState) {
            status = "RESERVATION IN PROGRESS";
        } else if (PLRStatus.SPECIFIC == thePlrState) {
            status = "REGISTERED - SPECIFIC LICENSE RESERVATION";
        } else if (PLRStatus.UNIVERSAL == thePlrState) {
            status = "REGISTERED - UNIVERSAL LICENSE RESERVATION";
        }

        return status;
    }

    /**
     * get a human-readable license authorization status
     *
     * @return the license authorization status
     */
    public String showLicenseAuthorizationStatus() {
        // Reservation text comes first and returns early, whatever the enabled flag. IN_PROGRESS
        // builds nothing here and falls through to the normal path.
        List<Entitlement> entitlements = smartAgentRequestHandler.getEntitlementList();

        String subphrase = null;
        StringBuilder re = new StringBuilder();

        PLRStatus thePlrState = testInfo.getPlrStatus();
        if (PLRStatus.SPECIFIC == thePlrState) {

            if (testInfo.getCurrentState() == SmartAgentState.AUTHORIZED) {
                // The format gives "AUTHORIZED - RESERVED on " with a trailing space, and the date
                // is appended after it.
                subphrase = String.format("%s - %s ", "AUTHORIZED", "RESERVED on");
            } else {
                subphrase = String.format("%s - %s ", "NOT AUTHORIZED", "RESERVED on");
            }
            re.append(subphrase + testInfo.getAuthorizationInit());
        } else if (PLRStatus.UNIVERSAL == thePlrState) {
            subphrase = String.format("%s - %s ", "AUTHORIZED", "RESERVED on");
            re.append(subphrase + testInfo.getPlrInProgressStartTime());
        }

        if (re.length() != 0) {
            return re.toString();
        }

        if (smartAgentRequestHandler.isEnabled()) {

            // Outside a reservation, the order is: no licenses, then evaluation mode, then the
            // authorization states. For example, an evaluation yields "Evaluation Mode (1 days, 1
            // hr, 1 min, 1 sec remaining)".
            if (isEntitlementListEmpty(entitlements)) {
                re.append("No licenses in use");
            } else if (smartAgentRequestHandler.isEvaluationMode()) {
                if (testInfo.getEvaluationPeriodRemaining() > 0) {
                    re.append("Evaluation Mode");
                    Integer days = (int) (testInfo.getEvaluationPeriodRemaining() / EVAL_PERIOD_PER_DAY);
                    Integer hours = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY)
                            / MSECS_PER_HOUR;
                    Integer minutes = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                            / MSECS_PER_MINUTE;
                    Integer seconds = (int) (testInfo.getEvaluationPeriodRemaining() % EVAL_PERIOD_PER_DAY % MSECS_PER_HOUR)
                            % MSECS_PER_MINUTE / MSECS_PER_SECOND;
                    re.append(" (" + days + " days, " + hours + " hr, "
                            + minutes + " min, " + seconds + " sec remaining)");
                } else {
                    re.append("EVALUATION PERIOD EXPIRED on "
                            + Utility.dateFormatter(testInfo.getEvaluationExpiredAt()));
                }
            } else {
                switch (testInfo.getCurrentState()) {
                    case AUTHORIZED:
                    case AUTHORIZED_EXPIRED:
                    case NOT_AUTHORIZED:
                    case OUT_OF_COMPLIANCE:
                        // Shows the readable state and the last authorization time in parentheses,
                        // for example "Out of Compliance (<date>)". Other states give "N/A".
                        re.append(stateToString(testInfo.getCurrentState()) + " ("
                                + Utility.dateFormatter(testInfo.getAuthorizationLast()) + ")");
                        break;
                    default:
                        re.append("N/A");
                }
            }
        } else {
            re.append("Disabled");
        }

        return re.toString();
    }

    /**
     * Returns the licensing hostname when no specific or universal reservation is active and the
     * hostname is non-empty. Otherwise it builds a name from the platform UDI, such as
     * "UDI_PID:X;UDI_SN:Y;", including the trailing semicolon.
     */
    public String showProductInstanceName() {

        String name = null;

        if (testInfo.getPlrStatus() != PLRStatus.UNIVERSAL
                && testInfo.getPlrStatus() != PLRStatus.SPECIFIC) {
            TransportMode trMode = TransportMode.TransportHTTP;
            if (smartAgentRequestHandler.getCommImpl() != null)
                trMode = smartAgentRequestHandler.getCommImpl().getTransportMode();

            name = Utility.getProperHostnameForLicensing(smartAgentRequestHandler, smartAgentRequestHandler.getPiImpl());
            if (name != null && name.length() != 0) {
                return name;
            }
        }

        /*
         * Otherwise generate the name from the UDI:
         * <UDI_PID><separator><UDI_Serial_Number><separator>
         */
        name = "UDI_PID:" + smartAgentRequestHandler.getPdImpl().getUDI().getPID() + ";UDI_SN:"
                + smartAgentRequestHandler.getPdImpl().getUDI().getSN() + ";";

        return name;
    }

    private boolean isEmptyDate(Date date) {
        // A timestamp of 0 ms is treated as unset, the same as null.
        return date == null || date.getTime() == 0;
    }

    private void appendIfNotEmpty(StringBuilder re, String text, Date date) {
        // Helps reports omit unset dates instead of printing an epoch or "null".
        if (!isEmptyDate(date)) {
            re.append(text + Utility.dateFormatter(date));
        }
    }

    /**
     * Returns false only if some non-null entry with a non-null tag has a requested count above
     * zero. A list whose only entitlement has count 0 counts as empty.
     */
    private boolean isEntitlementListEmpty(List<Entitlement> entList) {
        if (entList == null) {
            return true;
        }

        if (entList.isEmpty()) {
            return true;
        }

        for (Entitlement ent : entList) {
            if (ent == null) {
                continue;
            }

            if (ent.getEntitlementTag() == null) {
                continue;
            }

            if (ent.getRequestedCount() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps each state to display text, and UNIDENTIFIED to "Unregistered". A value not listed
     * returns null.
     */
    private String stateToString(SmartAgentState state) {
        String result = null;

        switch (state) {
            case AUTHORIZED:
                result = "Authorized";
                break;
            case AUTHORIZED_EXPIRED:
                result = "Authorization Expired";
                break;
            case NOT_AUTHORIZED:
                result = "Not Authorized";
                break;
            case OUT_OF_COMPLIANCE:
                result = "Out of Compliance";
                break;
            case REGISTERED:
                result = "Registered";
                break;
            case TRANSIENT:
                result = "Transient";
                break;
            case UNCONFIGURED:
                result = "Unconfigured";
                break;
            case UNIDENTIFIED:
                result = "Unregistered";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * For SPECIFIC, the export status decides the text: allowed restricted features show the
     * export key text, and disallowed ones show NOT INSTALLED. Statuses other than SPECIFIC and
     * UNIVERSAL show NOT INSTALLED.
     */
    private String plrInstallStatusToString(PLRStatus status, ExportStatus expStatus) {
        String result = null;

        switch (status) {
            case SPECIFIC:
                if (ExportStatus.RESTRICTED_ALLOWED.equals(expStatus)) {
                    result = "SPECIFIC EXPORT AUTHORIZATION KEY INSTALLED";
                } else if (ExportStatus.RESTRICTED_NOTALLOWED.equals(expStatus)) {
                    result = "NOT INSTALLED";
                } else {
                    result = "SPECIFIC INSTALLED";
                }
                break;
            case UNIVERSAL:
                result = "UNIVERSAL INSTALLED";
                break;
            default:
                result = "NOT INSTALLED";
                break;
        }

        return result;
    }

    /**
     * An allowed restricted entitlement shows "UNLIMITED" and a disallowed one "0"; any other
     * export status shows the aggregated count as is.
     */
    private String plrTotalReservedCountToString (int aggregatedSLRCount, ExportStatus expStatus) {
        String result = null;

        if (ExportStatus.RESTRICTED_ALLOWED.equals(expStatus)) {
            result = "UNLIMITED";
        } else if (ExportStatus.RESTRICTED_NOTALLOWED.equals(expStatus)) {
            result = "0";
        } else {
            result = String.valueOf(aggregatedSLRCount);
        }

        return result;
    }

    /**
     * Builds a two-column table of report id and status under a 27-dash rule. Each id is padded to
     * 20 characters. A Long's text is at most 20 characters (the minimum value with its sign), so
     * the pad length never goes negative.
     */
    public void showRumReportlist(Map<Long, String> rumReports) {
        StringBuilder re = new StringBuilder();

        re.append("\n Report ID");
        re.append(getTitleBar(11, ' '));
        re.append("Status");
        re.append("\n" + getTitleBar(27, '-'));
        for (Map.Entry<Long, String> entry : rumReports.entrySet()) {
            String reportId = entry.getKey().toString();
            re.append("\n" + reportId);
            re.append(getTitleBar(20 - reportId.length(), ' '));
            re.append(entry.getValue());
            re.append("\n");
        }
        re.append("\n\n");
    }

    /**
     * Places each report on its own line and ends with two newlines.
     */
    public void showRumReports(List<String> rumReports) {
        StringBuilder re = new StringBuilder();

        for (String rumReport : rumReports) {
            re.append("\n" + rumReport);
        }
        re.append("\n\n");
    }
}
