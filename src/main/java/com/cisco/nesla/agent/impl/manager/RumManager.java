/*
 * Tracks entitlement usage counts per tag and turns them into resource utilization (RUM) reports,
 * bulk reports and poll requests for the smart agent. Usage samples are added through
 * logEntitlementUsage; generateRumReport then slices a time window into measurements whose value
 * is the peak count seen, using per-tag history of the previous report's end time and last nonzero
 * peak. Each report gets an ID from a static counter, is put into the report cache as unreported,
 * and then the counter and cache are persisted. Voluntary bulk requests take their window, tag and
 * subscription from parameters stored earlier by logVoluntaryRumReportParam.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.elo.common.model.lic.SudiData;
import com.cisco.elo.common.model.rum.Asset;
import com.cisco.elo.common.model.rum.AssetIdentification;
import com.cisco.elo.common.model.rum.BulkRumReport;
import com.cisco.elo.common.model.rum.Instance;
import com.cisco.elo.common.model.rum.Location;
import com.cisco.elo.common.model.rum.Measurement;
import com.cisco.elo.common.model.rum.MeasurementMeta;
import com.cisco.elo.common.model.rum.ResourceUtilization;
import com.cisco.elo.common.model.rum.RumMeta;
import com.cisco.elo.common.model.rum.RumPoll;
import com.cisco.elo.common.model.rum.Value;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.RumMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.utility.RumReportCache;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RumManager {

    static final Logger log = LoggerFactory.getLogger(RumManager.class.getName());

    static final String DEFAULT_METRIC_NAME = "ENTITLEMENT";
    static final String DEFAULT_VALUE_TYPE = "count";

    /**
     * Shared by all instances and guarded by the synchronized composerReportID; zero means no ID
     * has been composed yet, so the next call seeds it from the clock.
     */
    private static long currentReportID;

    /**
     * Per entitlement tag, the usage samples in the order they were logged;
     * calculteEntitlementCountInPeriod relies on that order matching ascending logTime.
     */
    private Map<String, List<EntitlementUsageLog>> entitlementsUsageHistory;
    private List<EntitlementUsageLog> entitlementUsageLog;
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private TestInfo testInfo;
    private IPlatformDependent pdImpl;
    private IPlatformIndependent piImpl;

    /**
     * Per entitlement tag, the end time of the last generated report and the last nonzero peak
     * count, carried between reports.
     */
    private Map<String, EntitlementRumLog> entitlementRumHistory;

    RumReportCache rumReportCache;
    private RumMessageParam rumMessageParam;

    /**
     * One usage sample: a time in milliseconds and the count observed at that time.
     */
    static class EntitlementUsageLog {
        private long logTime;
        private int usageCount;

        public EntitlementUsageLog(long logTime, int usageCount) {
            this.logTime = logTime;
            this.usageCount = usageCount;
        }
    }

    /**
     * Report bookkeeping for one tag: samples at or before lastReportTime are ignored when finding
     * the usage carried into a new window, and lastMaxUsage is reported for windows with no usage.
     */
    static class EntitlementRumLog {
        private long lastReportTime;
        private int lastMaxUsage;

        public EntitlementRumLog(long lastReportTime, int lastMaxUsage) {
            this.lastReportTime = lastReportTime;
            this.lastMaxUsage = lastMaxUsage;
        }
    }

    public RumManager(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        this.pdImpl = smartAgentRequestHandler.getPdImpl();
        this.piImpl = smartAgentRequestHandler.getPiImpl();
        this.entitlementsUsageHistory = new HashMap<String, List<EntitlementUsageLog>>();
        this.entitlementUsageLog = new ArrayList<EntitlementUsageLog>();
        // pdImpl must be assigned before this line, because getRumReportFilename builds the cache
        // path from its trusted store path.
        this.rumReportCache = new RumReportCache(smartAgentRequestHandler, getRumReportFilename());
        this.entitlementRumHistory = new HashMap<String, EntitlementRumLog>();
    }

    /**
     * @param entitlementTag
     * @return Whether Utility is enabled and reportingMode is not Voluntary
     * @throws SmartAgentException
     */
    public boolean isUtilityAllowed(String entitlementTag) throws SmartAgentException {
        // Scans every entitlement with this tag and a non-null subscription; the first one that
        // passes both checks ends the scan with true.
        boolean allowed = false;
        List<Entitlement> entitlementList = smartAgentRequestHandler.getEntitlementList();
        for (Entitlement entitlement : entitlementList) {
            if (entitlementTag.equals(entitlement.getEntitlementTag()) &&
                    null != entitlement.getSubscription()) {
                if (!testInfo.isUtilityEnabled()) {
                    log.debug("MSLA: Utility is not enabled.");
                    // The loop keeps going after this, so each matching entitlement with a
                    // subscription sends this syslog once.
                    smartAgentRequestHandler.sendSyslog(SyslogCode.UTILITY_ENABLE);
                } else {
                    if (!TechSupportInfo.UtilityReportingMode.Voluntary.equals(testInfo.getUtilityReportingMode())) {
                        allowed = true;
                        log.debug("MSLA: Utility is allowed for entitlement tag: " + entitlement.getEntitlementTag());
                        break;
                    } else {
                        log.debug("Utility reporting mode is Voluntary");
                    }
                }
            }
        }

        return allowed;
    }

    /**
     * @return Whether TPBPs can be reported
     */
    public boolean isTPBPAllowed() {
        boolean allowed = false;
        if (testInfo.isUtilityEnabled()) {
        }

        return allowed;
    }

    /**
     * @return Whether the signing of 3rd-party BPs can be skipped
     */
    public boolean isSkipSigning() {
        if (!isTPBPAllowed()) {
            return false;
        }

        boolean allowed = false;
        if (testInfo.isUtilityEnabled()) {
        }

        return allowed;
    }

    public void logEntitlementUsage(String entitlementTag, int count) {
        // Stamps the sample with the current time in milliseconds.
        long now = java.util.Calendar.getInstance().getTimeInMillis();
        logEntitlementUsage(entitlementTag, count, now);
    }

    public void logEntitlementUsage(String entitlementTag, int count, long timestamp) {
        log.debug("MSLA: logEntitlementUsage for entitlementTag: " + entitlementTag);
        // Creates the tag's list on first use; samples are always appended, so passing an older
        // timestamp here puts the list out of time order.
        if (entitlementsUsageHistory.get(entitlementTag) == null) {
            entitlementsUsageHistory.put(entitlementTag, new ArrayList<EntitlementUsageLog>());
        }
        EntitlementUsageLog eul = new EntitlementUsageLog(timestamp, count);
        entitlementsUsageHistory.get(entitlementTag).add(eul);
    }

    /**
     * Generate Resource Utilization report for the specified entitlement tag
     *
     * @param messageType
     * @param entitlementTag
     * @return a resource utilization report for the specified entitlement tag
     */
    public ResourceUtilization generateRumReport(ICommunication.MessageType messageType, String entitlementTag) {
        log.debug("MSLA: generateRumReport: Entitlement tag= " + entitlementTag);

        Calendar startTime = java.util.Calendar.getInstance();
        Calendar endTime = java.util.Calendar.getInstance();

        // For voluntary bulk requests the window is taken from the stored parameters; if none were
        // stored, both ends stay at about now and the window is empty.
        if (!ICommunication.MessageType.SmartAgentMessageVoluntaryBulkRUM.equals(messageType)) {
            // report window covers the last RUM_REPORT_INTERVAL seconds up to now
            startTime.add(Calendar.SECOND, 0 - Constants.RUM_REPORT_INTERVAL);
        } else if (null != rumMessageParam) {
            startTime.setTime(rumMessageParam.getStartTime());
            endTime.setTime(rumMessageParam.getEndTime());
        }

        return generateRumReport(messageType, entitlementTag, startTime.getTimeInMillis(), endTime.getTimeInMillis());
    }

    /**
     * Generate Resource Utilization report for the specified entitlement tag and
     * time window: [startTime, endTime]
     *
     * @param messageType
     * @param entitlementTag
     * @param startTime
     * @param endTime
     * @return a resource utilization report for the specified entitlement tag
     */
    public ResourceUtilization generateRumReport(ICommunication.MessageType messageType, String entitlementTag, long startTime, long endTime) {
        log.debug("generateRumReport: Start time= " + startTime + " End time= " + endTime);

        // Guards are checked in this order, and any failure returns null before a report ID is
        // consumed or anything is cached.
        if (startTime > endTime) {
            log.error("measurement startTime must be before endTime");
            return null;
        }

        if ((entitlementTag == null) || entitlementTag.length() == 0) {
            log.error("entitlementTag is null");
            return null;
        }

        //if no usage is reported at all
        if ((entitlementsUsageHistory == null) || !entitlementsUsageHistory.containsKey(entitlementTag)) {
            log.debug("no usage history found for entitlement: " + entitlementTag);
            return null;
        }

        List<EntitlementUsageLog> entUsageLog = entitlementsUsageHistory.get(entitlementTag);

        if (entUsageLog == null || entUsageLog.size() <= 0) {
            log.debug("empty usage history for entitlement: " + entitlementTag);
            return null;
        }

        SudiData sudi = new SudiData();
        // If the platform returns no UDI, the SUDI block stays empty because the helper returns
        // without copying.
        propogateSudiDataFromUDI(sudi, pdImpl.getUDI());

        Instance instance = new Instance();
        instance.setId(testInfo.getProductInstanceID());
        instance.setSudi(sudi);
        instance.setProductInstanceIdentifier(testInfo.getProductInstanceID());

        Asset asset = new Asset();
        asset.setName(pdImpl.getSoftwareID());

        AssetIdentification assetIdentification = new AssetIdentification();
        assetIdentification.setInstance(instance);
        assetIdentification.setAsset(asset);

        RumMeta rumMeta = new RumMeta();
        // Each call advances the shared report ID, so every generated report gets a new ID.
        rumMeta.setReportId(composerReportID());
        rumMeta.setEntitlementTag(entitlementTag);
        Location loc = testInfo.getLocation();
        rumMeta.setLocation(loc);

        // measurements
        MeasurementMeta measurementMeta = new MeasurementMeta();

        List<Measurement> measArray = new ArrayList<Measurement>();

        if (!ICommunication.MessageType.SmartAgentMessageVoluntaryBulkRUM.equals(messageType)) {
            List<Entitlement> entitlementList = smartAgentRequestHandler.getEntitlementList();

            // find the subscription ID for the entitlement tag
            for (Entitlement entitlement : entitlementList) {
                if (entitlementTag.equals(entitlement.getEntitlementTag())) {
                    log.debug("MSLA: In generateRumReport - Subscription set to: " + entitlement.getSubscription() + " for Ent Tag: " + entitlement.getEntitlementTag());
                    rumMeta.setSubscriptionId(entitlement.getSubscription());
                    break;
                }
            }

            // Example with a 60 second interval, start 0 and end 150000 ms: slices are [0, 59999],
            // [60000, 119999] and [120000, 150000], the last one cut at endTime; start equal to
            // end gives no slices.
            long measInterval = Constants.RUM_MEASUREMENT_INTERVAL * 1000; //converting MEASUREMENT_INTERVAL in seconds to milliseconds
            for (long measStartTime = startTime; measStartTime < endTime; measStartTime += measInterval) {
                long measEndTime = measStartTime + measInterval - 1;
                if (measEndTime > endTime) {
                    measEndTime = endTime;
                }
                // Each slice's count is the peak usage in that slice, or the carried value when
                // none; each call can update the tag's lastMaxUsage, which later slices then use.
                int entCount = calculteEntitlementCountInPeriod(entitlementTag, measStartTime, measEndTime);

                Value value = new Value();
                value.setType(DEFAULT_VALUE_TYPE);
                value.setValue(Integer.toString(entCount));

                Measurement measurement = new Measurement();
                measurement.setValue(value);
                // Log time stays in milliseconds while start and end below are truncated to whole
                // seconds.
                measurement.setLogTime(measEndTime);

                measurement.setStartTime(measStartTime / 1000);
                measurement.setEndTime(measEndTime / 1000);

                measurement.setNumSamples(1);
                measurement.setSampleInterval(Constants.RUM_MEASUREMENT_INTERVAL);
                measurement.setMetricName(DEFAULT_METRIC_NAME);
                measurement.setMeasurementmeta(measurementMeta);

                measArray.add(measurement);
            }
        } else {
            //VoluntaryBulkRUM
            if (null != this.rumMessageParam) {
                log.debug("MSLA: VoluntaryBulkRUM: Subscription set to: " + rumMessageParam.getSubscriptionId());
                rumMeta.setSubscriptionId(rumMessageParam.getSubscriptionId());
            }
            // The whole window becomes one measurement, and its sample interval is the window
            // length in seconds.
            int entCount = calculteEntitlementCountInPeriod(entitlementTag, startTime, endTime);

            Value value = new Value();
            value.setType(DEFAULT_VALUE_TYPE);
            value.setValue(Integer.toString(entCount));

            Measurement measurement = new Measurement();
            measurement.setValue(value);
            measurement.setLogTime(startTime);

            measurement.setStartTime(startTime / 1000);
            measurement.setEndTime(endTime / 1000);

            measurement.setNumSamples(1);
            int timeDiffInSecs = (int) ((endTime - startTime) / 1000);
            measurement.setSampleInterval(timeDiffInSecs);
            measurement.setMetricName(DEFAULT_METRIC_NAME);
            measurement.setMeasurementmeta(measurementMeta);

            measArray.add(measurement);
        }

        ResourceUtilization resourceUtilization = new ResourceUtilization();
        resourceUtilization.setLang(piImpl.getLocale());
        resourceUtilization.setAssetIdentification(assetIdentification);
        resourceUtilization.setMeta(rumMeta);
        resourceUtilization.setMeasurements(measArray.toArray(new Measurement[0]));

        // The report is cached as unreported under its new ID before the history update below.
        rumReportCache.addRumReport(resourceUtilization.getMeta().getReportId(), RumReportCache.ReportStatus.UNREPORTED, resourceUtilization);

        //keep track of the end time so that later when we generate report for this entitlement again,
        //we know where to start
        EntitlementRumLog erl = entitlementRumHistory.get(entitlementTag);
        if (null == erl) {
            // Normally already created by calculteEntitlementCountInPeriod; this path is reached
            // when no slice was computed, such as start equal to end.
            erl = new EntitlementRumLog(endTime, 0);
        }
        erl.lastReportTime = endTime;
        entitlementRumHistory.put(entitlementTag, erl);

        // update RUM info
        updateRumInformation();

        log.debug("MSLA: generateRumReport: " + resourceUtilization);
        return resourceUtilization;
    }

    /**
     * Composer Resource Utilization Report ID
     *
     * @return a report ID
     */
    private static synchronized long composerReportID() {
        // After seeding, IDs just count up by one from the seed.
        if (currentReportID != 0) {
            currentReportID++;
            log.debug("MSLA: currentReportID: " + currentReportID);
            return currentReportID;
        }

        // The seed is the clock in milliseconds followed by a random 0 to 999 as digits, not
        // zero-padded: 1234567890123 and 57 give 123456789012357, which fits in a long.
        StringBuilder sb = new StringBuilder();

        try {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            sb.append(timestamp.getTime());
            double number = Math.random() * 1000;
            sb.append(Integer.toString((int) number));
        } catch (Exception ex) {
            sb.append("InvalidReportID");
            log.debug("RUM report ID didn't generate properly!");
        }

        currentReportID = Long.parseLong(sb.toString());
        log.debug("currentReportID: " + currentReportID);

        return currentReportID;
    }

    public void updateRumInformation() {
        TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        // Records the latest issued report ID in the agent info before storing the report cache.
        testInfo.setCurrentRumReportID(currentReportID);
        smartAgentRequestHandler.persistAgentInfo(testInfo);

        rumReportCache.storeRumReport();
    }

    /**
     * Generate a bulk RUM report
     *
     * @param messageType
     * @return a bulk RUM report object
     */
    public BulkRumReport generateBulkRumReport(ICommunication.MessageType messageType) {
        BulkRumReport bulkRum = new BulkRumReport();
        if (!ICommunication.MessageType.SmartAgentMessageVoluntaryBulkRUM.equals(messageType)) {
            // One report per tag with usage history; an entry is null when generateRumReport
            // returns null for that tag, such as an empty sample list.
            Set<String> entTagSet = entitlementsUsageHistory.keySet();

            ResourceUtilization[] rumArray = new ResourceUtilization[entTagSet.size()];
            int i = 0;
            for (String tag : entTagSet) {
                ResourceUtilization rum = generateRumReport(messageType, tag);
                rumArray[i] = rum;
                i++;
            }

            bulkRum.setResourceUtilization(rumArray);
        } else {
            // Holds one report for the stored voluntary tag, or a single null when no parameters
            // were stored.
            ResourceUtilization[] rumArray = new ResourceUtilization[1];
            if (null != this.rumMessageParam) {
                rumArray[0] = generateRumReport(messageType, rumMessageParam.getEntitlementTag());
            }
            bulkRum.setResourceUtilization(rumArray);
        }
        return bulkRum;
    }

    /**
     * generate a bulk RUM report for the usage between startTime and endTime
     *
     * @param messageType
     * @param startTime
     * @param endTime
     * @return a bulk RUM report object
     */
    public BulkRumReport generateBulkRumReport(ICommunication.MessageType messageType, long startTime, long endTime) {
        // Same per-tag loop as above but with a caller-given window, so each measurement slicing
        // follows the message type.
        Set<String> entTagSet = entitlementsUsageHistory.keySet();

        ResourceUtilization[] rumArray = new ResourceUtilization[entTagSet.size()];
        BulkRumReport bulkRum = new BulkRumReport();

        int i = 0;
        for (String tag : entTagSet) {
            ResourceUtilization rum = generateRumReport(messageType, tag, startTime, endTime);
            rumArray[i] = rum;
            i++;
        }

        bulkRum.setResourceUtilization(rumArray);

        return bulkRum;
    }

    /**
     * @param rumList
     * @return combine a list of RUMs into a bulkRUM
     */
    public BulkRumReport combineRumIntoBulkRum(List<ResourceUtilization> rumList) {
        // toArray fills the given one-element array when the list fits, so an empty list yields a
        // single null element and a list of n yields length n.
        ResourceUtilization[] rumArray = rumList.toArray(new ResourceUtilization[1]);
        BulkRumReport bulkRum = new BulkRumReport();
        bulkRum.setResourceUtilization(rumArray);
        return bulkRum;
    }

    /**
     * a helper function to calculate the maximum usage during the time period
     *
     * @param entitlementTag
     * @param startTime
     * @param endTime
     * @return the maximum usage count
     */
    int calculteEntitlementCountInPeriod(String entitlementTag, long startTime, long endTime) {
        // Callers must make sure the tag has a sample list; iterating a missing list throws
        // NullPointerException.
        List<EntitlementUsageLog> usageLogList = entitlementsUsageHistory.get(entitlementTag);
        EntitlementRumLog entRumLog = entitlementRumHistory.get(entitlementTag);
        if (null == entRumLog) {
            // A new entry has lastReportTime 0, so every sample up to startTime counts toward the
            // carried usage.
            entRumLog = new EntitlementRumLog(0L, 0);
            entitlementRumHistory.put(entitlementTag, entRumLog);
        }
        int maxUsage = 0;
        int startUsage = 0;

        //determine the immediate usage right before the measurerent time window
        for (EntitlementUsageLog usageLog : usageLogList) {
            // Stopping at the first later sample assumes samples are in ascending time order.
            if (usageLog.logTime > startTime) {
                break;
            } else {
                if (usageLog.logTime > entRumLog.lastReportTime && usageLog.usageCount > startUsage) {
                    startUsage = usageLog.usageCount;
                }
            }
        }
        maxUsage = startUsage;

        for (EntitlementUsageLog usageLog : usageLogList) {
            if ((usageLog.logTime >= startTime) && (usageLog.logTime <= endTime) && (usageLog.usageCount > maxUsage)) {
                maxUsage = usageLog.usageCount;
            }
        }

        // With no usage since the last report and none in the window, the last nonzero peak is
        // reported again, so usage carries across quiet periods; zero is returned only if no peak
        // was ever recorded.
        if (maxUsage == 0) {
            maxUsage = entRumLog.lastMaxUsage;
        } else {
            entRumLog.lastMaxUsage = maxUsage;
            entitlementRumHistory.put(entitlementTag, entRumLog);
        }
        return maxUsage;
    }

    /**
     * Generate RumPoll
     *
     * @return rumPoll
     */
    public RumPoll generateRumPoll() {
        RumPoll rumPoll = new RumPoll();

        SudiData sudi = new SudiData();
        propogateSudiDataFromUDI(sudi, pdImpl.getUDI());

        Instance prodInst = new Instance();
        prodInst.setSudi(sudi);
        prodInst.setProductInstanceIdentifier(testInfo.getProductInstanceID());
        rumPoll.setInstance(prodInst);

        // IDs of every cached report, whatever their status.
        long[] reportIds = rumReportCache.getReportIDByStatus(RumReportCache.ReportStatus.ALL);

        // Outside Automatic mode, IDs tracked in the poll status map are added too; the set
        // removes duplicates and gives no particular order.
        if (!TechSupportInfo.UtilityReportingMode.Automatic.equals(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getUtilityReportingMode())) {
            Set<Long> mapReportIds = new HashSet<>();
            mapReportIds.addAll(rumReportCache.getRumPollStatusMap().keySet());
            mapReportIds.addAll(Arrays.asList(ArrayUtils.toObject(reportIds)));
            reportIds = ArrayUtils.toPrimitive(mapReportIds.toArray(new Long[0]));
        }

        rumPoll.setReportIds(reportIds);

        rumPoll.setLang(piImpl.getLocale());

        return rumPoll;
    }

    /**
     * @return Rum Report's file name
     */
    String getRumReportFilename() {
        // Multi-tenant agents append the tenant context ID, so each tenant gets its own report
        // file in the trusted store.
        if (!smartAgentRequestHandler.isMultiTenantAgent()) {
            return pdImpl.getTrustedStorePath() + "/" + Constants.RUM_REPORT_FILE;
        }
        return pdImpl.getTrustedStorePath() + "/" + Constants.RUM_REPORT_FILE + "_" + smartAgentRequestHandler.getTenantContextId();
    }

    /**
     * Store a hash map which contains pending RUM reports to a file
     *
     * @param reports   The hash map containing reports to be stored
     * @param filename  The file name where reports will be stored
     */
    public void storePendingRumReports(HashMap<Long, String> reports, String filename){
        // The file is opened for overwrite, so its previous contents are replaced by the
        // serialized map.
        File outFile = new File(filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException e1) {
            log.error("unable to open/create file: " + filename);
            log.debug(e1.getMessage());
        }

        if(fos == null) {
            log.error("unable to open/create file: " + filename);
            return;
        }

        // Writes the map with standard Java serialization through the commons-lang helper;
        // loadPendingRumReports reads the same format.
        SerializationUtils.serialize(reports, fos);
        try {
            fos.close();
        }
        catch (IOException e) {
            log.debug("unable to close FileOutputStream" + filename);
        }
    }

    /**
     * Load a hash map which contains pending RUM reports from a file
     *
     * @param filename  The file name from which reports will be loaded
     * @return  The hash map containing loaded reports
     */
    public HashMap<Long, String> loadPendingRumReports(String filename) {
        File inFile = new File(filename);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inFile);
        } catch (FileNotFoundException e1) {
            log.error("unable to open file: " + filename);
            log.debug(e1.getMessage());
        }
        // A missing file returns null rather than an empty map, so callers must check for null.
        if(fis == null) {
            log.error("unable to open file: " + filename);
            return null;
        }

        // The cast is unchecked; whatever object the file holds is returned as this map type.
        HashMap<Long, String> reports = (HashMap<Long, String>) SerializationUtils.deserialize(fis);
        try {
            fis.close();
        }
        catch (IOException e) {
            log.debug("unable to close FileInputStream" + filename);
        }

        return reports;
    }

    /**
     * Populate SUDI data from UDI Data
     *
     * @param sudi
     * @param udi
     */
    void propogateSudiDataFromUDI(SudiData sudi, UDI udi) {
        // A null target or source leaves the SUDI unchanged rather than failing.
        if (sudi == null || udi == null) {
            return;
        }

        // Copies the seven identity fields one to one from the UDI into the SUDI.
        sudi.setHostId(udi.getHostIdentifier());
        sudi.setMacAddr(udi.getMACAddress());
        sudi.setSuvi(udi.getSUVI());
        sudi.setUdiPid(udi.getPID());
        sudi.setUdiSn(udi.getSN());
        sudi.setUdiVid(udi.getVID());
        sudi.setUuid(udi.getUUID());
    }

    public void clearEntitlementUsage() {
        log.debug("MSLA: clearEntitlementUsage.");
        entitlementUsageLog.clear();
        // Only the usage samples are cleared; the per-tag report history is kept, but
        // generateRumReport returns null for tags without samples.
        entitlementsUsageHistory.clear();
    }

    public RumReportCache getRumReportCache() {
        return rumReportCache;
    }

    public void setRumReportCache(RumReportCache rumReportCache) {
        this.rumReportCache = rumReportCache;
    }

    /**
     * Store the parameters used for a voluntary RUM report
     * @param entitlementTag
     * @param subscriptionId
     * @param startTime
     * @param endTime
     * @param extraAttribsJson
     */
    public void logVoluntaryRumReportParam(String entitlementTag, String subscriptionId, Date startTime, Date endTime, String extraAttribsJson) {
        // A single slot: each call replaces the previous parameters, which the voluntary paths of
        // generateRumReport and generateBulkRumReport then read.
        RumMessageParam rumMessageParam = new RumMessageParam(entitlementTag, subscriptionId, startTime, endTime);
        rumMessageParam.setExtraAttribsJson(extraAttribsJson);
        this.rumMessageParam = rumMessageParam;
    }
}
