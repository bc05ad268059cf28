/*
 * Keeps RUM reports in memory as a map from report id to a RumReport, which pairs a ReportStatus
 * with the report's JSON text, and saves or reloads that whole map. Single-tenant agents persist
 * it to storeFilename by Java serialization. Multi-tenant agents go through the DataStoreManager
 * for their tenant context id, falling back to the file when no datastore plugin is present. The
 * constructor loads any saved map. Adds, status updates and removals change only memory until
 * storeRumReport runs, while clear saves at once.
 */
package com.cisco.nesla.agent.impl.utility;

import com.cisco.elo.common.model.rum.BulkRumReport;
import com.cisco.elo.common.model.rum.ResourceUtilization;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RumReportCache {
    static final Logger log = LoggerFactory.getLogger(RumReportCache.class.getName());

    /**
     * Decides between file and datastore persistence and supplies the tenant id and syslog
     * channel; it must be set before loadRumReport runs.
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;

    /**
     * ALL is a query wildcard: every filter below matches a report whose status equals the
     * argument, or any report when ALL is passed.
     */
    public static enum ReportStatus {
        ALL,
        UNREPORTED,
        UNACK,
        PENDING
    }

    public static class RumReport implements Serializable {
        /**
         * Changing this id makes files written earlier fail to deserialize, and load then returns
         * null.
         */
        private static final long serialVersionUID = 1L;

        ReportStatus status;
        String rumStr;

        public RumReport(ReportStatus status, String reportStr) {
            // The UNREPORTED default is overwritten at once by the status argument, so a null
            // argument leaves the status null, which only an ALL query will match.
            this.status = ReportStatus.UNREPORTED;

            this.status = status;
            this.rumStr = reportStr;
        }

        public ReportStatus getStatus() {
            return status;
        }

        public void setStatus(ReportStatus status) {
            this.status = status;
        }

        public String getRumString() {
            return rumStr;
        }

        public void setResourceUtilization(String reportStr) {
            this.rumStr = reportStr;
        }
    }

    /**
     * After construction this is never null: it starts as an empty map, and loadRumReport swaps in
     * only a non-null loaded map. HashMap iteration order is unspecified, so the lists returned
     * below come in no fixed order.
     */
    private HashMap<Long, RumReport> storedReports;
    /**
     * Starts empty and is filled only through the live map returned by getRumPollStatusMap; it is
     * neither saved nor loaded with the reports.
     */
    private HashMap<Long, TechSupportInfo.RumPollStatus> rumPollStatusMap;
    private String                 storeFilename;

    /**
     * storedReports must exist before loadRumReport, which clears it when a saved map is found.
     * rumPollStatusMap is created afterwards and always starts empty.
     */
    public RumReportCache(SmartAgentRequestHandler smartAgentRequestHandler,String storeFilename) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.storeFilename = storeFilename;
        storedReports = new HashMap<Long, RumReport>();
        loadRumReport();
        rumPollStatusMap = new HashMap<Long, TechSupportInfo.RumPollStatus>();
    }

    /**
     * Converts rum to JSON first; when conversion returns null, nothing is stored and any earlier
     * report under the same id stays.
     */
    public void addRumReport(Long id, ReportStatus status, ResourceUtilization rum) {
        String rumStr = Utility.convertObjToJsonStr(rum);
        if (rumStr != null) {
            addRumReport(id, status, rumStr);
        }
    }

    public void addRumReport(Long id, ReportStatus status, String rumStr) {
        if (storedReports != null) {
            log.debug("addRumReport: " + rumStr);
            // put replaces an existing entry with the same id, status included.
            storedReports.put(id, new RumReport(status, rumStr));
        }
    }

    public List<ResourceUtilization> getResourceUtilizationsByStatus(ReportStatus status) {
        List<ResourceUtilization> finalList = new ArrayList<ResourceUtilization>();

        if (storedReports != null) {
            for (RumReport report: storedReports.values()) {
                if (report.getStatus() == status || status == ReportStatus.ALL) {
                    ResourceUtilization rum = null;
                    try {
                        rum = (ResourceUtilization) Utility.convertStrToJavaObj(report.getRumString(),
                                ResourceUtilization.class);
                    } catch (SmartAgentException e) {
                        log.debug("getResourceUtilizationsByStatus: convertStrToJavaObj error: " + e);
                    }
                    // Reports whose JSON fails to parse are logged at debug level and skipped, so
                    // this list can be shorter than getReportStringByStatus returns for the same
                    // status.
                    if (rum != null) {
                        finalList.add(rum);
                    }
                }
            }
        }
        return finalList;
    }

    /**
     * Get Report String based on status,
     * The Report String is retrieved from the HashMap storedReports
     *
     * @param status
     * @return List of String
     */
    public List<String> getReportStringByStatus(ReportStatus status) {
        List<String> finalList = new ArrayList<String>();

        if (storedReports != null) {
            for (RumReport report: storedReports.values()) {
                if (report.getStatus() == status || status == ReportStatus.ALL) {
                    finalList.add(report.getRumString());
                }
            }
        }
        return finalList;
    }

    /**
     * Get Report String based on reportId.
     * The Report String is retrieved from the HashMap storedReports
     *
     * @param reportId
     * @return List of Report String
     */
    public List<String> getReportStringById(long reportId) {
        List<String> rumReports = new ArrayList<String>();
        if (storedReports != null) {
            // Linear scan comparing long values. Map keys are unique, so it finds at most one
            // match and the list holds zero or one string.
            Iterator iterator = storedReports.keySet().iterator();
            while (iterator.hasNext())
            {
                Long id = (Long) iterator.next();
                if (id.longValue() == reportId)
                {
                    RumReport report = storedReports.get(id);
                    rumReports.add(report.getRumString());
                    break;
                }
            }
        }
        return rumReports;
    }

    /**
     * Get the reportIDs whose report has the given status.
     * There are four possible status:
     *   1. UNREPORTED
     *   2. UNACK
     *   3. PENDING
     *   4. ALL
     * @param status
     * @return an array of long value, the matching ReportIDs
     */
    public long[] getReportIDByStatus(ReportStatus status) {
        List<Long> finalList = new ArrayList<Long>();

        if (storedReports != null) {
            Iterator iterator = storedReports.keySet().iterator();
            while (iterator.hasNext())
            {
                Long id = (Long) iterator.next();
                RumReport report = storedReports.get(id);
                if (report.getStatus() == status || status == ReportStatus.ALL) {
                    finalList.add(id);
                }
            }
        }

        // ArrayUtils.toPrimitive unboxes into long[]; with no matches the result is an empty
        // array, not null.
        Long[] ids = finalList.toArray(new Long[0]);
        return ArrayUtils.toPrimitive(ids);
    }

    /**
     * Get Report based on reportID's status,
     * There are four possible status:
     *   1. UNREPORTED
     *   2. UNACK
     *   3. PENDING
     *   4. ALL
     * @param status
     * @return A HashMap, K is ReportID and V is ReportID status
     */
    public Map<Long, String> getReportByStatus(ReportStatus status) {
        HashMap<Long, String> rumReports = new HashMap<Long, String>();
        if (storedReports != null) {
            Iterator iterator = storedReports.keySet().iterator();
            while (iterator.hasNext())
            {
                Long id = (Long) iterator.next();
                RumReport report = storedReports.get(id);
                if (report.getStatus() == status || status == ReportStatus.ALL) {
                    // The value is the enum constant's name: a report marked UNACK maps to the
                    // string UNACK.
                    rumReports.put(id, report.getStatus().toString());
                }
            }
        }
        return rumReports;
    }

    /**
     * Get Report based on specific reportId
     * @param reportId
     * @return A HashMap, K is ReportID and V is ReportID status
     */
    public Map<Long, String> getReportById(long reportId) {
        Map<Long, String> rumReports = new HashMap<Long, String>();
        if (storedReports != null) {
            Iterator iterator = storedReports.keySet().iterator();
            while (iterator.hasNext())
            {
                Long id = (Long) iterator.next();
                // Same scan as getReportStringById; the map holds one entry, or none when the id
                // is absent.
                if (id.longValue() == reportId)
                {
                    RumReport report = storedReports.get(id);
                    rumReports.put(id, report.getStatus().toString());
                    break;
                }
            }
        }
        return rumReports;
    }

    /**
     * Unknown ids are ignored; the change lives in memory only until storeRumReport.
     */
    public void updateRumReportStatus(long id, ReportStatus status) {
        if (storedReports != null) {
            RumReport report = storedReports.get(id);
            if (report != null) {
                report.setStatus(status);
            }
        }
    }

    /**
     * Update all the report status for this HashMap
     * @param status
     */
    public void updateRumReportStatus(ReportStatus status) {
        // Sets the same status on every report. Passing ALL stores ALL as each status, after which
        // only ALL queries match them.
        for (Map.Entry<Long, RumReport> entry : storedReports.entrySet()) {
            RumReport report = entry.getValue();
            if (report != null) {
                report.setStatus(status);
            }
        }
    }

    /**
     * Remove report, based on specific reportID
     * @param id The reportID
     */
    public void removeRumReport(long id) {
        // Removing an absent id has no effect; the change is not persisted until storeRumReport.
        storedReports.remove(id);
    }

    /**
     * Parses every matching report and packs the results into one BulkRumReport. Unparsable
     * entries are skipped, and no matches give an empty array, never null.
     */
    public  BulkRumReport mergeToBulkRumReport(ReportStatus status) {
        BulkRumReport bulkRum = new BulkRumReport();
        List<ResourceUtilization> rumList = new ArrayList<ResourceUtilization>();

        for (RumReport report: storedReports.values()) {
           if (report.getStatus() == status || status == ReportStatus.ALL) {
                ResourceUtilization res = null;
                try {
                    res = (ResourceUtilization) Utility.convertStrToJavaObj(
                            report.getRumString(),
                            ResourceUtilization.class);
                } catch (SmartAgentException e) {
                    log.debug("mergeToBulkRumString: convertStrToJavaObj error: " + e);
                }
                if (res != null) {
                    rumList.add(res);
                }
            }
       }
       bulkRum.setResourceUtilization(rumList.toArray(new ResourceUtilization[rumList.size()]));
       log.debug("mergeToBulkRumReport: " + bulkRum);

       return bulkRum;
    }

    /**
     * Writes the whole map to storeFilename, replacing the file. Errors are logged, never thrown,
     * so callers cannot tell whether the write succeeded.
     */
    public void store() {
        if (storedReports == null) {
            return;
        }

        File outFile = new File(storeFilename);
        FileOutputStream  fos = null;
        try {
            // Opening the stream truncates any existing file, so if serialization then fails, the
            // earlier contents are already gone.
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException e1) {
            //
            // Cannot open file or create new file
            //
            log.error("unable to open/create file: " + storeFilename);
            log.debug(e1.getMessage());
        }

        if (fos == null) {
            log.error("unable to open/create file: " + storeFilename);
            return;
        }

        try {
            SerializationUtils.serialize(storedReports, fos);
        } catch (Exception e) {
            log.debug("unable to serialize RumReportCache: " + e);
        }

        try {
            fos.close();
        } catch (IOException e) {
            log.debug("unable to close FileOutputStream" + storeFilename);
        }
    }

    /**
     * Returns the map read from storeFilename, or null when the file is missing or cannot be
     * deserialized; it does not touch storedReports.
     */
    public HashMap<Long, RumReport> load() {
        File inFile = new File(storeFilename);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(inFile);
        } catch (FileNotFoundException e1) {
            //
            // File doesn't exist
            //
            log.debug("unable to open file: " + storeFilename + " : " + e1.getMessage());
        }
        if (fis == null) {
            log.debug("unable to open file: " + storeFilename);
            return null;
        }

        HashMap<Long, RumReport> rumMap = null;
        try {
            // The generic deserialize result is cast to the declared map type; any exception here
            // is caught and leaves rumMap null.
            rumMap = SerializationUtils.deserialize(fis);
        } catch (Exception e) {
            log.debug("unable to deserialize RumReportCache: " + e.getMessage());
        }

        try {
            fis.close();
        } catch (IOException e) {
            log.debug("unable to close FileInputStream" + storeFilename);
        }

        return rumMap;
    }

    /**
     * Empties the map and saves the empty map straight away, unlike removeRumReport.
     */
    public void clear() {
        storedReports.clear();
        storeRumReport();
    }

    /**
     * Get RumPollStatus, based on RumReport ID
     * @param reportId
     * @return RumPollStatus
     */
    public TechSupportInfo.RumPollStatus getRumPollStatusByReportId(long reportId) {
        // Linear scan over keys by long value; returns null when the id has no poll status.
        if (rumPollStatusMap != null) {
            for (Long keyId: rumPollStatusMap.keySet())
            {
                if (keyId.longValue() == reportId)
                {
                    return rumPollStatusMap.get(keyId);
                }
            }
        }
        return null;
    }

    /**
     * Chooses the target: the file for single-tenant agents, the DataStoreManager for multi-tenant
     * agents that have a plugin, and the file again when that plugin is missing.
     */
    public void storeRumReport() {
        log.debug("Storing rum report");
        if(!smartAgentRequestHandler.isMultiTenantAgent())
            store();
        else {
            DataStoreManager dataStoreManager = smartAgentRequestHandler.getDSManager();
            if(dataStoreManager.getDSPlugin() != null) {
                try {
                    dataStoreManager.saveRumReport(storedReports, smartAgentRequestHandler.getTenantContextId());
                } catch (Exception e) {
                    // A datastore failure is logged and sent as a DB_OPERATION_FAILURE syslog;
                    // there is no retry or file fallback in that case.
                    log.error("Error: " + e.getMessage());
                    smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE,e.getMessage());
                }
            } else {
                //fall back to local.
                store();
            }
        }
    }

    /**
     * Mirrors storeRumReport's choice of source. A null result, whether from a missing file, a
     * failed read or a datastore error, leaves the current map as is.
     */
    public void loadRumReport() {
        HashMap<Long, RumReport> rumMap = null;
        if(!smartAgentRequestHandler.isMultiTenantAgent())
            rumMap = load();
        else {
            DataStoreManager dataStoreManager = smartAgentRequestHandler.getDSManager();
            if (dataStoreManager.getDSPlugin() != null) {
                try {
                    rumMap = dataStoreManager.loadRumReport(smartAgentRequestHandler.getTenantContextId());
                } catch (Exception e) {
                    log.error("Error: " + e.getMessage());
                    smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
                }
            } else {
                //fall back to local.
                rumMap = load();
            }
        }

        // A loaded map replaces the current one outright rather than merging, so reports added
        // before a reload are dropped.
        if(rumMap != null){
            log.debug("Loaded rum report/s: "+rumMap.toString());
            storedReports.clear();
            storedReports = null;
            storedReports = rumMap;
        }
    }

    /**
     * Returns the live map, not a copy, so callers add and remove poll statuses through it.
     */
    public HashMap<Long, TechSupportInfo.RumPollStatus> getRumPollStatusMap() {
        return rumPollStatusMap;
    }

 }
