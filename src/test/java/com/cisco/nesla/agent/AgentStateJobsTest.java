/*
 * Drives the agent's operations on its own state against a back end that refuses every request.
 * The operations covered are settings and listeners, the event log, factory reset, persistence
 * across a new factory on the same directory, and test hooks. restart shuts the agent down and
 * builds a new factory on the same directory. waitFor polls for results that arrive on the agent's
 * own threads.
 */
package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.IAgentTest.TestExpireType;
import com.cisco.nesla.agent.SmartAgentNotification.NotificationType;
import com.cisco.nesla.agent.TechSupportInfo.ShowCommandType;
import com.cisco.nesla.agent.impl.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Jobs 17 to 21 (custom id: job 20): the agent's own settings, event log, reset, restart and test hooks.
 */
class AgentStateJobsTest extends AgentTestBase {

    // job 17
    @Test
    void settingsShowInTheAgentsOutputAndListenersAreCalled() throws Exception {
        agent.enable();
        // the customer block of the status belongs to utility reporting
        agent.enableUtility();
        Location location = new Location();
        location.setCompanyName("Example Corp");
        agent.setLocation(location);
        assertTrue(agent.dumpShowCommandOutput(ShowCommandType.ShowLicenseStatus).contains("Name: Example Corp"));

        // The hostname is set on the plugin after the agent was built, so the show command reads
        // it at call time.
        factory.getPiImpl().setHostname("device-1");
        assertTrue(agent.dumpShowCommandOutput(ShowCommandType.ShowProductInstanceName).contains("device-1"));
        DataPrivacy privacy = new DataPrivacy();
        privacy.setHostnamePrivacyLicense(true);
        agent.setPrivacy(privacy);
        String hidden = agent.dumpShowCommandOutput(ShowCommandType.ShowProductInstanceName);
        assertFalse(hidden.contains("device-1"), hidden);
        // The serial number from the UDI set up in the base class still appears while the hostname
        // is hidden.
        assertTrue(hidden.contains("SN-1"), hidden);
        String st = agent.dumpShowCommandOutput(ShowCommandType.ShowLicenseStatus);
        assertTrue(st.contains("Licensing hostname privacy: Enabled"), st);

        List<EntitlementNotification> first = new CopyOnWriteArrayList<>();
        List<EntitlementNotification> second = new CopyOnWriteArrayList<>();
        agent.requestEntitlement(TAG, "1.0", 1, first::add);
        agent.setEntitlementListener(TAG, second::add);
        agent.requestEntitlement(TAG, "1.0", 2, null);
        // Both counts are read without waiting, so notifications are delivered inside
        // requestEntitlement. The second request, with a null callback, reaches only the listener
        // set afterwards, and first stays at 1.
        assertEquals(1, first.size());
        assertEquals(1, second.size());

        List<GlobalNotification> added = new CopyOnWriteArrayList<>();
        agent.addNotificationListener(added::add);
        agent.register("a-token", false);
        // The failed registration reaches a listener added after the factory was built, but only
        // asynchronously, hence the wait.
        waitFor(() -> added.stream().anyMatch(n -> n.getNotificationType() == NotificationType.NotifyRegisterFailed));
    }

    // job 18
    @Test
    void eventLogShowsTheAgentsEventsUntilCleared() throws Exception {
        agent.enable();
        waitFor(() -> agent.dumpShowCommandOutput(ShowCommandType.ShowEventLog).contains("SAEVT_ENABLED"));
        agent.clearEventLog();
        // Read without waiting: clearing takes effect before clearEventLog returns.
        String log = agent.dumpShowCommandOutput(ShowCommandType.ShowEventLog);
        assertFalse(log.contains("SAEVT_ENABLED"), log);
        agent.disable();
        waitFor(() -> agent.dumpShowCommandOutput(ShowCommandType.ShowEventLog).contains("SAEVT_DISABLED"));
    }

    // job 18
    @Test
    void eventLogFolderMadeAfterTheStartGetsTheEvents() throws Exception {
        Path events = dir.resolve("events");
        // startAgent reads eventLogPath, so it must be set before the restart. The folder does not
        // exist until after the new agent starts.
        eventLogPath = events.toString();
        restart();
        Files.createDirectory(events);
        agent.enable();
        waitFor(() -> events.toFile().list().length > 0
                && agent.dumpShowCommandOutput(ShowCommandType.ShowEventLog).contains("SAEVT_ENABLED"));
    }

