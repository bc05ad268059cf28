package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.RefusingBackEnd;
import com.cisco.nesla.plugin.DefaultCommunication;
import com.cisco.nesla.plugin.DefaultCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;
import org.apache.commons.io.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * A caller's set-up: SmartAgentFactory with the default plugins on a fresh directory, talking
 * HTTP to the refusing back-end stand-in.
 */
abstract class AgentTestBase {

    static final String TAG = "regid.2024-01.com.example.TestTag";

    static int port;

    Path dir;
    /** The event log folder; null keeps the trusted store path. */
    String eventLogPath;
    final List<GlobalNotification> notifications = new CopyOnWriteArrayList<>();
    SmartAgentFactory factory;
    IStandAloneAgent agent;

    @BeforeAll
    static void startBackEnd() throws Exception {
        port = RefusingBackEnd.start(0);
    }

    @AfterAll
    static void stopBackEnd() {
        RefusingBackEnd.stop();
    }

    @BeforeEach
    void createAgent() throws Exception {
        dir = Files.createTempDirectory("agent");
        startAgent();
    }

    /** A new factory with new plugins on the directory, as a device restart makes it. */
    void startAgent() {
        DefaultPlatformDependent pd = new DefaultPlatformDependent();
        pd.setTrustedStorePath(dir.toString());
        pd.setEventLogPath(eventLogPath);
        pd.setUDI(new UDI("PID-1", "SN-1", "V01", null, null, null, null));
        DefaultCommunication comm = new DefaultCommunication();
        comm.setTransportMode(TechSupportInfo.TransportMode.TransportHTTP);
        comm.setURL("http://127.0.0.1:" + port + "/");
        factory = new SmartAgentFactory(comm, new DefaultPlatformIndependent(), pd, new DefaultCrypto(), notifications::add);
        agent = factory.getStandAloneAgent();
    }

    @AfterEach
    void disableAgent() throws SmartAgentException {
        // stops the agent's scheduled jobs in the shared scheduler
        if (agent.isEnabled()) {
            agent.disable();
        }
        // quietly: the agent's dispatcher may still be saving its state there
        FileUtils.deleteQuietly(dir.toFile());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
