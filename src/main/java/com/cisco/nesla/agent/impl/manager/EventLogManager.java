/*
 * Event records are formatted on the caller's thread, put on an unbounded blocking queue, and
 * written to size-rotated files by one daemon thread. The folder and size limit come from the
 * platform object; init reads both and seeds the bookkeeping from the folder's existing files.
 * That bookkeeping is a name-to-size map plus a queue of file names, oldest first, shared by the
 * writer, the reset method and the public getters. Each write appends to the current file or
 * starts a new one, then deletes files from the head of the queue while the running total is at or
 * above the limit. Callers can also build a UDI string and read a log file's lines back, newest
 * first.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogManager {

    final static Logger log = LoggerFactory.getLogger(EventLogManager.class);
    final static String space = " ";
    final static String newLine = "\n";
    final static String doubleQuote = "\"";
    private final static String extension = ".log";

    private IPlatformDependent pdImpl;
    private String logFilePath;
    private long logMaxSize;
    /**
     * Per-file rotation size, 100 × 1024 = 102400, measured in string length as counted by
     * writeToLogFile.
     */
    private long eachLogFileSize = 1024*100;

    /**
     * Running total of all tracked files; writeToLogFile adds to it on each write and subtracts as
     * files are dropped.
     */
    private long totalExistLogFileSize = 0;
    private long currentLogFileSize = 0;
    /**
     * Null until the first write, and again after a reset or after the last tracked file is
     * removed; a null name makes the next write start a new file.
     */
    private String currentLogFileName = null;
    private String udi;

    /**
     * In the shown code only SAEventRegular is used, as the prefix of log file names.
     */
    public enum EventLogType {
        Invalid,
        SAEventBoot,
        SAEventAuth,
        SAEventRegister,
        SAEventRegular;
    }

    /**
     * Checked at the top of each dispatcher loop; the loop exits once it is true.
     */
    private boolean dispatcherStopped;

    private Thread logDispatcherThread;
    private BlockingQueue<String> logQueue;

    /**
     * Name-to-size map for tracked files; a size is added or updated whenever that file is written
     * to.
     */
    private Map<String, Long> fileMap = new HashMap<String, Long>();
    /**
     * File names in creation order; the head is the oldest file and the next one deleted.
     */
    private Queue<String> fileQueue = new LinkedList<String>();

    /**
     * Drains logQueue one record at a time. An interrupt ends the thread, while any other
     * exception from take leaves the record null and the loop goes on.
     */
    class LogDispatcher implements Runnable {

        @Override
        public void run() {
            while (true) {
                if (dispatcherStopped) {
                    break;
                }
                String eventLog = null;

                if (Thread.currentThread().isInterrupted()) {
                    log.debug("LogDispatcher thread is interrupted, return from run()");
                    return;
                }
                try {
                    // Blocks until a record is queued.
                    eventLog = logQueue.take();
                    log.debug("take from logQueue: " + eventLog);
                } catch (InterruptedException e1) {
                    log.debug("BlockingDeque.take() is interrupted");
                    return;
                } catch (Exception e2) {
                    log.debug("BlockingDeque.take() exception: " + e2.getMessage());
                }
                if (eventLog != null) {
                    writeToLogFile(eventLog);
                }
            }
        }
    }

    /**
     * The daemon thread is started before init, so it can be waiting on the queue already; being a
     * daemon, it does not keep the JVM alive.
     */
    public EventLogManager(IPlatformDependent pdImpl) {
        this.pdImpl = pdImpl;

        logQueue = new LinkedBlockingQueue<String>();
        logDispatcherThread = new Thread(new LogDispatcher());
        logDispatcherThread.setDaemon(true);
        logDispatcherThread.start();
        dispatcherStopped = false;

        init();
    }

    /**
     * Fields change only when the folder exists; otherwise they keep their previous values, so
     * logFilePath stays null on a first call and writes are refused.
     */
    private void init() {
        File theEventPathFolder = new File(pdImpl.getEventLogPath());
        if (theEventPathFolder.exists()) {
            logFilePath = pdImpl.getEventLogPath();
            logMaxSize = pdImpl.getEventLogMaxSize();
            fileMap.clear();
            fileQueue.clear();
            currentLogFileSize = 0;
            currentLogFileName = null;
            totalExistLogFileSize = calculateExistingLogFileSize(theEventPathFolder);
        }
    }

    /**
     * Joins each non-blank field, trimmed, as "KEY:value" in a fixed order, separated by commas.
     * For example, PID " ABC " and SN "123" with all else blank give "PID:ABC,SN:123". All fields
     * blank gives an empty string; a null UDI gives null.
     */
    public String buildUDI(UDI theUDI) {
        if (theUDI != null) {
            List<String> theUDIItems = new ArrayList<String>();

            if (StringUtils.isNotBlank(theUDI.getPID())) {
                theUDIItems.add("PID:" + theUDI.getPID().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getSN())) {
                theUDIItems.add("SN:" + theUDI.getSN().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getVID())) {
                theUDIItems.add("VID:" + theUDI.getVID().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getSUVI())) {
                theUDIItems.add("SUVI:" + theUDI.getSUVI().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getUUID())) {
                theUDIItems.add("UUID:" + theUDI.getUUID().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getMACAddress())) {
                theUDIItems.add("MACAddress:" + theUDI.getMACAddress().trim());
            }
            if (StringUtils.isNotBlank(theUDI.getHostIdentifier())) {
                theUDIItems.add("HostIdentifier:" + theUDI.getHostIdentifier().trim());
            }

            StringBuilder re = new StringBuilder();
            for (int i = 0; i < theUDIItems.size(); i++) {
                if (i != 0) {
                    re.append(",");
                }
                re.append(theUDIItems.get(i));
            }
            return re.toString();
        }

        return null;
    }

    /**
     * The record is built here, on the caller's thread. put on an unbounded LinkedBlockingQueue
     * does not wait for space; if the thread is interrupted, the record is logged as failed and
     * dropped.
     */
    public void saveEventLog(SmartAgentEventLog eventName, HashMap<String, String> additionalData, String tenantContextId) {
        String eventLog = buildEventLog(eventName.name(), additionalData, tenantContextId);
        try {
            logQueue.put(eventLog);
        } catch (InterruptedException e) {
            log.debug("failed to put event log to logQueue");
        }
    }

    /**
     * Builds "timestamp name [tenantId=t] [k="v" ...]" plus a newline. The tenant part is left out
     * only for "N.A." in any case, so a null tenant is written as tenantId=null. Pairs follow
     * HashMap iteration order, each followed by a space; e.g. {a=1} adds a="1" and a trailing
     * space.
     */
    private String buildEventLog(String eventName, HashMap<String, String> additionalData, String tenantContextId) {
        Date date = new Date();
        Timestamp time = new Timestamp(date.getTime());
        // A new formatter per call, so no SimpleDateFormat instance is shared between caller
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        String timestamp = sdf.format(time);

        StringBuilder eventLog = new StringBuilder();
        eventLog.append(timestamp);
        eventLog.append(space);
        eventLog.append(eventName);

        if (!"N.A.".equalsIgnoreCase(tenantContextId)) {
            eventLog.append(space);
            eventLog.append("tenantId=" + tenantContextId);
        }

        if (additionalData != null) {
            StringBuilder addlData = new StringBuilder();
            Set<Entry<String, String>> set = additionalData.entrySet();
            for (Entry<String, String> entry : set) {
                addlData.append(entry.getKey());
                addlData.append("=");
                addlData.append(doubleQuote);
                addlData.append(entry.getValue());
                addlData.append(doubleQuote);
                addlData.append(space);
            }
            eventLog.append(space);
            eventLog.append(addlData.toString());
        }
        eventLog.append(newLine);

        return eventLog.toString();
    }

    /**
     * Synchronized with resetAfterClearEventLog, so a reset cannot run between updating the
     * counters and deleting files.
     */
    private synchronized void writeToLogFile(String eventLog) {
        int currentLogSize = eventLog.length();
        // When the platform's path or limit has changed, the folder is rescanned and the tracking
        // is rebuilt before writing.
        if(!pdImpl.getEventLogPath().equals(logFilePath) || logMaxSize != pdImpl.getEventLogMaxSize()) {
            init();
        }
        if (logFilePath == null) {
            log.error("event log folder does not exist: " + pdImpl.getEventLogPath());
            return;
        }
        //if event log file is bigger than eachLogFileSize, create another event log file 
        long logRotateSize = (logMaxSize < eachLogFileSize)? logMaxSize : eachLogFileSize;

        // The record would overflow the current file: freeze its size in the map and start a new
        // file holding just this record. Example: limit 102400, current size 102390 and a 20-char
        // record give 102410, so a new file is started.
        if (currentLogFileSize+currentLogSize > logRotateSize) {
            fileMap.put(currentLogFileName, currentLogFileSize);
            currentLogFileName = generateLogFileName();
            fileQueue.add(currentLogFileName);
            String filename = logFilePath + "/" + currentLogFileName;
            appendEventLogToFile(filename, eventLog);
            currentLogFileSize = currentLogSize;

        } else if (currentLogFileSize+currentLogSize == logRotateSize){
            String filename = logFilePath + "/" + currentLogFileName;
            appendEventLogToFile(filename, eventLog);
            currentLogFileSize += currentLogSize;
            fileMap.put(currentLogFileName, currentLogFileSize);

        } else {
            // First write, or first after a reset or after the last tracked file was removed.
            if (currentLogFileName == null) {
                currentLogFileName = generateLogFileName();
                fileQueue.add(currentLogFileName);
            }
            String filename = logFilePath + "/" + currentLogFileName;
            appendEventLogToFile(filename, eventLog);
            currentLogFileSize += currentLogSize;
            fileMap.put(currentLogFileName, currentLogFileSize);

        }
        totalExistLogFileSize += currentLogSize;

        // Deletion threshold: logMaxSize if it is below one file's size, otherwise logMaxSize
        // minus one file's size. Example: a max of 1048576 gives 1048576 − 102400 = 946176.
        logRotateSize = (logMaxSize < eachLogFileSize)? logMaxSize : logMaxSize - eachLogFileSize;

        // delete the oldest log files until the total size drops below the limit
        while (totalExistLogFileSize >= logRotateSize) {
            String fileName = fileQueue.peek();
            String file = logFilePath + "/" + fileName;

            File logFile = new File(file);

            // A successful delete subtracts the size and dequeues the name only when the map holds
            // an entry for that name.
            if (logFile.delete()) {
                if (null != fileMap.get(fileName)){
                    totalExistLogFileSize -= fileMap.get(fileName);
                    fileMap.remove(fileName);
                    fileQueue.poll();

                    // With nothing left tracked, the next write starts a fresh file.
                    if (fileQueue.isEmpty() || fileMap.isEmpty()) {
                        currentLogFileSize = 0;
                        currentLogFileName = null;
                    }
                }
            } else {
                // A failed delete drops the name from the queue and its size from the total.
                // The loop ends once the queue or the map is empty.
                if (fileQueue.isEmpty() || fileMap.isEmpty()) {
                    break;
                }
                Long failedSize = fileMap.remove(fileName);
                if (failedSize != null) {
                    totalExistLogFileSize -= failedSize;
                }
                fileQueue.poll();
                if (fileQueue.isEmpty() || fileMap.isEmpty()) {
                    currentLogFileSize = 0;
                    currentLogFileName = null;
                }
            }
        }
    }

    /**
     * Opens in append mode, creating the file if it is absent, using the platform default charset.
     * An IOException is logged and the record is lost, while the caller's counters still count it.
     */
    private void appendEventLogToFile(String fileName, String eventLog) {
        try {
            FileWriter fw = new FileWriter(fileName, true);
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write(eventLog);
            bw.close();
        }
        catch (IOException e) {
            log.error("unable to append event log to file: " + fileName);
        }

    }

    /**
     * Builds "SAEventRegular" + yyyyMMdd_HHmmss + ".log". Two names made within the same second
     * are equal, so both records land in the same file.
     */
    private String generateLogFileName() {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String logFileName = EventLogType.SAEventRegular.name()+ sdf.format(timestamp) + extension;

        return logFileName;
    }

    /**
     * Counts only regular files whose names start with the SAEventRegular prefix, and adds each to
     * the map and queue in sorted order, so the queue's head is the oldest. It does not clear the
     * map or queue first; init does that. A non-directory or empty folder gives 0.
     */
    public long calculateExistingLogFileSize(File folder) {

        long length = 0L;

        if(folder.isDirectory() && folder.listFiles().length!=0) {

            File[] files = sortFilesByFileName(folder.listFiles());
            for(File file : files){
                if(file.isFile() && file.getName().startsWith(EventLogType.SAEventRegular.name())){
                    fileMap.put(file.getName(), file.length());
                    fileQueue.add(file.getName());
                    length += file.length();
                }
            }
        }
        return length;
    }

    /**
     * Sorts the given array in place and returns it. The key joins the digits between the prefix
     * and the underscore with those between the underscore and the last dot; e.g.
     * "SAEventRegular12_34.log" gives 1234. Names that fail to parse get 0 and sort first.
     */
    public File[] sortFilesByFileName(File[] files) {
        Arrays.sort(files, new Comparator<File>() {

            public int compare(File f1, File f2) {
                long l1 = extractNumber(f1.getName());
                long l2 = extractNumber(f2.getName());
                return Long.valueOf(l1).compareTo(l2);
            }

            private long extractNumber(String name) {
                long l = 0l;
                try {
                    int s = EventLogType.SAEventRegular.name().length();
                    int m = name.indexOf('_');
                    int e = name.lastIndexOf('.');
                    String number = name.substring(s, m)+name.substring(m+1, e);
                    l = Long.parseLong(number);
                } catch(Exception e) {
                    l = 0;
                }
                return l;
            }
        });
        return files;
    }

    public String getLogFilePath() {
        return this.logFilePath;
    }

    public long getLogMaxSize() {
        return this.logMaxSize;
    }

    public long getExistingFileSize() {
        return this.totalExistLogFileSize;
    }

    public String getUDI() {
        return udi;
    }

    public void setUDI(String udi) {
        this.udi = udi;
    }

    /**
     * Returns the internal queue itself, so changes made by the caller alter the deletion order.
     */
    public Queue<String> getFileQueue() {
        return this.fileQueue;
    }

    /**
     * Only the in-memory tracking is cleared; no files are touched, and the next write starts a
     * new file.
     */
    public synchronized void resetAfterClearEventLog() {
        this.totalExistLogFileSize = 0;
        this.currentLogFileSize = 0;
        this.currentLogFileName = null;

        fileMap.clear();
        fileQueue.clear();
    }

    /**
     * The path is resolved against the current logFilePath. The FileInputStream only checks that
     * the file opens: if it does not, null is returned. Lines are then read as UTF-8 and sorted in
     * descending string order, which puts the newest first because each line begins with the
     * timestamp. A read error returns an empty list.
     */
    public List<String> loadEventFromLogFile(String filename) {
        List<String> events = new ArrayList<String>();
        String eventLogFileName = this.getLogFilePath() + "/" + filename;

        File inFile = new File(eventLogFileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            log.error("unable to open file: " + eventLogFileName);
            log.debug(e.getMessage());
        }

        if (fis == null) {
            log.error("unable to open file: " + eventLogFileName);
            return null;
        }
        try {
            events = Files.readAllLines(Paths.get(eventLogFileName), StandardCharsets.UTF_8);
            Collections.sort(events, Collections.reverseOrder());

        } catch (IOException e) {
            log.error("unable to read file: " + eventLogFileName);
        }

        try {
            fis.close();
        }catch(IOException ioe) {
            log.debug("unable to close FileInputStream" + eventLogFileName);
        }
        return events;
    }

}
