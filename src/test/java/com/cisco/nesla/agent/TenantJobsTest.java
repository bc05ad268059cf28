/*
 * Runs the multi-tenant job against a file store and a SQL store through the same runJob. It
 * creates two tenants, requests an entitlement for each and registers each against a back end that
 * refuses, then rebuilds one tenant through a second manager and deletes it. The back end starts
 * once for the class, and every tenant's URL points at it. Each method gets its own temporary
 * directory, used both as the file store and as the trusted-store path. Created tenant ids are
 * collected so deleteTenants can remove them from the store before the directory goes.
 */
package com.cisco.nesla.agent;

import static com.cisco.nesla.agent.AgentTestBase.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.RefusingBackEnd;
import com.cisco.nesla.agent.SmartAgentNotification.NotificationType;
import com.cisco.nesla.agent.impl.datastore.TenantContextDTO;
import com.cisco.nesla.plugin.DefaultMTCommunication;
import com.cisco.nesla.plugin.DefaultMTCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;
import com.cisco.nesla.plugin.FileDataStore;
import com.cisco.nesla.plugin.IDataStore;
import com.cisco.nesla.plugin.SQLDataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 14 as a caller runs it: tenants of a TenantManager kept in a FileDataStore on a fresh
 * directory or in a SQLDataStore on the machine's PostgreSQL (database test, schema loaded by .ci/run).
 */
class TenantJobsTest {

    static final String TAG = "regid.2024-01.com.example.TestTag";

    /**
     * This is set once when the back end starts and read whenever a tenant's URL is built.
     */
    static int port;

    Path dir;
    final List<GlobalNotification> notifications = new CopyOnWriteArrayList<>();
    final List<EntitlementNotification> entitlementNotifications = new CopyOnWriteArrayList<>();
    /**
     * Holds ids still held in a store. runJob removes an id it deleted itself, so cleanup does not
     * delete it twice.
     */
    final List<String> created = new ArrayList<>();
    TenantManager manager;

    @BeforeAll
    static void startBackEnd() throws Exception {
        // The port the back end reports is kept for the tenants' URLs.
        port = RefusingBackEnd.start(0);
    }

    @AfterAll
    static void stopBackEnd() {
        RefusingBackEnd.stop();
    }

    @BeforeEach
    void createDir() throws Exception {
        dir = Files.createTempDirectory("tenants");
    }

    @AfterEach
    void deleteTenants() throws Exception {
        // Tenants are deleted through the store before the directory is removed, because the SQL
        // store lives outside the temporary directory.
        for (String id : created) {
            manager.deleteTenantByContextId(id);
        }
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    void tenantsInAFileDataStore() throws Exception {
        runJob(new FileDataStore(dir.toString()));
    }

    @Test
    void tenantsInASQLDataStore() throws Exception {
        runJob(new SQLDataStore("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/test", "postgres", ""));
    }

    @Test
    void anIdTheStoreDoesNotHoldIsRefused() {
        manager = newManager(new FileDataStore(dir.toString()));
        // An unknown id is refused with ErrorNullPointer instead of being answered with null.
        SmartAgentException e = assertThrows(SmartAgentException.class, () -> manager.getTenantByContextId("12345"));
        assertEquals(SmartAgentStatusCode.ErrorNullPointer, e.getStatusCode());
    }

    private TenantManager newManager(IDataStore store) {
        // The manager's platform plugin only carries the trusted-store path, and each tenant gets
        // its own plugin with its UDI.
        DefaultPlatformDependent pd = new DefaultPlatformDependent();
        pd.setTrustedStorePath(dir.toString());
        return new TenantManager(store, new DefaultPlatformIndependent(), pd, notifications::add, entitlementNotifications::add);
    }

    private ITenant newTenant(String sn) throws Exception {
        DefaultPlatformDependent pd = new DefaultPlatformDependent();
        // Only the serial number differs between the two tenants, and later assertions tell them
        // apart by it.
        pd.setUDI(new UDI("PID-1", sn, "V01", null, null, null, null));
        DefaultMTCommunication comm = new DefaultMTCommunication();
        comm.setTransportMode(TechSupportInfo.TransportMode.TransportHTTP);
        comm.setURL("http://127.0.0.1:" + port + "/");
        ITenant tenant = manager.createTenant(comm, pd, new DefaultMTCrypto());
        // The id is recorded at once, so cleanup removes the tenant even if a later assertion
        // fails.
        created.add(tenant.getTenantContextId());
        return tenant;
    }

    private void runJob(IDataStore store) throws Exception {
        manager = newManager(store);
        for (ITenant tenant : List.of(newTenant("SN-1"), newTenant("SN-2"))) {
            String id = tenant.getTenantContextId();
            // A new tenant is already enabled, so it can request an entitlement without calling
            // enable.
            assertTrue(tenant.isEnabled());
            tenant.requestEntitlement(TAG, "1.0", 1, null);
            assertTrue(tenant.isEvaluationMode());
            // the manager's listener stands in for the null one
            assertTrue(entitlementNotifications.stream().anyMatch(n -> n.getNotificationType() == NotificationType.NotifyEnforcementMode
                    && id.equals(n.tenantContextId)));
            tenant.register("a-token", false);
            // The wait also matches tenantContextId, so the first tenant's refusal cannot satisfy
            // the second tenant's wait.
            waitFor(() -> notifications.stream().anyMatch(n -> n.getNotificationType() == NotificationType.NotifyRegisterFailed
                    && id.equals(n.tenantContextId) && n.getFailMessage().contains("refused")));
            String status = tenant.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseStatus);
            assertTrue(status.contains("UNREGISTERED - Registration failed") && status.contains("EVALUATION MODE"), status);
        }

        // a new manager on the same store rebuilds the tenant, its plugins and its entitlement
        String id = created.get(0);
        TenantManager again = newManager(store);
        ITenant reloaded = again.getTenantByContextId(id);
        assertEquals("SN-1", reloaded.getUDI().getSN());
        // The reloaded tenant is still unidentified because its registration was refused. Its one
        // entitlement comes back with the tag, a count of 1 and Eval mode.
        assertEquals(TechSupportInfo.SmartAgentState.UNIDENTIFIED, reloaded.getTechSupportInfo().getTestInfo().getCurrentState());
        Entitlement ent = reloaded.getEntitlementList().get(0);
        assertEquals(TAG, ent.getEntitlementTag());
        assertEquals(1, ent.getRequestedCount());
        assertEquals(Entitlement.EntitlementEnforceMode.Eval, ent.getEnforceMode());
        String status = reloaded.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseStatus);
        assertTrue(status.contains("EVALUATION MODE") && status.contains("http://127.0.0.1:" + port + "/"), status);
        // with a data store the manager keeps no tenant in memory
        assertTrue(again.getTenantMap().isEmpty());

        // Deleting through the second manager acts on the store, and the other tenant can still be
        // loaded afterwards.
        again.deleteTenantByContextId(id);
        // The id is removed from created so deleteTenants does not delete it again.
        created.remove(id);
        // the file store holds no file for it any more; the SQL store answers an empty context
        TenantContextDTO gone = store.loadTenantContext(id);
        assertTrue(gone == null || gone.getUdi() == null);
        assertEquals("SN-2", again.getTenantByContextId(created.get(0)).getUDI().getSN());
    }
}