    // job 19
    @Test
    void factoryResetReturnsTheAgentToItsFirstState() throws Exception {
        agent.enable();
        agent.requestEntitlement(TAG, "1.0", 1, null);
        agent.enableReservation();
        agent.triggerTestExpire(TestExpireType.TestExpireEvalPeriod, 60);

        agent.factoryReset();
        assertFalse(agent.isEnabled());
        assertTrue(agent.getEntitlementList().isEmpty());
        assertFalse(agent.getTechSupportInfo().getTestInfo().isPlrEnabled());
        // the evaluation period is a trial: a reset does not give it back (the clock ran while
        // the key store was written)
        long left = agent.getTestExpire(TestExpireType.TestExpireEvalPeriod);
        // A tolerance of 5 seconds accepts 55 to 65.
        assertEquals(60, left, 5);

        restart();
        assertFalse(agent.isEnabled());
        // Exact equality after the restart shows the time left is stored, not recomputed from the
        // clock.
        assertEquals(left, agent.getTestExpire(TestExpireType.TestExpireEvalPeriod));
    }

    // job 20
    @Test
    void stateSurvivesANewFactoryOnTheSameDirectory() throws Exception {
        agent.enable();
        agent.setCustomId("customer-7");
        agent.triggerTestExpire(TestExpireType.TestExpireEvalPeriod, 1234);

        // the evaluation time left read back is the key store's, whatever state.yml says
        Path state = dir.resolve("state.yml");
        // 1234 seconds appears in state.yml as 1234000 milliseconds. The value read back stays
        // 1234.
        Files.writeString(state, Files.readString(state).replace("1234000", "9999000"));

        restart();
        assertTrue(agent.isEnabled());
        assertEquals("customer-7", agent.getCustomId());
        assertEquals(1234, agent.getTestExpire(TestExpireType.TestExpireEvalPeriod));

        agent.clearCustomId();
        restart();
        assertNull(agent.getCustomId());

        // a refused registration is saved when the answer comes
        agent.register("a-token", false);
        waitFor(() -> {
            try {
                // A read that fails, for example while the file is being rewritten, counts as not
                // yet saved, so waitFor keeps polling.
                return Files.readString(state).contains("registration_failed: true");
            } catch (IOException e) {
                return false;
            }
        });
        restart();
        assertTrue(agent.getTechSupportInfo().getTestInfo().isRegistrationFailed());

        // the old agent's jobs end with it, so none of them saves its state over the new agent's
        agent.requestEntitlement(TAG, "1.0", 1, null);
        restart();
        // The scheduler is shared, so only the agent's group is checked. It must be empty after
        // shutdown, even though the entitlement request had scheduled jobs.
        assertTrue(factory.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(Constants.STANDALONE_AGENT_TCID)).isEmpty());
    }

    // job 21
    @Test
    void testHooksChangeWhatTheySay() throws Exception {
        agent.enable();
        TestInfo info = agent.getTechSupportInfo().getTestInfo();
        // the renewal job, due in 2 s, finds the authorization deadline 1 s away passed
        agent.triggerTestExpire(TestExpireType.TestExpireAuth, 1);
        agent.triggerTestExpire(TestExpireType.TestExpireAuthRenew, 2);
        // With a delta of 2, any value from 0 to 4 passes, which allows for time spent since the
        // trigger.
        assertEquals(2, agent.getTestExpire(TestExpireType.TestExpireAuthRenew), 2);
        waitFor(() -> info.getAuthorizationExpiredAt().getTime() != 0);

        // the poll, refused while unregistered, hands on to the poll retry job
        agent.testPollDLC(42, 1);
        assertEquals(SmartAgentConversionStatus.SmartAgentConversionPolling, info.getConversionStatus());
        waitFor(() -> hasJob("DLC_POLL_RETRY"));
        agent.testClearConversion();
        assertEquals(SmartAgentConversionStatus.SmartAgentConversionNotStarted, info.getConversionStatus());

        // System.out is swapped for a capture stream and put back in finally, so a failing wait
        // does not leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            agent.printNextResponse();
            agent.register("a-token", false);
            // The back end's refusal text must reach standard output once printNextResponse has
            // been called.
            waitFor(() -> printed.toString().contains("refused"));
        } finally {
            System.setOut(out);
        }
    }

    /**
     * A SchedulerException counts as absent, so a caller polling with waitFor simply tries again.
     */
    private boolean hasJob(String name) {
        try {
            return factory.getScheduler().checkExists(new JobKey(name, Constants.STANDALONE_AGENT_TCID));
        } catch (SchedulerException e) {
            return false;
        }
    }

    /**
     * The old agent is shut down before the new factory opens the same directory.
     */
    private void restart() throws Exception {
        agent.shutdown();
        startAgent();
    }
}
