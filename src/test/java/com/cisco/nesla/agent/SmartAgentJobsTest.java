/*
 * Runs the basic single-agent jobs: the factory's facades, enable and disable, evaluation and its
 * expiry, entitlement request and release, a registration the back end refuses, show-command
 * output and identity queries, plus two refusals made before anything is sent. Each method uses
 * the agent, factory, notification list, port and TAG it inherits. Outcomes that arrive later are
 * checked only after waitFor has seen them.
 */
package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.nesla.agent.SmartAgentNotification.NotificationType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The single-device jobs as a caller runs them, through the fixture of AgentTestBase.
 */
class SmartAgentJobsTest extends AgentTestBase {

    // job 1
    @Test
    void factoryHandsOutOneAgentBehindEveryFacade() {
        // All four facade getters return the identical object, so a change made through one
        // interface shows through the others. The DLC test agent is only checked to exist.
        assertSame(agent, factory.getSmartAgent());
        assertSame(agent, factory.getSmartAgentHA());
        assertSame(agent, factory.getSmartAgentPLR());
        assertSame(agent, factory.getTestAgent());
        assertNotNull(factory.getTestAgentDLC());
        // Building the factory does not enable the agent.
        assertFalse(factory.isAgentEnabled());
    }

    // job 2
    @Test
    void enableDisableAndShutDown() throws Exception {
        agent.enable();
        assertTrue(agent.isEnabled());
        assertTrue(factory.isAgentEnabled());
        agent.disable();
        assertFalse(agent.isEnabled());

        agent.enable();
        agent.getTechSupportInfo().getTestInfo().setSmartAccountName("an account");
        // disable(true) also clears the account name set just before. Plain disable is only
        // checked for the enabled flag.
        agent.disable(true);
        assertFalse(agent.isEnabled());
        assertEquals(null, agent.getTechSupportInfo().getTestInfo().getSmartAccountName());
        agent.shutdown();
    }

    // job 3
    @Test
    void evaluationRunsUntilItsExpiryAndTheExpiryStays() throws Exception {
        // The list is thread-safe because the expiry notification arrives from the job while the
        // method reads the list.
        List<EntitlementNotification> seen = new CopyOnWriteArrayList<>();
        agent.enable();
        // Evaluation mode starts with the first entitlement request, not with enable.
        assertFalse(agent.isEvaluationMode());
        agent.requestEntitlement(TAG, "1.0", 1, seen::add);
        assertTrue(agent.isEvaluationMode());

        // Once the evaluation-period hook is set, the entitlement turns to EvalExpired, the last
        // notification passed to the callback carries that mode, and the hook reads back as 0.
        agent.triggerTestExpire(IAgentTest.TestExpireType.TestExpireEvalPeriod, 1);
        Entitlement ent = agent.getEntitlementList().get(0);
        waitFor(() -> ent.getEnforceMode() == Entitlement.EntitlementEnforceMode.EvalExpired);
        assertEquals(Entitlement.EntitlementEnforceMode.EvalExpired, seen.get(seen.size() - 1).getEntitlement().getEnforceMode());
        assertEquals(0, agent.getTestExpire(IAgentTest.TestExpireType.TestExpireEvalPeriod));

        // A later request for the same tag does not restart evaluation, and the same entitlement
        // object keeps EvalExpired.
        agent.requestEntitlement(TAG, "1.0", 2, null);
        assertEquals(Entitlement.EntitlementEnforceMode.EvalExpired, ent.getEnforceMode());
    }

    // job 7
    @Test
    void entitlementInEvaluationIsGrantedWithItsNotificationAndReleased() throws Exception {
        List<EntitlementNotification> seen = new CopyOnWriteArrayList<>();
        agent.enable();
        agent.requestEntitlement(TAG, "1.0", 2, seen::add);

        // The callback has already been called once, with Eval enforcement, when
        // requestEntitlement returns.
        assertEquals(1, seen.size());
        assertEquals(Entitlement.EntitlementEnforceMode.Eval, seen.get(0).getEntitlement().getEnforceMode());
        Entitlement ent = agent.getEntitlementList().get(0);
        assertEquals(2, ent.getRequestedCount());

        // Release keeps the entitlement in the list with its requested count at 0, and the agent
        // is then no longer in evaluation mode.
        agent.releaseEntitlement(ent);
        assertEquals(0, agent.getEntitlementList().get(0).getRequestedCount());
        assertFalse(agent.isEvaluationMode());

        // without a feature mapping no tag is export restricted
        SmartAgentException e = assertThrows(SmartAgentException.class,
                () -> agent.requestExportRestrictedEntitlement(TAG, "1.0", null));
        assertEquals(SmartAgentStatusCode.NotExportRestrictedEntTag, e.getStatusCode());
    }

