/*
 * Drives deregistration, ID-certificate and authorization renewal, reservation and utility usage
 * reporting through the agent's public calls. For each call it checks the status code of the
 * refusal and the state left in TestInfo, the event log and the notifications. The helper refused
 * runs a call, requires a SmartAgentException and returns its status code, so each assertion
 * compares an expected code with the one thrown. eventLog reads the agent's event log as
 * show-command output, and later assertions search that text for event names.
 */
package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.nesla.agent.ISmartAgentPLR.PLRStatus;
import com.cisco.nesla.agent.ISmartAgentPLR.PLRType;
import com.cisco.nesla.agent.SmartAgentNotification.NotificationType;
import com.cisco.nesla.agent.TechSupportInfo.ShowCommandType;

import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Jobs 5, 6, 8 and 9 as a caller runs them. Every message sent after registration carries the ID
 * certificate, which only a registration the back end accepts stores; against the refusing
 * stand-in the agent stays unregistered, so these jobs end in their unregistered results.
 */
class ReservationAndUsageJobsTest extends AgentTestBase {

    /**
     * assertThrows fails the test when the call returns normally or throws another type, so a call
     * that succeeds can never pass as a refusal.
     */
    static SmartAgentStatusCode refused(Executable call) {
        return assertThrows(SmartAgentException.class, call).getStatusCode();
    }

    String eventLog() {
        return agent.dumpShowCommandOutput(ShowCommandType.ShowEventLog);
    }

