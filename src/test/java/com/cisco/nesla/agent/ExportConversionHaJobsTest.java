/*
 * Each test calls a public API in the order a caller would and checks the status code of each
 * refusal through assertRefused. Feature mapping, the conversion flag, HA role and UDI are changed
 * on the platform-dependent plugin reached through the factory. The agent is enabled before the
 * calls that need it.
 */
package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.elo.common.model.lic.ConversionData;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.plugin.IPlatformDependent.HARole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Export authorization, third-party keys, device-led conversion and HA, as a caller runs them.
 * The back-end stand-in never registers the agent, so each job ends where the code stops an
 * unregistered agent.
 */
class ExportConversionHaJobsTest extends AgentTestBase {

    /**
     * Fails if the call returns normally or throws another type. Otherwise it compares the status
     * code carried by the SmartAgentException.
     */
    private static void assertRefused(SmartAgentStatusCode code, Executable call) {
        assertEquals(code, assertThrows(SmartAgentException.class, call).getStatusCode());
    }

    // job 10
    @Test
    void exportAuthorizationNeedsARestrictedFeatureAndARegisteredAgent() throws Exception {
        // Maps TAG to strong-crypto with exportRestricted true. Any other feature name has no
        // mapping here.
        factory.getPdImpl().setFeatureMapping("<entitlementMapList><entitlementMap><entitlementTag>" + TAG
                + "</entitlementTag><featureName>strong-crypto</featureName><exportRestricted>true</exportRestricted>"
                + "</entitlementMap></entitlementMapList>");
        // Before enable, even the restricted feature is refused as not enabled. The checks run in
        // this order: enabled, then export restricted, then registered.
        assertRefused(SmartAgentStatusCode.ErrorNotEnabled,
                () -> agent.requestExportAuthorization("strong-crypto", "local", null));
        agent.enable();
        assertRefused(SmartAgentStatusCode.NotExportRestrictedFeature,
                () -> agent.requestExportAuthorization("other-feature", "local", null));
        assertRefused(SmartAgentStatusCode.ErrorNotRegistered,
                () -> agent.requestExportAuthorization("strong-crypto", "local", null));
        // no retry job runs
        assertRefused(SmartAgentStatusCode.ErrorNoOperation, agent::cancelExportRetry);
    }

    // job 11
    @Test
    void thirdPartyKeysNeedARegisteredAgent() throws Exception {
        agent.enable();
        ThirdPartyKeysParam key = new ThirdPartyKeysParam("get", "id-1", "key-1", "name", "routing", "value", null);
        // The array holds the same parameter object twice, and the expected refusal is still
        // ErrorNotRegistered.
        assertRefused(SmartAgentStatusCode.ErrorNotRegistered,
                () -> agent.requestThirdPartyKeys(true, false, new ThirdPartyKeysParam[] {key, key}));
    }

    // job 12: the shared agent and the separate SmartAgentDLCImpl
    @Test
    void conversionCallbacksAutomaticModeStartAndStop() throws Exception {
        // Constants.MESSAGE_VERSION is a mutable static shared by every test in the JVM. The
        // finally block restores the value saved here whether or not the loop fails.
        String version = Constants.MESSAGE_VERSION;
        try {
            agent.enable();
            ISmartAgentConversionCallback callback = (udi, automatic) -> new ConversionData();
            for (ISmartAgentDLC dlc : new ISmartAgentDLC[] {factory.getSmartAgentDLC(), factory.getTestAgentDLC()}) {
                // The flag is reset at the start of each pass, so both DLC objects see the refused
                // case and then the allowed case.
                factory.getPdImpl().setConversionAllowed(false);
                assertRefused(SmartAgentStatusCode.ConversionNotAllowed, () -> dlc.addConversionCallback(callback));
                assertRefused(SmartAgentStatusCode.ConversionNotAllowed, () -> dlc.setAutomaticConversion(true));

                factory.getPdImpl().setConversionAllowed(true);
                dlc.addConversionCallback(callback);
                dlc.removeConversionCallback(callback);
                // Removing all callbacks when none is registered is refused with ErrorNotFound.
                // With one registered, it succeeds.
                assertRefused(SmartAgentStatusCode.ErrorNotFound, dlc::removeAllConversionCallbacks);
                dlc.addConversionCallback(callback);
                dlc.removeAllConversionCallbacks();

                dlc.setAutomaticConversion(true);
                TestInfo info = dlc.getTechSupportInfo().getTestInfo();
                assertTrue(info.isAutoConversionEnabled());
                assertRefused(SmartAgentStatusCode.ErrorNotRegistered, dlc::startConversion);
                // as a refused conversion leaves it
                info.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionFailed);
                // stopConversion takes a Failed conversion back to NotStarted.
                dlc.stopConversion();
                assertEquals(SmartAgentConversionStatus.SmartAgentConversionNotStarted, info.getConversionStatus());
            }
        } finally {
            Constants.MESSAGE_VERSION = version;
        }
    }

    // job 13
    @Test
    void haRoleSwitchUdiAndHostnameChangeAreLogged() throws Exception {
        ISmartAgentHA ha = factory.getSmartAgentHA();
        agent.enable();
        // Each call toggles the role: the first gives Active and the second gives StandBy.
        ha.switchHARole();
        assertEquals(HARole.Active, factory.getPdImpl().getHARole());
        ha.switchHARole();
        assertEquals(HARole.StandBy, factory.getPdImpl().getHARole());

        factory.getPdImpl().setUDI(new UDI("PID-1", "SN-2", "V01", null, null, null, null));
        ha.changeUDI();
        ha.changeHostname();
        // The hostname event is the last one triggered, so the test waits for it before reading
        // the log once for the UDI and role events.
        waitFor(() -> agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowEventLog).contains("SAEVT_HOSTNAME_CHANGE"));
        String log = agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowEventLog);
        // The UDI is logged as PID:…,SN:…,VID:…, with both the new and the old serial number.
        assertTrue(log.contains("newUdi=\"PID:PID-1,SN:SN-2,VID:V01\"") && log.contains("oldUdi=\"PID:PID-1,SN:SN-1,VID:V01\""), log);
        assertTrue(log.contains("SAEVT_HA_ROLE haRole=\"StandBy\""), log);
    }
}