    // job 4
    @Test
    void registrationReachesTheBackEndAndIsRefused() throws Exception {
        agent.enable();
        // register returns without throwing. The refusal comes back later as a
        // NotifyRegisterFailed notification, so the method waits for it.
        agent.register("a-token", false);

        waitFor(() -> notifications.stream().anyMatch(n -> n.getNotificationType() == NotificationType.NotifyRegisterFailed));
        GlobalNotification refusal = notifications.stream()
                .filter(n -> n.getNotificationType() == NotificationType.NotifyRegisterFailed).findFirst().get();
        // The fail message carries the back end's refusal text. The agent records a failed
        // registration, stays unidentified and names the failure in its license status.
        assertTrue(refusal.getFailMessage().contains("refused"), refusal.getFailMessage());
        TestInfo info = agent.getTechSupportInfo().getTestInfo();
        assertTrue(info.isRegistrationFailed());
        assertEquals(TechSupportInfo.SmartAgentState.UNIDENTIFIED, info.getCurrentState());
        String status = agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseStatus);
        assertTrue(status.contains("UNREGISTERED - Registration failed"), status);
    }

    // job 15
    @Test
    void showCommandsPrintTheAgentsState() throws Exception {
        agent.enable();
        agent.requestEntitlement(TAG, "1.0", 1, null);
        // Every show command type must produce output, so an added enum value that yields null
        // fails here.
        for (TechSupportInfo.ShowCommandType type : TechSupportInfo.ShowCommandType.values()) {
            assertNotNull(agent.dumpShowCommandOutput(type), type.name());
        }
        String status = agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseStatus);
        assertTrue(status.contains("EVALUATION MODE"), status);
        // The status shows the transport URL built from the inherited port.
        assertTrue(status.contains("http://127.0.0.1:" + port + "/"), status);
        String summary = agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseSummary);
        // The summary lists the tag with its count of 1 and Eval mode, in the spacing the agent
        // prints.
        assertTrue(summary.contains(TAG + " 1            Eval"), summary);
    }

    // job 16
    @Test
    void statusAndIdentityQueries() {
        // These queries need no enable.
        assertEquals("SN-1", agent.getUDI().getSN());
        // the short form names the device in its CSR
        assertEquals("PID-1:V01:SN-1", agent.getUDI().convertToShortString());
        assertNotNull(agent.getTechSupportInfo().getTestInfo());
        assertEquals(SmartAgentFactory.getAgentVersion(), agent.getVersion());
        assertEquals(Ability.OK_TRY_AGAIN, agent.getCapabilities()[0]);
        // With no registration there is neither an ID certificate nor a signing certificate.
        assertEquals(null, agent.getIDCertificate());
        assertEquals(null, agent.getSigningCertificate());
    }

    @Test
    void emptyTokenIsRefusedBeforeAnythingIsSent() throws Exception {
        agent.enable();
        // An empty token is refused at once, and no registration attempt is recorded.
        SmartAgentException e = assertThrows(SmartAgentException.class, () -> agent.register("", false));
        assertEquals(SmartAgentStatusCode.ErrorNullCcoIdToken, e.getStatusCode());
        assertFalse(agent.getTechSupportInfo().getTestInfo().isRegistrationAttempt());
    }

    @Test
    void disabledAgentRefusesARequest() {
        // Without enable, a request is refused at the enable check.
        SmartAgentException e = assertThrows(SmartAgentException.class, () -> agent.requestEntitlement(TAG, "1.0", 1, null));
        assertEquals(SmartAgentStatusCode.ErrorNotEnabled, e.getStatusCode());
    }
}