    // job 5
    @Test
    void deregisterIsRefusedBeforeSendingUntilTheAgentIsRegistered() throws Exception {
        // Before enable, the enable check decides the refusal. After enable, the same call fails
        // on the registration check, which shows the enable check comes first.
        assertEquals(SmartAgentStatusCode.ErrorNotEnabled, refused(agent::deregister));
        agent.enable();
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered, refused(agent::deregister));
        // Neither refusal changes the agent's state, which is still unidentified.
        assertEquals(TechSupportInfo.SmartAgentState.UNIDENTIFIED, agent.getTechSupportInfo().getTestInfo().getCurrentState());
    }

    // job 6
    @Test
    void renewalsAreRefusedBeforeSendingAndTheRenewJobsReachThem() throws Exception {
        agent.enable();
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered, refused(agent::renewIdCert));
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered, refused(agent::renewAuth));
        // The last authorization time stays at 0 ms because the refused renewAuth never recorded
        // one.
        assertEquals(0, agent.getTechSupportInfo().getTestInfo().getAuthorizationLast().getTime());

        // the test hooks schedule RegRenewJob and AuthRenewJob, which call the same renewals
        agent.clearEventLog();
        agent.triggerTestExpire(IAgentTest.TestExpireType.TestExpireIdCert, 600);
        agent.triggerTestExpire(IAgentTest.TestExpireType.TestExpireIdCertRenew, 1);
        agent.triggerTestExpire(IAgentTest.TestExpireType.TestExpireAuthRenew, 1);
        // Only the START events are awaited. Both jobs reach the same refused renewals, so the
        // state afterwards is still unidentified.
        waitFor(() -> eventLog().contains("REGISTER_RENEW_START") && eventLog().contains("AUTH_RENEW_START"));
        assertEquals(TechSupportInfo.SmartAgentState.UNIDENTIFIED, agent.getTechSupportInfo().getTestInfo().getCurrentState());
    }

    // job 8
    @Test
    void reservationRequestInstallCancelReturnAndDisable() throws Exception {
        // The software ID is set on the platform plugin so the request codes built below carry it
        // in their software id tag field.
        factory.getPdImpl().setSoftwareID("regid.2024-01.com.example_PRODUCT-1");
        agent.enable();
        TestInfo info = agent.getTechSupportInfo().getTestInfo();
        // Even on an enabled agent, reservation requests are refused until enableReservation is
        // called.
        assertEquals(SmartAgentStatusCode.PLRNotEnabled, refused(() -> agent.requestReservation(PLRType.UNIVERSAL)));
        agent.enableReservation();

        // version+sequence - UDI - software id tag - last two hex digits of the MD5 of the parts
        String universal = agent.requestReservation(PLRType.UNIVERSAL);
        // Parsing a code H-U-S-C: body is H-U-S, head is H (up to the first dash), udi is U
        // (between the first and the last dash of body, so a UDI that contains dashes such as
        // PID-1 stays whole) and swId is S.
        String body = universal.substring(0, universal.lastIndexOf('-'));
        String head = body.substring(0, body.indexOf('-'));
        String udi = body.substring(head.length() + 1, body.lastIndexOf('-'));
        String swId = body.substring(body.lastIndexOf('-') + 1);
        assertTrue(udi.contains("PID-1") && udi.contains("SN-1"), udi);
        // The check value is recomputed from the three parsed parts joined without separators.
        // md5Hex gives 32 hex digits, upper-cased here to match the code, and substring(30) keeps
        // the last two.
        String md5 = DigestUtils.md5Hex(head + udi + swId).toUpperCase();
        assertEquals(md5.substring(30), universal.substring(universal.lastIndexOf('-') + 1));
        // A successful request leaves the reservation in progress, stores the same code for
        // display and notifies listeners.
        assertEquals(PLRStatus.IN_PROGRESS, info.getPlrStatus());
        assertEquals(universal, info.getPlrRequestCode());
        assertTrue(notifications.stream().anyMatch(n -> n.getNotificationType() == NotificationType.NotifyReservationInProgress));
        String status = agent.dumpShowCommandOutput(ShowCommandType.ShowLicenseReservation);
        assertTrue(status.contains(universal), status);

        // Cancelling sets the status back to NONE, so a second cancel finds no reservation
        // process.
        agent.cancelReservation();
        assertEquals(PLRStatus.NONE, info.getPlrStatus());
        assertEquals(SmartAgentStatusCode.PLRNoReservationProcess, refused(agent::cancelReservation));

        // a specific request code has the same fields; the sequence moves on
        String specific = agent.requestReservation(PLRType.SPECIFIC);
        assertTrue(specific.contains("-" + udi + "-" + swId + "-"), specific);
        // Only the leading field is compared, and it must differ from the universal code's.
        assertNotEquals(head, specific.substring(0, specific.indexOf('-')));

        // neither a universal nor a specific code that fails its check is installed
        assertEquals(SmartAgentStatusCode.PLRInvalidAuthCode, refused(() -> agent.installReservation("ABCDEFGHIJKLMNOP")));
        assertEquals(SmartAgentStatusCode.PLRInvalidAuthCode, refused(() -> agent.installReservation("<specificPLR/>")));
        // The failed installs leave the pending request in progress and the agent unidentified,
        // and the event log records the failure.
        assertEquals(PLRStatus.IN_PROGRESS, info.getPlrStatus());
        assertEquals(TechSupportInfo.SmartAgentState.UNIDENTIFIED, info.getCurrentState());
        assertTrue(eventLog().contains("RESERVE_INSTALL_FAIL"), eventLog());

        // The no-argument return needs an installed authorization code, so it is refused. The
        // overload that takes a code rejects the invalid code, and no return code is stored.
        assertEquals(SmartAgentStatusCode.PLRNoAuthCodeInstalled, refused(agent::returnReservation));
        assertEquals(SmartAgentStatusCode.PLRInvalidAuthCode, refused(() -> agent.returnReservation("ABCDEFGHIJKLMNOP")));
        assertEquals(null, info.getPlrReturnCode());

        // After disabling, the pending request is dropped. The same invalid code now gets
        // PLRNotEnabled instead of PLRInvalidAuthCode, so the enable check runs before the code is
        // examined.
        agent.setSLREnforcementMode(ISmartAgentPLR.SLREnforcementMode.HARD);
        agent.disableReservation();
        assertEquals(PLRStatus.NONE, info.getPlrStatus());
        assertEquals(SmartAgentStatusCode.PLRNotEnabled, refused(() -> agent.installReservation("ABCDEFGHIJKLMNOP")));
    }

    // job 9
    @Test
    void utilityEnableDisableAndItsReportRules() throws Exception {
        agent.enable();
        TestInfo info = agent.getTechSupportInfo().getTestInfo();
        // The window starts 60000 ms back, so start precedes now. Passing the two dates swapped
        // below gives an end that comes before the start.
        Date start = new Date(System.currentTimeMillis() - 60000);
        assertEquals(SmartAgentStatusCode.UtilityReportingNotEnabled,
                refused(() -> agent.reportUtilityLicensingUsage(TAG, 3, "sub-1", start, new Date(), null, null)));

        agent.enableUtility();
        assertTrue(info.isUtilityEnabled());
        // Without an argument, enableUtility chooses Automatic mode, and in that mode a report
        // made by the caller is not allowed.
        assertEquals(TechSupportInfo.UtilityReportingMode.Automatic, info.getUtilityReportingMode());
        assertEquals(SmartAgentStatusCode.UtilityReportingNotAllowed,
                refused(() -> agent.reportUtilityLicensingUsage(TAG, 3, "sub-1", start, new Date(), null, null)));
        agent.disableUtility();
        assertFalse(info.isUtilityEnabled());

        agent.enableUtility(TechSupportInfo.UtilityReportingMode.Voluntary);
        assertEquals(TechSupportInfo.UtilityReportingMode.Voluntary, info.getUtilityReportingMode());
        // In Voluntary mode the report reaches its argument checks. Swapped dates give
        // ErrorReportingTime while valid ones give ErrorNotRegistered, so the time order is
        // checked before registration.
        assertEquals(SmartAgentStatusCode.ErrorReportingTime,
                refused(() -> agent.reportUtilityLicensingUsage(TAG, 3, "sub-1", new Date(), start, null, null)));
        // a report is built from the registration's certificates: refused, not a crash, while unregistered
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered,
                refused(() -> agent.reportUtilityLicensingUsage(TAG, 3, "sub-1", start, new Date(), null, null)));
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered, refused(() -> agent.pollRumStatus(1L)));
        assertEquals(SmartAgentStatusCode.ErrorNotRegistered, refused(() -> agent.sendBulkRumReport(false)));
        // nor under a reservation, which has no registration certificates either
        info.setPlrStatus(PLRStatus.UNIVERSAL);
        assertEquals(SmartAgentStatusCode.PLRAlreadyInstalled, refused(() -> agent.pollRumStatus(1L)));
        // The log was never cleared in this method, so both the enable and the disable entries are
        // still there.
        assertTrue(eventLog().contains("UTILITY_ENABLED") && eventLog().contains("UTILITY_DISABLED"), eventLog());
    }
}
