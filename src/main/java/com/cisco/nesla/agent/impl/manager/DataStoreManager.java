/*
 * Maps the agent's in-memory tenant objects (TenantContext, TestInfo, crypto, communication,
 * scheduled jobs and entitlements) to and from the DTOs kept by one IDataStore plugin. Save and
 * create methods run the private convertTo helpers, which turn enums and objects into
 * integer-coded DTO lists, and hand the result to the store. Load methods read DTOs and rebuild
 * objects with the matching convertFrom helpers, returning null when the store returns null. The
 * integer codes are fixed on both sides here, so each pair of mappings must change together. Apart
 * from the RUM methods, failures are rethrown as SmartAgentException with an insert, retrieve,
 * update or delete status.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo.SmartAgentState;
import com.cisco.nesla.agent.TechSupportInfo.TransportMode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.datastore.TenantCertDTO;
import com.cisco.nesla.agent.impl.datastore.TenantCommStatusDTO;
import com.cisco.nesla.agent.impl.datastore.TenantContext;
import com.cisco.nesla.agent.impl.datastore.TenantContextDTO;
import com.cisco.nesla.agent.impl.datastore.TenantEntitlementDTO;
import com.cisco.nesla.agent.impl.datastore.TenantPluginInfo;
import com.cisco.nesla.agent.impl.datastore.TenantSchedulerDTO;
import com.cisco.nesla.agent.impl.datastore.TenantTransportDTO;
import com.cisco.nesla.agent.impl.datastore.UDIDTO;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager.ScheduledJobType;
import com.cisco.nesla.agent.impl.utility.DualURL;
import com.cisco.nesla.agent.impl.utility.RumReportCache.RumReport;
import com.cisco.nesla.plugin.DefaultMTCommunication;
import com.cisco.nesla.plugin.DefaultMTCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.FileDataStore;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IDataStore;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStoreManager {

    private static final Logger log = LoggerFactory.getLogger(DataStoreManager.class.getName());

    /**
     * Storage plugin that every persistence call delegates to. It is set only by the constructor,
     * so one manager always talks to the same store, and it is the only per-instance state.
     */
    private IDataStore dataStore;

    /**
     * Keeps the plugin exactly as given, with no null check. With a null plugin, a wrapped method
     * fails inside its try and reports a SmartAgentException, while the RUM methods fail their
     * instanceof test and do nothing.
     */
    public DataStoreManager(IDataStore ds) {
        dataStore = ds;
    }

    /**
     * Returns the same plugin instance, so callers can reach store operations that this manager
     * does not wrap.
     */
    public IDataStore getDSPlugin() {
        return this.dataStore;
    }

    /**
     * persist tenant context
     */
    public void saveTenantContext(TenantContext tenantContext) throws SmartAgentException {
        // Full-context write: every part of the tenant is flattened into one TenantContextDTO and
        // written with a single saveTenantContext call. Any exception raised while the DTO is
        // built lands in the catch below and is rethrown as DBInsertFailed. That includes the
        // RuntimeException for an unmapped state and a NullPointerException from a missing plugin
        // or list. Because the store call comes last, a failed build never reaches the store.
        try {
            log.debug("Start persisting tenant context for tenant {}.", tenantContext.getTenantContextId());

            // All six parts are read up front from the context; a null test info or null plugin
            // fails at its first use below.
            TestInfo testInfo = tenantContext.getTestInfo();
            IPlatformDependent pd = tenantContext.getPdImpl();
            ICrypto crypto = tenantContext.getCryptoImpl();
            ICommunication comm = tenantContext.getCommImpl();
            List<ScheduledJobInfo> scheduledJobs = tenantContext.getScheduledJobInfo();
            List<Entitlement> entitlements = tenantContext.getEntitlementInfo();

            // Wraps the platform plugin's UDI in its DTO form. loadTenantContext and
            // loadTenantPluginInfo rebuild a UDI from this object's getters.
            UDIDTO udi = new UDIDTO(pd.getUDI());
            TenantContextDTO tc = null;

            // The same fourteen constructor arguments, in this order, are passed in
            // createTenantContext and in saveTestInfo (with a null UDI there), so a new field
            // usually has to be added in all three places.
            tc = new TenantContextDTO(tenantContext.getTenantContextId(), udi,
                    testInfo.isPlrEnabled(),
                    testInfo.isUtilityEnabled(),
                    testInfo.isInEvaluation(),
                    testInfo.getProductInstanceID(),
                    testInfo.getSmartAccountName(),
                    testInfo.getVirtualAccountName(),
                    testInfo.isAllowRestricted(),
                    testInfo.getAuthorizationInit(),
                    testInfo.getOocStartAt(),
                    testInfo.getAuthorizationExpiredAt(),
                    testInfo.getEvaluationExpiredAt(),
                    testInfo.getUtilityReportingMode()
            );

            // set current state
            if (testInfo.getCurrentState().equals(SmartAgentState.UNCONFIGURED)) {
                // State is stored as an int from 0 to 7 in the order listed here, from
                // UNCONFIGURED = 0 to NOT_AUTHORIZED = 7. loadTenantContext and loadTestInfo
                // decode the same numbers: AUTHORIZED is written as 4 and read back from 4. A null
                // state throws on equals, and a state outside these eight reaches the else branch;
                // either one aborts the save.
                tc.setCurrentState(0);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.TRANSIENT)) {
                tc.setCurrentState(1);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.UNIDENTIFIED)) {
                tc.setCurrentState(2);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.REGISTERED)) {
                tc.setCurrentState(3);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.AUTHORIZED)) {
                tc.setCurrentState(4);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.OUT_OF_COMPLIANCE)) {
                tc.setCurrentState(5);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.AUTHORIZED_EXPIRED)) {
                tc.setCurrentState(6);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.NOT_AUTHORIZED)) {
                tc.setCurrentState(7);
            } else {
                // Thrown inside the try, so the caller sees a SmartAgentException with
                // DBInsertFailed rather than this bare RuntimeException.
                throw new RuntimeException("No matching agent state");
            }

            // The remaining evaluation period is kept as text: a value of 86400 becomes the string
            // 86400. Both loaders turn it back into a number with Long.parseLong, so only integral
            // values round-trip.
            tc.setEvaluationPeriodRemaining(String.valueOf(testInfo.getEvaluationPeriodRemaining()));

            // 0 = production root cert, 1 = test root cert
            if (crypto.isProdRootCertUsed()) {
                // Read back as code 0 by loadTenantContext through useProdRootCert and by
                // loadTrustStore through setProdRootCertUsed.
                tc.setSaRootCert(0);
            } else {
                tc.setSaRootCert(1);
            }

            // Each helper returns a new list. Empty job or entitlement lists give empty DTO lists,
            // but a null one throws a NullPointerException in the for-each loop and ends as
            // DBInsertFailed.
            List<TenantCommStatusDTO> commStatusInfo = convertToCommStatusDTO(testInfo);
            List<TenantCertDTO> certInfo = convertToCertDTO(crypto);
            // The transport list can be empty when the communication plugin has neither a dual URL
            // nor a single URL.
            List<TenantTransportDTO> transportInfo = convertToTransportDTO(comm);
            List<TenantSchedulerDTO> schedulerInfo = convertToSchedulerDTO(scheduledJobs);
            List<TenantEntitlementDTO> entitlementInfo = convertToEntitlementDTO(entitlements);

            // The five child lists replace whatever the new DTO held; nothing is merged with a
            // previously stored record at this level.
            tc.setCommStatus(commStatusInfo);
            tc.setCertInfo(certInfo);
            tc.setTransportInfo(transportInfo);
            tc.setSchedulerInfo(schedulerInfo);
            tc.setEntitlementInfo(entitlementInfo);

            // Reached only after every part has converted, so a conversion failure means the store
            // is not called at all by this save.
            dataStore.saveTenantContext(tc);
            log.debug("Tenant context for tenant {} has been persisted successfully.", tenantContext.getTenantContextId());
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving tenant context info for tenant: " +
                    tenantContext.getTenantContextId());
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, e);
        }
    }//end method saveTenantContext

    /**
     * load tenant context
     * @return the tenant context
     */
    public TenantContext loadTenantContext(String tenantContextId) throws SmartAgentException {
        // Rebuilds a complete TenantContext from one TenantContextDTO. It creates new Default
        // platform, crypto and communication objects instead of reusing existing ones. It returns
        // null when the store has no record for the id. Any other failure is rethrown as
        // DBRetrieveFailed, for example an unknown state code, unparseable evaluation text, a bad
        // certificate or key, or a null entitlement date.
        try {
            log.debug("Start loading tenant context for tenant {}.", tenantContextId);

            TenantContextDTO tc = dataStore.loadTenantContext(tenantContextId);
            // A missing tenant is not an error here; callers must handle the null result.
            if (tc == null){
                return null;
            }
            TenantContext tenantContext = new TenantContext();
            // Only the UDI is restored on this platform object; nothing else about the platform is
            // read back.
            DefaultPlatformDependent pd = new DefaultPlatformDependent();

            // A new TestInfo starts from its own defaults; any field not set below, or not covered
            // by a comm status entry, keeps that default.
            TestInfo testInfo = new TestInfo();

            // set udi
            UDI udi = null;
            // A record without a UDI leaves the platform UDI null instead of failing the load.
            if(tc.getUdi() != null){
                udi = new UDI(
                        tc.getUdi().getPID(),
                        tc.getUdi().getSN(),
                        tc.getUdi().getVID(),
                        tc.getUdi().getSUVI(),
                        tc.getUdi().getUUID(),
                        tc.getUdi().getHostIdentifier(),
                        tc.getUdi().getMacAddress()
                );
            }
            pd.setUDI(udi);

            // set testInfo
            testInfo.setProductInstanceID(tc.getProductInstanceID());
            testInfo.setSmartAccountName(tc.getSmartAccountName());
            testInfo.setVirtualAccountName(tc.getVirtualAccountName());
            testInfo.setAllowRestricted(tc.isAllowRestricted());
            // Each date is copied into a new Date, so the TestInfo does not share mutable Date
            // objects with the DTO. A null date stays null.
            testInfo.setAuthorizationInit(tc.getAuthorizationInit() != null ? new Date(tc.getAuthorizationInit().getTime()) : null);
            testInfo.setAuthorizationExpiredAt(tc.getAuthorizationExpiredAt() != null ? new Date(tc.getAuthorizationExpiredAt().getTime()) : null);
            testInfo.setOocStartAt(tc.getOocStartAt() != null ? new Date(tc.getOocStartAt().getTime()) : null);
            testInfo.setInEvaluation(tc.isInEvaluation());
            testInfo.setEvaluationExpiredAt(tc.getEvaluationExpiredAt() != null ? new Date(tc.getEvaluationExpiredAt().getTime()) : null);
            testInfo.setPlrEnabled(tc.isPlrEnabled());
            testInfo.setUtilityEnabled(tc.isUtilityEnabled());
            testInfo.setUtilityReportingMode(tc.getUtilityReportingMode());

            // Decodes the 0 to 7 state code written by saveTenantContext and saveTestInfo; a
            // stored 5, for example, becomes OUT_OF_COMPLIANCE.
            if (tc.getCurrentState() == 0){
                testInfo.setCurrentState(SmartAgentState.UNCONFIGURED);
            } else if (tc.getCurrentState() == 1){
                testInfo.setCurrentState(SmartAgentState.TRANSIENT);
            } else if (tc.getCurrentState() == 2){
                testInfo.setCurrentState(SmartAgentState.UNIDENTIFIED);
            } else if (tc.getCurrentState() == 3){
                testInfo.setCurrentState(SmartAgentState.REGISTERED);
            } else if (tc.getCurrentState() == 4){
                testInfo.setCurrentState(SmartAgentState.AUTHORIZED);
            } else if (tc.getCurrentState() == 5){
                testInfo.setCurrentState(SmartAgentState.OUT_OF_COMPLIANCE);
            } else if (tc.getCurrentState() == 6){
                testInfo.setCurrentState(SmartAgentState.AUTHORIZED_EXPIRED);
            } else if (tc.getCurrentState() == 7){
                testInfo.setCurrentState(SmartAgentState.NOT_AUTHORIZED);
            } else {
                // An out-of-range code such as 8 or -1 aborts the whole load through the catch
                // below.
                throw new RuntimeException("Not a valid state");
            }

            // Long.parseLong throws NumberFormatException on null or non-numeric text, and that
            // also ends as DBRetrieveFailed. The text 0 loads as 0.
            testInfo.setEvaluationPeriodRemaining(Long.parseLong(tc.getEvaluationPeriodRemaining()));

            // Fills the registration, renewal and authorization fields directly on testInfo
            // instead of returning a value.
            convertFromCommStatusDTO(tc.getCommStatus(), testInfo);

            // convertFromCertDTO can throw a SmartAgentException of its own for a bad private key.
            // The catch below catches it and wraps it again as DBRetrieveFailed.
            DefaultMTCrypto crypto = convertFromCertDTO(tc.getCertInfo());
            DefaultMTCommunication comm = convertFromTransportDTO(tc.getTransportInfo());
            // Jobs and entitlements whose stored codes are unknown are dropped by the converters,
            // so these lists can be shorter than what the store holds.
            List<ScheduledJobInfo> scheduledJobList = convertFromSchedulerDTO(tc.getSchedulerInfo());
            List<Entitlement> entitlementList = convertFromEntitlementDTO(tc.getEntitlementInfo());

            // 0 selects the production root cert and 1 the test one, the reverse of the save side.
            // Any other stored value leaves the new crypto object's default unchanged.
            if (tc.getSaRootCert() == 0){
                crypto.useProdRootCert(true);
            } else if (tc.getSaRootCert() == 1){
                crypto.useProdRootCert(false);
            }

            // The id comes from the argument, not from the DTO, so the returned context always
            // carries the id that was asked for.
            tenantContext.setTenantContextId(tenantContextId);
            tenantContext.setPdImpl(pd);
            tenantContext.setTestInfo(testInfo);
            tenantContext.setCryptoImpl(crypto);
            tenantContext.setCommImpl(comm);
            tenantContext.setScheduledJobInfo(scheduledJobList);
            tenantContext.setEntitlementInfo(entitlementList);

            log.debug("Tenant context for tenant {} has been loaded successfully.", tenantContextId);
            return tenantContext;
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occured while loading tenant context info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
        }
    }//end method loadTenantContext

    /**
     * delete tenant context
     */
    public void deleteTenantContext(String tenantContextId) throws SmartAgentException {
        try {
            // Pure delegation: whatever the store does for an unknown id passes through unchanged,
            // and any exception is reported as DBDeleteFailed.
            dataStore.deleteTenantContext(tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while deleting tenant context info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
        }
    }//end method deleteTenantContext

    /**
     * Convert testInfo to commStatusDTO
     */
    private List<TenantCommStatusDTO> convertToCommStatusDTO(TestInfo testInfo){
        //convert commStatus; state 0 = failed, 1 = succeeded
        List<TenantCommStatusDTO> commStatusInfo = new ArrayList<TenantCommStatusDTO>();

        // Always yields exactly three entries: registration as type 1, renewal as type 3 and
        // authorization as type 4. convertFromCommStatusDTO matches entries by these type numbers,
        // not by their position in the list.
        TenantCommStatusDTO registration = new TenantCommStatusDTO();
        registration.setCommunicationType(1);
        if(testInfo.isRegistrationFailed()){
            registration.setCommunicationState(0);
            // A reason is recorded only on failure, so a success entry carries no last reason even
            // if the TestInfo still holds an older one.
            registration.setLastReason(testInfo.getRegistrationFailedReason());
        } else {
            registration.setCommunicationState(1);
        }
        // The registration entry stores its init time as the last attempt and has no next attempt,
        // unlike the renewal and authorization entries.
        registration.setLastAttempt(testInfo.getRegistrationInit());
        commStatusInfo.add(registration);

        TenantCommStatusDTO renew = new TenantCommStatusDTO();
        renew.setCommunicationType(3);
        if(testInfo.isRegistrationRenewFailed()){
            renew.setCommunicationState(0);
            renew.setLastReason(testInfo.getRegistrationRenewFailedReason());
        } else {
            renew.setCommunicationState(1);
        }
        renew.setLastAttempt(testInfo.getRegistrationLastRenew());
        // Renewal is the only entry whose next attempt comes from a separate next-renew time; the
        // dates are passed as the same objects the TestInfo holds.
        renew.setNextAttempt(testInfo.getRegistrationNextRenew());
        commStatusInfo.add(renew);

        TenantCommStatusDTO authorization = new TenantCommStatusDTO();
        authorization.setCommunicationType(4);
        if(testInfo.isAuthorizationFailed()){
            authorization.setCommunicationState(0);
            authorization.setLastReason(testInfo.getAuthorizationFailedReason());
        } else {
            authorization.setCommunicationState(1);
        }
        authorization.setLastAttempt(testInfo.getAuthorizationLast());
        // Authorization keeps both its last and next times. convertFromCommStatusDTO restores them
        // into authorizationLast and authorizationNext.
        authorization.setNextAttempt(testInfo.getAuthorizationNext());
        commStatusInfo.add(authorization);
        return commStatusInfo;
    }

    /**
     * Convert crypto to certDTO
     */
    private List<TenantCertDTO> convertToCertDTO(ICrypto crypto) {
        //convert certs
        List<TenantCertDTO> certInfo = new ArrayList<TenantCertDTO>();
        // Always yields four entries typed 1 to 4: ID cert, signing cert, sub-CA cert and private
        // key. An entry is added even when its value is null. convertFromCertDTO skips entries
        // with null data, so a null cert or key comes back as absent rather than as an error.
        TenantCertDTO IDCert = new TenantCertDTO(1, crypto.getStoredIDCert());
        certInfo.add(IDCert);
        TenantCertDTO SigningCert = new TenantCertDTO(2, crypto.getStoredSigningCert());
        certInfo.add(SigningCert);
        TenantCertDTO SubCACert = new TenantCertDTO(3, crypto.getStoredSubCACert());
        certInfo.add(SubCACert);
        // The private key is stored as Base64 text of its encoded bytes. The load side decodes
        // that text and reads the bytes as a PKCS#8 encoded RSA key, so the round trip needs a key
        // in that form. A null key is stored as null data.
        String key = (crypto.getPrivateKey() != null) ? new String(Base64.encode(crypto.getPrivateKey().getEncoded())) : null;
        TenantCertDTO privateKey = new TenantCertDTO(4, key);
        certInfo.add(privateKey);
        return certInfo;
    }

    /**
     * Convert comm to transportDTO
     */
    private List<TenantTransportDTO> convertToTransportDTO(ICommunication comm) {
        //convert transport; type 1 = authenticator, 2 = collector; mode 1 = call home, 2 = HTTP
        List<TenantTransportDTO> transportInfo = new ArrayList<TenantTransportDTO>();
        // At most one type-1 (authenticator) entry is produced. The dual URL's authenticator
        // address wins, and the single URL is used only when there is no dual authenticator
        // address. A dual URL with authenticator A and collector C gives [type 1 A, type 2 C]; no
        // dual URL with single URL U gives [type 1 U].
        if(comm.getDualURL() != null && comm.getDualURL().getAuthenticatorURL() != null) {
            TenantTransportDTO transport = new TenantTransportDTO();
            transport.setTransportType(1);
            transport.setUrl(comm.getDualURL().getAuthenticatorURL());
            // equals is called on the transport mode, so it must be non-null whenever an entry is
            // built. Any other mode leaves the entry's mode at the DTO default.
            if(comm.getTransportMode().equals(TransportMode.TransportCallHome)) {
                transport.setTransportMode(1);
            } else if (comm.getTransportMode().equals(TransportMode.TransportHTTP)) {
                transport.setTransportMode(2);
            }
            transportInfo.add(transport);
        } else if(comm.getURL() != null){
            TenantTransportDTO transport = new TenantTransportDTO();
            transport.setTransportType(1);
            transport.setUrl(comm.getURL());
            if(comm.getTransportMode().equals(TransportMode.TransportCallHome)) {
                transport.setTransportMode(1);
            } else if (comm.getTransportMode().equals(TransportMode.TransportHTTP)) {
                transport.setTransportMode(2);
            }
            transportInfo.add(transport);
        }

        // The collector entry comes only from the dual URL; the single URL never produces a type-2
        // entry. With no URL at all, the list is empty.
        if(comm.getDualURL() != null && comm.getDualURL().getCollectorURL() != null) {
            TenantTransportDTO transport = new TenantTransportDTO();
            transport.setTransportType(2);
            transport.setUrl(comm.getDualURL().getCollectorURL());
            if(comm.getTransportMode().equals(TransportMode.TransportCallHome)) {
                transport.setTransportMode(1);
            } else if (comm.getTransportMode().equals(TransportMode.TransportHTTP)) {
                transport.setTransportMode(2);
            }
            transportInfo.add(transport);
        }
        return transportInfo;
    }

    /**
     * Convert jobList to schedulerDTO
     */
    private List<TenantSchedulerDTO> convertToSchedulerDTO(List<ScheduledJobInfo> jobList) {
        //convert scheduler jobs
        List<TenantSchedulerDTO> scheduledJobInfo = new ArrayList<TenantSchedulerDTO>();
        // Jobs are matched by their name string to codes 2 for REG_RETRY, 3 for REG_RENEW, 6 for
        // AUTH_RENEW and 8 for EVALUATION. A job with any other name is dropped, so the result can
        // be shorter than the input or empty. deleteSchedulerInfo and convertFromSchedulerDTO use
        // the same codes.
        for(ScheduledJobInfo job : jobList) {
            // The DTO constructor takes next occurrence, last occurrence, attempts, canceled,
            // recurring, initial run, failed and error message, in that order. This differs from
            // the ScheduledJobInfo constructor order used on load.
            TenantSchedulerDTO jobInfo = new TenantSchedulerDTO(job.getNextOccurrenceDate(),
                    job.getLastOccurrenceDate(), job.getNumAttempts(), job.isCanceled(),
                    job.isRecurring(), job.getInitialRun(), job.isFailed(), job.getErrMsg());
            // equals is called on the job name, so every job must have a non-null name.
            if(job.getJobName().equals(ScheduledJobType.REG_RETRY.toString())) {
                jobInfo.setJob(2);
                scheduledJobInfo.add(jobInfo);
            } else if (job.getJobName().equals(ScheduledJobType.REG_RENEW.toString())) {
                jobInfo.setJob(3);
                scheduledJobInfo.add(jobInfo);
            } else if (job.getJobName().equals(ScheduledJobType.AUTH_RENEW.toString())) {
                jobInfo.setJob(6);
                scheduledJobInfo.add(jobInfo);
            } else if (job.getJobName().equals(ScheduledJobType.EVALUATION.toString())) {
                jobInfo.setJob(8);
                scheduledJobInfo.add(jobInfo);
            }
        }
        return scheduledJobInfo;
    }

    /**
     * Convert entitlements to entitlementDTO
     */
    private List<TenantEntitlementDTO> convertToEntitlementDTO(List<Entitlement> entitlementList) {
        //convert entitlements
        List<TenantEntitlementDTO> entitlements = new ArrayList<TenantEntitlementDTO>();
        // Sequence numbers start at 1 on every call, so the single-entitlement create and save
        // methods always send 1. The i++ runs before the mode is checked. If the second of three
        // entitlements matches no mode branch, the two DTOs kept carry 1 and 3.
        int i = 1;
        for (Entitlement entitlement : entitlementList) {
            // A null requested date is replaced with the current time. DTOs built here therefore
            // always carry the non-null date that convertFromEntitlementDTO dereferences.
            TenantEntitlementDTO entitlementInfo= new TenantEntitlementDTO(entitlement.getEntitlementTag(),
                    i++, entitlement.getEntitlementVersion(), entitlement.getRequestedCount(),
                    entitlement.getRequestedDate() == null ? new Date() : entitlement.getRequestedDate(),
                    entitlement.getDisplayName(),entitlement.getDescription());
            // Modes map to codes 1 to 12 in the order checked here, from Init = 1 to NotAuthorized
            // = 12, and convertFromEntitlementDTO decodes the same numbers. An entitlement whose
            // mode matches no branch is left out of the result. A null mode throws on equals.
            if(entitlement.getEnforceMode().equals(EntitlementEnforceMode.Init)) {
                entitlementInfo.setMode(1);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.Waiting)) {
                entitlementInfo.setMode(2);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.InCompliance)) {
                entitlementInfo.setMode(3);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.OutOfCompliance)) {
                entitlementInfo.setMode(4);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.Overage)) {
                entitlementInfo.setMode(5);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.Eval)) {
                entitlementInfo.setMode(6);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.EvalExpired)) {
                entitlementInfo.setMode(7);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.AuthorizedPeriodExpired)) {
                entitlementInfo.setMode(8);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.Disabled)) {
                entitlementInfo.setMode(9);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.ReservedInCompliance)) {
                entitlementInfo.setMode(10);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.InvalidTag)) {
                entitlementInfo.setMode(11);
                entitlements.add(entitlementInfo);
            } else if (entitlement.getEnforceMode().equals(EntitlementEnforceMode.NotAuthorized)) {
                entitlementInfo.setMode(12);
                entitlements.add(entitlementInfo);
            }
        }
        return entitlements;
    }

    /**
     * Convert commStatusList to testInfo
     */
    private void convertFromCommStatusDTO(List<TenantCommStatusDTO> commStatusList, TestInfo testInfo){
        // Null or empty input leaves testInfo untouched. Entries are matched by type: 1 for
        // registration, 3 for renewal and 4 for authorization. Other types are ignored, and if a
        // type appears twice, the later entry overwrites the earlier one.
        if(commStatusList != null && !commStatusList.isEmpty()){
            for (TenantCommStatusDTO commStatus : commStatusList) {
                if (commStatus.getCommunicationType() == 1){
                    // The registration entry's last attempt restores the registration init time,
                    // reversing convertToCommStatusDTO.
                    testInfo.setRegistrationInit(commStatus.getLastAttempt() != null? new Date(commStatus.getLastAttempt().getTime()) : null);
                    if (commStatus.getCommunicationState() == 0){
                        // The reason is restored only on failure. On success the failed flag is
                        // cleared and the reason field keeps its prior value.
                        testInfo.setRegistrationFailed(true);
                        testInfo.setRegistrationFailedReason(commStatus.getLastReason());
                    } else {
                        testInfo.setRegistrationFailed(false);
                    }
                } if (commStatus.getCommunicationType() == 3){
                    // Only renewal and authorization restore a next attempt, because the
                    // registration entry is written without one.
                    testInfo.setRegistrationLastRenew(commStatus.getLastAttempt() != null? new Date(commStatus.getLastAttempt().getTime()) : null);
                    testInfo.setRegistrationNextRenew(commStatus.getNextAttempt() != null? new Date(commStatus.getNextAttempt().getTime()) : null);
                    if (commStatus.getCommunicationState() == 0){
                        testInfo.setRegistrationRenewFailed(true);
                        testInfo.setRegistrationRenewFailedReason(commStatus.getLastReason());
                    } else {
                        testInfo.setRegistrationRenewFailed(false);
                    }
                } if (commStatus.getCommunicationType() == 4){
                    // Authorization dates are copied the same way; a null stays null.
                    testInfo.setAuthorizationLast(commStatus.getLastAttempt() != null? new Date(commStatus.getLastAttempt().getTime()) : null);
                    testInfo.setAuthorizationNext(commStatus.getNextAttempt() != null? new Date(commStatus.getNextAttempt().getTime()) : null);
                    if (commStatus.getCommunicationState() == 0){
                        testInfo.setAuthorizationFailed(true);
                        testInfo.setAuthorizationFailedReason(commStatus.getLastReason());
                    } else {
                        testInfo.setAuthorizationFailed(false);
                    }
                }
            }
        }
    }

    /**
     * Convert certDTO to crypto
     */
    private DefaultMTCrypto convertFromCertDTO(List<TenantCertDTO> certInfo) throws SmartAgentException{
        // Returns a new crypto object even for null or empty input, never null. Cert types 1, 2
        // and 3 are parsed back into the ID, signing and sub-CA X509 certificates, and type 4 into
        // the private key. Entries with null data are skipped and unknown types are ignored. A
        // later entry of the same type overwrites an earlier one.
        DefaultMTCrypto crypto = new DefaultMTCrypto();
        X509Certificate certificate = null ;

        if(certInfo != null && !certInfo.isEmpty()){
            for (TenantCertDTO cert : certInfo) {
                if (cert.getCertData() != null){
                    if (cert.getCertType() == 1){
                        // The stored text is handed to the crypto object's own parser. A parse
                        // failure propagates to the public loader, which reports it as
                        // DBRetrieveFailed.
                        certificate = crypto.parseCertificate(cert.getCertData()).getX509Certificate();
                        crypto.setIdX509Cert(certificate);
                    }
                    if (cert.getCertType() == 2){
                        certificate = crypto.parseCertificate(cert.getCertData()).getX509Certificate();
                        crypto.setSignX509Cert(certificate);
                    }
                    if (cert.getCertType() == 3){
                        certificate = crypto.parseCertificate(cert.getCertData()).getX509Certificate();
                        crypto.setSubcaX509Cert(certificate);
                    }
                    if (cert.getCertType() == 4){
                        try {
                            // Decodes the Base64 text back to bytes and reads them as a PKCS#8
                            // encoded RSA private key, reversing the encoding in convertToCertDTO.
                            byte[] decodedKey = Base64.decode(cert.getCertData());
                            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                            EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(decodedKey);
                            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
                            crypto.setPrivateKey(privateKey);
                        } catch (InvalidKeySpecException specException) {
                                System.out.println("Invalid Key Spec Exception");
                                throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, specException);
                        } catch (NoSuchAlgorithmException e) {
                            System.out.println("No such algorithm");
                            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
                        }
                    }
                }
            }
        }
        return crypto;
    }

    /**
     * Convert transportDTO to comm
     */
    private DefaultMTCommunication convertFromTransportDTO(List<TenantTransportDTO> transportInfo){
        // Builds a new communication object. With null or empty input nothing is set on it, so its
        // URL, dual URL and mode keep their defaults.
        DefaultMTCommunication comm = new DefaultMTCommunication();
        if(transportInfo != null && !transportInfo.isEmpty()) {
            DualURL dualURL = new DualURL();
            for (TenantTransportDTO transport : transportInfo){
                // The mode is applied per entry, so if entries disagree, the last entry with mode
                // 1 or 2 wins. Entries written by convertToTransportDTO all share one mode.
                if (transport.getTransportMode() == 1){
                    comm.setTransportMode(TransportMode.TransportCallHome);
                } else if (transport.getTransportMode() == 2){
                    comm.setTransportMode(TransportMode.TransportHTTP);
                }
                // Type 1 fills the authenticator address and type 2 the collector address. A
                // single URL saved as type 1 therefore comes back as the dual URL's authenticator
                // address.
                if (transport.getTransportType() == 1){
                    dualURL.setAuthenticatorURL(transport.getUrl());
                } else if (transport.getTransportType() == 2){
                    dualURL.setCollectorURL(transport.getUrl());
                }
            }
            // The dual URL is set whenever the list is non-empty, even if none of the entries has
            // type 1 or 2, in which case both of its addresses stay unset.
            comm.setDualURL(dualURL);
            // The single URL is derived from the dual URL: the authenticator address if present,
            // else the collector address. A list holding only a type-2 entry C gives URL C and a
            // dual URL whose collector is C.
            if (dualURL.getAuthenticatorURL() != null){
                comm.setURL(dualURL.getAuthenticatorURL());
            }  else if (dualURL.getCollectorURL() != null){
                comm.setURL(dualURL.getCollectorURL());
            }
        }
        return comm;
    }

    /**
     * Convert schedulerDTO to jobList
     */
    private List<ScheduledJobInfo> convertFromSchedulerDTO(List<TenantSchedulerDTO> schedulerInfo){
        // Reverses convertToSchedulerDTO: codes 2, 3, 6 and 8 become REG_RETRY, REG_RENEW,
        // AUTH_RENEW and EVALUATION jobs, and any other code is dropped. Null or empty input
        // yields an empty list, never null.
        List<ScheduledJobInfo> scheduledJobList = new ArrayList<ScheduledJobInfo>();

        if(schedulerInfo != null && !schedulerInfo.isEmpty()){
            for (TenantSchedulerDTO jobInfo : schedulerInfo){
                // Dates are copied. The DTO's job time becomes the next occurrence, and its last
                // attempt time becomes the last occurrence.
                Date initialRun = jobInfo.getInitialRun() != null? new Date(jobInfo.getInitialRun().getTime()) : null;
                Date nextOccurrenceDate = jobInfo.getJobTime() != null? new Date(jobInfo.getJobTime().getTime()) : null;
                Date lastOccurrenceDate = jobInfo.getLastAttemptTime() != null? new Date(jobInfo.getLastAttemptTime().getTime()) : null;
                if (jobInfo.getJob() == 2){
                    // ScheduledJobInfo takes name, recurring, canceled, initial run, next, last,
                    // error message, failed and attempts, in that order, unlike the DTO
                    // constructor.
                    ScheduledJobInfo scheduledJob = new ScheduledJobInfo(ScheduledJobType.REG_RETRY.toString(),
                            jobInfo.isRecurringFlag(), jobInfo.isCanceledFlag(), initialRun,
                            nextOccurrenceDate, lastOccurrenceDate, jobInfo.getErrMsg(),
                            jobInfo.isFailed(), jobInfo.getNumAttempts());
                    scheduledJobList.add(scheduledJob);
                } if (jobInfo.getJob() == 3){
                    ScheduledJobInfo scheduledJob = new ScheduledJobInfo(ScheduledJobType.REG_RENEW.toString(),
                            jobInfo.isRecurringFlag(), jobInfo.isCanceledFlag(), initialRun,
                            nextOccurrenceDate, lastOccurrenceDate, jobInfo.getErrMsg(),
                            jobInfo.isFailed(), jobInfo.getNumAttempts());
                    scheduledJobList.add(scheduledJob);
                } if (jobInfo.getJob() == 6){
                    ScheduledJobInfo scheduledJob = new ScheduledJobInfo(ScheduledJobType.AUTH_RENEW.toString(),
                            jobInfo.isRecurringFlag(), jobInfo.isCanceledFlag(), initialRun,
                            nextOccurrenceDate, lastOccurrenceDate, jobInfo.getErrMsg(),
                            jobInfo.isFailed(), jobInfo.getNumAttempts());
                    scheduledJobList.add(scheduledJob);
                } if (jobInfo.getJob() == 8){
                    ScheduledJobInfo scheduledJob = new ScheduledJobInfo(ScheduledJobType.EVALUATION.toString(),
                            jobInfo.isRecurringFlag(), jobInfo.isCanceledFlag(), initialRun,
                            nextOccurrenceDate, lastOccurrenceDate, jobInfo.getErrMsg(),
                            jobInfo.isFailed(), jobInfo.getNumAttempts());
                    scheduledJobList.add(scheduledJob);
                }
            }
        }
        return scheduledJobList;
    }

    /**
     * Convert entitlementDTO to entitlements
     */
    private List<Entitlement> convertFromEntitlementDTO(List<TenantEntitlementDTO> entitlements){
        // Reverses convertToEntitlementDTO for mode codes 1 to 12. Entries with other codes are
        // dropped, and null or empty input gives an empty list.
        List<Entitlement> entitlementList = new ArrayList<Entitlement>();

        if(entitlements != null && !entitlements.isEmpty()){
            for (TenantEntitlementDTO entitlementInfo : entitlements){
                // The requested date must be non-null: a null throws a NullPointerException here,
                // which loadTenantContext reports as DBRetrieveFailed. DTOs written by
                // convertToEntitlementDTO always carry a date.
                Date requestedDate = new Date(entitlementInfo.getRequestedDate().getTime());
                if(entitlementInfo.getMode() == 1){
                    // Tag, feature, version, requested count, mode, requested date and description
                    // are taken from the DTO, and the remaining two constructor arguments are
                    // null. The stored sequence number is not passed on.
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.Init, null,
                            requestedDate,null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 2){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.Waiting, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 3){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.InCompliance, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 4){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.OutOfCompliance, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 5){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.Overage, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 6){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.Eval, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 7){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.EvalExpired, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 8){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.AuthorizedPeriodExpired, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 9){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.Disabled, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 10){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.ReservedInCompliance, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 11){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.InvalidTag, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                } if(entitlementInfo.getMode() == 12){
                    Entitlement entitlement = new Entitlement(entitlementInfo.getTag(), entitlementInfo.getFeature(),
                            entitlementInfo.getVersion(), entitlementInfo.getRequestedCount(),
                            EntitlementEnforceMode.NotAuthorized, null,
                            requestedDate, null, entitlementInfo.getDescription());
                    entitlementList.add(entitlement);
                }
            }

        }

        return entitlementList;
    }

    /**
     * create tenant context
     */
    public void createTenantContext(TenantContext tenantContext) throws SmartAgentException {
        // Creates a tenant record through saveTenant from the test info, UDI, root-cert flag, comm
        // status, certs, transport and scheduled jobs. The current state, the remaining evaluation
        // period and the entitlements are not set on this DTO, so they go out with whatever
        // TenantContextDTO holds by default. Any failure is reported as DBInsertFailed.
        try {
            log.debug("Start creating tenant {}.", tenantContext.getTenantContextId());

            TestInfo testInfo = tenantContext.getTestInfo();
            // Built from the platform plugin's UDI exactly as in saveTenantContext.
            UDIDTO udi = new UDIDTO(tenantContext.getPdImpl().getUDI());

            TenantContextDTO tc = new TenantContextDTO(tenantContext.getTenantContextId(), udi,
                    testInfo.isPlrEnabled(),
                    testInfo.isUtilityEnabled(),
                    testInfo.isInEvaluation(),
                    testInfo.getProductInstanceID(),
                    testInfo.getSmartAccountName(),
                    testInfo.getVirtualAccountName(),
                    testInfo.isAllowRestricted(),
                    testInfo.getAuthorizationInit(),
                    testInfo.getOocStartAt(),
                    testInfo.getAuthorizationExpiredAt(),
                    testInfo.getEvaluationExpiredAt(),
                    testInfo.getUtilityReportingMode());

            // Same flag as saveTenantContext: 0 for the production root cert, 1 for the test one.
            if (tenantContext.getCryptoImpl().isProdRootCertUsed()) {
                tc.setSaRootCert(0);
            } else {
                tc.setSaRootCert(1);
            }

            //convert commStatus and cert and transport
            List<TenantCommStatusDTO> commStatusInfo = convertToCommStatusDTO(testInfo);
            // The same three converters as the full save, so the stored cert and transport rows
            // look identical whichever path wrote them.
            List<TenantCertDTO> certInfo = convertToCertDTO(tenantContext.getCryptoImpl());
            List<TenantTransportDTO> transportInfo = convertToTransportDTO(tenantContext.getCommImpl());

            //set all DTOs to tenantContextDTO
            tc.setCertInfo(certInfo);
            tc.setTransportInfo(transportInfo);
            tc.setCommStatus(commStatusInfo);

            //convert scheduler jobs
            List<TenantSchedulerDTO> schedulerInfo = convertToSchedulerDTO(tenantContext.getScheduledJobInfo());
            tc.setSchedulerInfo(schedulerInfo);

            //create tenant
            dataStore.saveTenant(tc);
            log.debug("Tenant {} has been created successfully.", tenantContext.getTenantContextId());
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while creating tenant: %s", tenantContext.getTenantContextId());
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, e);
        }
    }

    /**
     * load tenant plugin info
     * @return the tenant plugin info
     */
    public TenantPluginInfo loadTenantPluginInfo(String tenantContextId) throws SmartAgentException {
        // Rebuilds only the platform (with its UDI), crypto and communication objects from the
        // record the store returns. Test info, jobs, entitlements and the root-cert flag are not
        // read on this path.
        try {
            log.debug("Start loading tenant plugin info for tenant {}.", tenantContextId);

            TenantContextDTO tc = dataStore.loadTenantPluginInfo(tenantContextId);
            // A null from the store means no such tenant and is returned as is.
            if (tc == null){
                return null;
            }
            // set udi
            UDI udi = null;
            if(tc.getUdi() != null){
                udi = new UDI(
                        tc.getUdi().getPID(),
                        tc.getUdi().getSN(),
                        tc.getUdi().getVID(),
                        tc.getUdi().getSUVI(),
                        tc.getUdi().getUUID(),
                        tc.getUdi().getHostIdentifier(),
                        tc.getUdi().getMacAddress()
                );
            }
            DefaultPlatformDependent pd = new DefaultPlatformDependent();
            pd.setUDI(udi);

            // Certificate or key parse failures surface here and are reported as DBRetrieveFailed.
            DefaultMTCrypto crypto = convertFromCertDTO(tc.getCertInfo());

            DefaultMTCommunication comm = convertFromTransportDTO(tc.getTransportInfo());

            // The three objects are new instances, not the ones held by any live TenantContext.
            TenantPluginInfo pluginInfo = new TenantPluginInfo();

            pluginInfo.setPdImpl(pd);
            pluginInfo.setCryptoImpl(crypto);
            pluginInfo.setCommImpl(comm);

            log.debug("Tenant plugin info for tenant {} has been loaded successfully.", tenantContextId);
            return pluginInfo;
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occured while loading tenant plugin info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
        }
    }

    /**
     * persist testInfo
     */
    public void saveTestInfo(TestInfo testInfo, String tenantContextId) throws SmartAgentException{
        // Partial update: only test info fields, the state code, the remaining evaluation period
        // and the three comm status entries are placed in the DTO. The UDI is passed as null, and
        // the DTO goes to updateTestInfo rather than to a full save.
        try {
            log.debug("Start updating test info for tenant {}.", tenantContextId);

            TenantContextDTO tc = null;

            tc = new TenantContextDTO(tenantContextId, null,
                    testInfo.isPlrEnabled(),
                    testInfo.isUtilityEnabled(),
                    testInfo.isInEvaluation(),
                    testInfo.getProductInstanceID(),
                    testInfo.getSmartAccountName(),
                    testInfo.getVirtualAccountName(),
                    testInfo.isAllowRestricted(),
                    testInfo.getAuthorizationInit(),
                    testInfo.getOocStartAt(),
                    testInfo.getAuthorizationExpiredAt(),
                    testInfo.getEvaluationExpiredAt(),
                    testInfo.getUtilityReportingMode()
            );
            // set current state
            if (testInfo.getCurrentState().equals(SmartAgentState.UNCONFIGURED)) {
                // Same 0 to 7 state codes as saveTenantContext; both encoders must stay in step
                // with the two loaders.
                tc.setCurrentState(0);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.TRANSIENT)) {
                tc.setCurrentState(1);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.UNIDENTIFIED)) {
                tc.setCurrentState(2);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.REGISTERED)) {
                tc.setCurrentState(3);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.AUTHORIZED)) {
                tc.setCurrentState(4);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.OUT_OF_COMPLIANCE)) {
                tc.setCurrentState(5);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.AUTHORIZED_EXPIRED)) {
                tc.setCurrentState(6);
            } else if (testInfo.getCurrentState().equals(SmartAgentState.NOT_AUTHORIZED)) {
                tc.setCurrentState(7);
            } else {
                throw new RuntimeException("No matching agent state");
            }

            // Stored as text here too, so loadTestInfo can parse it with Long.parseLong.
            tc.setEvaluationPeriodRemaining(String.valueOf(testInfo.getEvaluationPeriodRemaining()));

            // The comm status list always has three entries, so every update rewrites
            // registration, renewal and authorization results together.
            List<TenantCommStatusDTO> commStatusInfo = convertToCommStatusDTO(testInfo);
            tc.setCommStatus(commStatusInfo);

            // Any failure before or during this call, including an unmapped state, is reported as
            // DBUpdateFailed.
            dataStore.updateTestInfo(tc);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving test info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
        }
    }

    /**
     * load testInfo
     * @return testInfo
     * @throws SmartAgentException
     */
    public TestInfo loadTestInfo(String tenantContextId) throws SmartAgentException {
        // Reads only the test info part of a tenant record and decodes it with the same steps as
        // loadTenantContext. A null from the store is returned as null, and decoding failures
        // become DBRetrieveFailed.
        try {
            log.debug("Start loading test info for tenant {}.", tenantContextId);

            TenantContextDTO tc = dataStore.loadTestInfo(tenantContextId);
            if (tc == null){
                return null;
            }

            TestInfo testInfo = new TestInfo();

            testInfo.setProductInstanceID(tc.getProductInstanceID());
            testInfo.setSmartAccountName(tc.getSmartAccountName());
            testInfo.setVirtualAccountName(tc.getVirtualAccountName());
            testInfo.setAllowRestricted(tc.isAllowRestricted());
            // Dates are copied into new Date objects; a null stays null.
            testInfo.setAuthorizationInit(tc.getAuthorizationInit() != null ? new Date(tc.getAuthorizationInit().getTime()) : null);
            testInfo.setAuthorizationExpiredAt(tc.getAuthorizationExpiredAt() != null ? new Date(tc.getAuthorizationExpiredAt().getTime()) : null);
            testInfo.setOocStartAt(tc.getOocStartAt() != null ? new Date(tc.getOocStartAt().getTime()) : null);
            testInfo.setInEvaluation(tc.isInEvaluation());
            testInfo.setEvaluationExpiredAt(tc.getEvaluationExpiredAt() != null ? new Date(tc.getEvaluationExpiredAt().getTime()) : null);
            testInfo.setPlrEnabled(tc.isPlrEnabled());
            testInfo.setUtilityEnabled(tc.isUtilityEnabled());
            testInfo.setUtilityReportingMode(tc.getUtilityReportingMode());

            // Same 0 to 7 decoding as loadTenantContext; an out-of-range code ends as
            // DBRetrieveFailed.
            if (tc.getCurrentState() == 0){
                testInfo.setCurrentState(SmartAgentState.UNCONFIGURED);
            } else if (tc.getCurrentState() == 1){
                testInfo.setCurrentState(SmartAgentState.TRANSIENT);
            } else if (tc.getCurrentState() == 2){
                testInfo.setCurrentState(SmartAgentState.UNIDENTIFIED);
            } else if (tc.getCurrentState() == 3){
                testInfo.setCurrentState(SmartAgentState.REGISTERED);
            } else if (tc.getCurrentState() == 4){
                testInfo.setCurrentState(SmartAgentState.AUTHORIZED);
            } else if (tc.getCurrentState() == 5){
                testInfo.setCurrentState(SmartAgentState.OUT_OF_COMPLIANCE);
            } else if (tc.getCurrentState() == 6){
                testInfo.setCurrentState(SmartAgentState.AUTHORIZED_EXPIRED);
            } else if (tc.getCurrentState() == 7){
                testInfo.setCurrentState(SmartAgentState.NOT_AUTHORIZED);
            } else {
                throw new RuntimeException("Not a valid state");
            }

            // Null or non-numeric text throws NumberFormatException and fails the load.
            testInfo.setEvaluationPeriodRemaining(Long.parseLong(tc.getEvaluationPeriodRemaining()));

            // Comm status entries restore the registration, renewal and authorization results onto
            // the new TestInfo.
            convertFromCommStatusDTO(tc.getCommStatus(), testInfo);

            log.debug("Test info for tenant {} has been loaded successfully.", tenantContextId);
            return testInfo;
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occured while loading test info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
        }
    }

    /**
     * persist trust store
     */
    public void saveTrustStore(ICrypto crypto, String tenantContextId) throws SmartAgentException{
        // Sends a DTO holding only the tenant id, the root-cert flag and the four cert entries to
        // updateTrustStore; no other tenant fields are set on it.
        try {
            log.debug("Start updating trust store for tenant {}.", tenantContextId);

            TenantContextDTO tc = new TenantContextDTO();
            tc.setTenantContextId(tenantContextId);

            // Same 0/1 root-cert code used by the other save paths and decoded by loadTrustStore.
            if (crypto.isProdRootCertUsed()) {
                tc.setSaRootCert(0);
            } else {
                tc.setSaRootCert(1);
            }

            //convert certs
            List<TenantCertDTO> certInfo = convertToCertDTO(crypto);

            //set certs to tenantContextDTO
            tc.setCertInfo(certInfo);

            // Any failure, including a null crypto object, is reported as DBUpdateFailed.
            dataStore.updateTrustStore(tc);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving trust store for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
        }
    }

    /**
     * load trust store
     * @return crypto
     * @throws SmartAgentException
     */
    public ICrypto loadTrustStore(String tenantContextId) throws SmartAgentException {
        // Restores certificates, private key and root-cert choice into a new crypto object.
        // Returns null if the store has nothing for the id.
        try {
            log.debug("Start loading trust store for tenant {}.", tenantContextId);

            TenantContextDTO tc = dataStore.loadTrustStore(tenantContextId);
            if (tc == null){
                return null;
            }

            // An empty or null cert list still yields a crypto object, just with no certificates
            // or key set.
            DefaultMTCrypto crypto = convertFromCertDTO(tc.getCertInfo());

            // Codes 0 and 1 as written by saveTrustStore; any other value leaves the flag at the
            // crypto object's default.
            if (tc.getSaRootCert() == 0){
                crypto.setProdRootCertUsed(true);
            } else if (tc.getSaRootCert() == 1){
                crypto.setProdRootCertUsed(false);
            }

            log.debug("Trust store for tenant {} has been loaded successfully.", tenantContextId);
            return crypto;
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occured while loading trust store for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
        }
    }

    /**
     * delete trust store
     */
    public void deleteTrustStore(String tenantContextId) throws SmartAgentException {
        try {
            // Pure delegation; any failure is reported as DBDeleteFailed.
            dataStore.deleteTrustStore(tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while deleting trust store for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
        }
    }

    /***
     * create new scheduler info
     */
    public void createSchedulerInfo(ScheduledJobInfo scheduledJob, String tenantContextId ) throws SmartAgentException {
        // The single job is wrapped in a list only so that convertToSchedulerDTO can be reused.
        try {
            log.debug("Start creating scheduler info for tenant {}.", tenantContextId);

            List<ScheduledJobInfo> scheduledJobs = new ArrayList<ScheduledJobInfo>();
            scheduledJobs.add(scheduledJob);

            List<TenantSchedulerDTO> schedulerInfo = convertToSchedulerDTO(scheduledJobs);

            // If the job's name has no code, the converter returns an empty list. get(0) then
            // throws IndexOutOfBoundsException, reported as DBInsertFailed, and the store is never
            // called.
            dataStore.saveSchedulerInfo(schedulerInfo.get(0), tenantContextId);
            log.debug("Scheduler info for tenant {} has been created successfully.", tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while creating scheduler info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, e);
        }
    }

    /**
     * persist scheduler info
     */
    public void saveSchedulerInfo(ScheduledJobInfo scheduledJob, String tenantContextId) throws SmartAgentException{
        try {
            // Update counterpart of createSchedulerInfo, with the same one-element list and the
            // same get(0) rule; failures are reported as DBUpdateFailed.
            log.debug("Start updating scheduler info for tenant {}.", tenantContextId);

            List<ScheduledJobInfo> scheduledJobs = new ArrayList<ScheduledJobInfo>();
            scheduledJobs.add(scheduledJob);

            List<TenantSchedulerDTO> schedulerInfo = convertToSchedulerDTO(scheduledJobs);

            // The DTO carries the job's code but no tenant id, so the id is passed alongside it.
            dataStore.updateSchedulerInfo(schedulerInfo.get(0), tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving scheduler info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
        }
    }

    /**
     * load scheduler info
     * @return scheduledJobList
     * @throws SmartAgentException
     */
    public List<ScheduledJobInfo> loadSchedulerInfo(String tenantContextId) throws SmartAgentException {
        // A null from the store is passed back as null, while an empty list gives an empty list.
        // Rows with unknown job codes are dropped by the converter.
        try {
            log.debug("Start loading scheduler info for tenant {}.", tenantContextId);

            List<TenantSchedulerDTO> schedulerInfo = dataStore.loadSchedulerInfo(tenantContextId);
            if (schedulerInfo == null){
                return null;
            }

            List<ScheduledJobInfo> scheduledJobs = convertFromSchedulerDTO(schedulerInfo);

            log.debug("Scheduler info for tenant {} has been loaded successfully.", tenantContextId);
            return scheduledJobs;
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occured while loading scheduler info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
        }
    }

    /**
     * delete scheduler info
     */
    public void deleteSchedulerInfo(String tenantContextId, ScheduledJobType jobType) throws SmartAgentException {
        try {
            // Job types map to the same codes 2, 3, 6 and 8 used by convertToSchedulerDTO. A type
            // outside these four makes no store call at all. A null type throws on equals and is
            // reported as DBDeleteFailed.
            if (jobType.equals(ScheduledJobType.REG_RETRY)) {
                dataStore.deleteSchedulerInfo(tenantContextId, 2);
            } else if (jobType.equals(ScheduledJobType.REG_RENEW)) {
                dataStore.deleteSchedulerInfo(tenantContextId, 3);
            } else if (jobType.equals(ScheduledJobType.AUTH_RENEW)) {
                dataStore.deleteSchedulerInfo(tenantContextId, 6);
            } else if (jobType.equals(ScheduledJobType.EVALUATION)) {
                dataStore.deleteSchedulerInfo(tenantContextId, 8);
            }
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while deleting scheduler info for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
        }
    }

    /**
     * create new entitlement info
     */
    public void createEntitlementInfo(Entitlement entitlement, String tenantContextId) throws SmartAgentException{
        // One entitlement is wrapped in a list for the shared converter, so its DTO always carries
        // sequence number 1. If its mode maps to no code, the converter returns an empty list,
        // which is still passed to saveEntitlementInfo.
        try {
            log.debug("Start creating entitlement for tenant {}.", tenantContextId);

            List<Entitlement> entitlements = new ArrayList<Entitlement>();
            entitlements.add(entitlement);

            List<TenantEntitlementDTO> entitlementInfo = convertToEntitlementDTO(entitlements);

            dataStore.saveEntitlementInfo(entitlementInfo, tenantContextId);
            log.debug("Entitlement for tenant {} has been created successfully.", tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while creating entitlement for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, e);
        }
    }

    /**
     * create new entitlements info
     */
    public void createEntitlementInfo(List<Entitlement> entitlements, String tenantContextId) throws SmartAgentException{
        // Numbers the entitlements 1, 2, 3 and so on in list order and hands all of them to the
        // store in one call. A null list throws and is reported as DBInsertFailed.
        try {
            log.debug("Start creating entitlements for tenant {}.", tenantContextId);

            List<TenantEntitlementDTO> entitlementInfo = convertToEntitlementDTO(entitlements);

            dataStore.saveEntitlementInfo(entitlementInfo, tenantContextId);
            log.debug("Entitlements for tenant {} has been created successfully.", tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while creating entitlements for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, e);
        }
    }

    /**
     * persist entitlement info
     */
    public void saveEntitlementInfo(Entitlement entitlement, String tenantContextId) throws SmartAgentException{
        // Update counterpart of the single create: one DTO with sequence number 1 goes to
        // updateEntitlementInfo, and failures are reported as DBUpdateFailed.
        try {
            log.debug("Start updating entitlement for tenant {}.", tenantContextId);

            List<Entitlement> entitlements = new ArrayList<Entitlement>();
            entitlements.add(entitlement);

            List<TenantEntitlementDTO> entitlementInfo = convertToEntitlementDTO(entitlements);

            dataStore.updateEntitlementInfo(entitlementInfo, tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving entitlement for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
        }
    }

    /**
     * persist entitlements info
     */
    public void saveEntitlementInfo(List<Entitlement> entitlements, String tenantContextId) throws SmartAgentException{
        // Numbers the list from 1 exactly as the list create does and sends the whole batch to
        // updateEntitlementInfo; failures are reported as DBUpdateFailed.
        try {
            log.debug("Start updating entitlements info for tenant {}.", tenantContextId);

            List<TenantEntitlementDTO> entitlementInfo = convertToEntitlementDTO(entitlements);

            dataStore.updateEntitlementInfo(entitlementInfo, tenantContextId);
        } catch(Exception e) {
            String exceptionMessage = String.format("Error occurred while saving entitlements for tenant: %s", tenantContextId);
            log.error(exceptionMessage, e);
            throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
        }
    }

    /**
     * persist RUM report
     */
    public void saveRumReport(HashMap<Long, RumReport> rumReports, String tenantContextId) throws SmartAgentException{
        // RUM reports are kept only by FileDataStore; with any other plugin this call does nothing
        // and raises no error. There is no catch here, so any exception from savePendingRum
        // reaches the caller as thrown.
        log.debug("saveRumReport for tenant: " + tenantContextId);
        if(dataStore instanceof FileDataStore) {
            ((FileDataStore) dataStore).savePendingRum(rumReports, tenantContextId);
        }
    }

    /**
     * load RUM Report
     */
    public HashMap<Long, RumReport> loadRumReport(String tenantContextId) throws SmartAgentException {
        log.debug("loadRumReport for tenant: " + tenantContextId);

        // only the file based data store keeps pending RUM reports
        if(dataStore instanceof FileDataStore)
        {
            // Returns whatever map FileDataStore reads for the tenant; exceptions from it
            // propagate unwrapped.
            return ((FileDataStore)dataStore).loadPendingRum(tenantContextId);
        }

        // For any other plugin the result is null rather than an empty map, so callers must handle
        // null.
        return null;
    }
}
