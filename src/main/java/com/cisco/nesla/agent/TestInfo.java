/*
 * Holds one mutable record of agent state: lifecycle state, registration, authorization,
 * evaluation, PLR, conversion, utility and RUM reporting, and export-authorization request and
 * return outcomes, each behind a plain getter and setter. Both constructors run init, which sets
 * the state to UNCONFIGURED, the PLR status to NONE, the evaluation period to a shared default,
 * most timestamps to the epoch, and creates three empty maps. Transport mode, URL and DualURL are
 * not stored; they are read live through the request handler's comm object and come back null when
 * either link is missing. Three helper methods treat any Map<String, Set<String>> passed to them
 * as a multimap, which suits the two such maps this object holds.
 */
package com.cisco.nesla.agent;

import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.impl.PollMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.manager.ExportControlManager;
import com.cisco.nesla.agent.impl.utility.DualURL;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Plain state holder with no locking; callers that share one instance across threads must
 * coordinate access themselves.
 */
public class TestInfo {
    /**
     * Starts as UNCONFIGURED from init and can be replaced through either setCurrentState or the
     * deprecated integer setter.
     */
    private TechSupportInfo.SmartAgentState currentState;
    private boolean isEnabled;
    private boolean serverIdCheckEnabled;
    private String productInstanceID;
    private Date registrationLastRenew;
    private Date registrationInit;
    private Date registrationNextRenew;
    private Date registrationExpire;
    private boolean registrationFailed;
    private String registrationFailedReason;
    private boolean registrationRenewFailed;
    private String registrationRenewFailedReason;
    private String smartAccountName;
    private String virtualAccountName;
    private boolean allowRestricted;
    private Date authorizationInit;
    private Date authorizationLast;
    private Date authorizationNext;
    private boolean authorizationFailed;
    private String authorizationFailedReason;
    private Date authorizationDeadline;
    private Date authorizationExpiredAt;
    private Date oocStartAt;
    private String componentVersion;
    /**
     * Seeded from TechSupportInfo.DEFAULT_EVAL_PERIOD in init; the unit is whatever that constant
     * and its callers use.
     */
    private long evaluationPeriodRemaining;
    private boolean inEvaluation;
    private Date evaluationExpiredAt;
    private boolean registrationAttempt;
    private boolean plrEnabled;
    private ISmartAgentPLR.PLRStatus plrStatus;
    private String plrRequestCode;
    private String confirmationCode;
    private String plrAuthorizationCode;
    private String plrReturnCode;
    private int plrSequence;
    private Date plrInProgressStartTime;
    /**
     * Initialised at declaration rather than in init, so it starts true under both constructors.
     */
    private boolean isAutoConversionEnabled = true;
    /**
     * Also set at declaration, so a fresh object reports that conversion has not started until a
     * caller changes it.
     */
    private SmartAgentConversionStatus conversionStatus = SmartAgentConversionStatus.SmartAgentConversionNotStarted;
    private Date conversionInitialTime;
    private boolean conversionFailed;
    private String conversionFailureMessage;
    private Date conversionNextTime;
    /**
     * Stays 0 until set, because init does not touch it.
     */
    private long pollId;
    private boolean utilityEnabled;
    private long currentRumReportID;
    /**
     * Keyed by a Long id; toString prints only the values, so the keys never show up in log
     * output.
     */
    private Map<Long, PollMessageParam> pollParamMap;
    private TechSupportInfo.UtilityReportingMode utilityReportingMode;
    /**
     * Null under the no-argument constructor; the transport, URL and DualURL getters check for
     * that before dereferencing.
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private String customId;
    private Location location;
    private DataPrivacy privacy;
    private Date sendRumReportLast;
    private Date sendRumReportNext;
    private boolean sendRumReportFailed;
    private String sendRumReportFailedReason;
    private Date exportAuthRequestLast;
    private ExportControlManager.ExportAuthorizationStatus exportAuthRequestStatus;
    private String exportAuthRequestFailedReason;
    private Date exportAuthRequestNext;
    /**
     * Maps a key to a set of strings and is meant to be edited with addValueToMapSet,
     * removeValueFromMapSet and isValueInMapSet.
     */
    private Map<String, Set<String>> featuresAuthorizedMap;
    private Date exportAuthReturnLast;
    private ExportControlManager.ExportAuthorizationStatus exportAuthReturnStatus;
    private String exportAuthReturnFailedReason;
    private Date exportAuthReturnNext;
    /**
     * Same multimap shape as featuresAuthorizedMap; init creates it empty so the helpers and
     * toString can be used right away.
     */
    private Map <String, Set<String>> returnKeysInProcessMap;

    /**
     * Stores the handler first and then runs init; init never touches the handler, so the derived
     * getters work at once when a non-null handler is passed.
     */
    public TestInfo(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        init();
    }

    /**
     * Leaves the handler null, so getTransportMode, getHttpURL and getDualURL return null until
     * setSmartAgentRequestHandler supplies one.
     */
    public TestInfo() {
        this.smartAgentRequestHandler = null;
        init();
    }
    
    /**
     * Fields not set here keep Java defaults: strings and plrInProgressStartTime, location,
     * privacy, both export statuses and utilityReportingMode are null, and the booleans are false.
     * Each date gets its own new Date(0) rather than sharing one instance, because Date is mutable
     * and a setTime on one field must not change the others. Until a setter replaces them, these
     * getters return the epoch and not null.
     */
    private void init() {
        currentState = TechSupportInfo.SmartAgentState.UNCONFIGURED;
        plrStatus = ISmartAgentPLR.PLRStatus.NONE;
        // Copies the shared default, so each new object starts with a full evaluation period no
        // matter what earlier instances consumed.
        evaluationPeriodRemaining = TechSupportInfo.DEFAULT_EVAL_PERIOD;
        registrationLastRenew = new Date(0); 
        registrationInit = new Date(0); 
        registrationNextRenew = new Date(0); 
        registrationExpire = new Date(0);
        authorizationInit = new Date(0);
        authorizationLast = new Date(0);
        authorizationNext = new Date(0);
        authorizationDeadline = new Date(0);
        authorizationExpiredAt = new Date(0);
        oocStartAt =new Date(0);
        evaluationExpiredAt = new Date(0);
        conversionInitialTime = new Date(0);
        conversionNextTime = new Date(0);
        // Both counters restart at zero for each new object.
        plrSequence = 0;
        currentRumReportID = 0;

        sendRumReportLast = new Date(0); 
        sendRumReportNext = new Date(0); 
        exportAuthRequestLast = new Date(0); 
        exportAuthRequestNext = new Date(0); 
        // All three maps are created here. Without this, the first addValueToMapSet on a getter's
        // map, or the values() calls in toString, would dereference null on a fresh object.
        featuresAuthorizedMap = new HashMap<>();
        exportAuthReturnLast = new Date(0); 
        exportAuthReturnNext = new Date(0); 
        returnKeysInProcessMap = new HashMap<>(); 
        pollParamMap = new HashMap<>(); 
    }

    public String getProductInstanceID() {
        return productInstanceID;
    }

    public void setProductInstanceID(String pid) {
        productInstanceID = pid;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    public void setComponentVersion(String compVesion) {
        this.componentVersion = compVesion;
    }

    public TechSupportInfo.SmartAgentState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(TechSupportInfo.SmartAgentState state) {
        this.currentState = state;
    }

    /**
     * Returns currentState.getValue(), so it throws NullPointerException if the state was set to
     * null. JsonIgnore and XmlTransient keep this numeric view out of JSON and XML, so the state
     * is written only once, through getCurrentState.
     */
    @JsonIgnore
    @XmlTransient
    @Deprecated
    public int getCurrentStateId() {
        return currentState.getValue();
    }

    /**
     * Converts the integer through SmartAgentState.valueOf(int) and replaces the whole state; how
     * it handles an unknown value is up to that method. JsonIgnore stops Jackson from using it as
     * a property setter.
     */
    @JsonIgnore
    @Deprecated
    public void setCurrentStateId(int currentStateId) {
        this.currentState = TechSupportInfo.SmartAgentState.valueOf(currentStateId);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }


    /**
     * Both null checks run before getCommImpl is dereferenced. With no handler, or a handler whose
     * comm object is null, the result is null rather than an exception. Otherwise it delegates to
     * the comm object's transport mode, which is computed live and never cached here.
     */
    @JsonIgnore
    public TechSupportInfo.TransportMode getTransportMode() {
        return (smartAgentRequestHandler==null)
                ||(smartAgentRequestHandler.getCommImpl()==null) ? null
                : smartAgentRequestHandler.getCommImpl().getTransportMode();
    }

    /**
     * Same guard as getTransportMode: null when the handler or its comm object is missing,
     * otherwise the comm object's current URL. JsonIgnore keeps this live value out of JSON.
     */
    @JsonIgnore
    public String getHttpURL() {
        return (smartAgentRequestHandler==null)
                ||(smartAgentRequestHandler.getCommImpl()==null) ? null
                : smartAgentRequestHandler.getCommImpl().getURL();
    }

    public long getEvaluationPeriodRemaining() {
        return evaluationPeriodRemaining;
    }

    public void setEvaluationPeriodRemaining(long evaluationPeriodRemaining) {
        this.evaluationPeriodRemaining = evaluationPeriodRemaining;
    }

    public Date getRegistrationLastRenew() {
        return registrationLastRenew;
    }

    public void setRegistrationLastRenew(Date regLastRenew) {
        this.registrationLastRenew = regLastRenew;
    }

    public Date getRegistrationInit() {
        return registrationInit;
    }

    public void setRegistrationInit(Date registrationInit) {
        this.registrationInit = registrationInit;
    }

    public Date getRegistrationNextRenew() {
        return registrationNextRenew;
    }

    public void setRegistrationNextRenew(Date regNextRenew) {
        this.registrationNextRenew = regNextRenew;
    }

    public Date getRegistrationExpire() {
        return registrationExpire;
    }

    public void setRegistrationExpire(Date regExpire) {
        this.registrationExpire = regExpire;
    }

    /**
     * Holds only the flag; the explanatory text lives in registrationFailedReason and is set
     * separately, so the two can disagree unless callers update both.
     */
    public boolean isRegistrationFailed() {
        return registrationFailed;
    }

    public void setRegistrationFailed(boolean regFailed) {
        this.registrationFailed = regFailed;
    }

    public boolean isServerIdCheckEnabled() {
        return serverIdCheckEnabled;
    }

    public void setServerIdCheckEnabled(boolean serverIdCheckEnabled) {
        this.serverIdCheckEnabled = serverIdCheckEnabled;
    }

    public String getRegistrationFailedReason() {
        return registrationFailedReason;
    }

    public void setRegistrationFailedReason(String registrationFailedReason) {
        this.registrationFailedReason = registrationFailedReason;
    }

    /**
     * Kept apart from registrationFailed, so an initial registration failure and a renewal failure
     * are tracked independently.
     */
    public boolean isRegistrationRenewFailed() {
        return registrationRenewFailed;
    }

    public void setRegistrationRenewFailed(boolean regRenewFailed) {
        this.registrationRenewFailed = regRenewFailed;
    }

    public String getRegistrationRenewFailedReason() {
        return registrationRenewFailedReason;
    }

    public void setRegistrationRenewFailedReason(String registrationRenewFailedReason) {
        this.registrationRenewFailedReason = registrationRenewFailedReason;
    }

    public Date getAuthorizationInit() {
        return authorizationInit;
    }

    public void setAuthorizationInit(Date authInit) {
        this.authorizationInit = authInit;
    }

    public Date getAuthorizationLast() {
        return authorizationLast;
    }

    public void setAuthorizationLast(Date authLast) {
        this.authorizationLast = authLast;
    }

    public Date getAuthorizationNext() {
        return authorizationNext;
    }

    public void setAuthorizationNext(Date authNext) {
        this.authorizationNext = authNext;
    }

    /**
     * Paired with authorizationFailedReason, which has its own setter; clearing the flag leaves
     * the old reason text in place.
     */
    public boolean isAuthorizationFailed() {
        return authorizationFailed;
    }

    public void setAuthorizationFailed(boolean authFailed) {
        this.authorizationFailed = authFailed;
    }

    public String getAuthorizationFailedReason() {
        return authorizationFailedReason;
    }

    public void setAuthorizationFailedReason(String authorizationFailedReason) {
        this.authorizationFailedReason = authorizationFailedReason;
    }

    public Date getAuthorizationDeadline() {
        return authorizationDeadline;
    }

    public void setAuthorizationDeadline(Date authDeadline) {
        this.authorizationDeadline = authDeadline;
    }

    public String getSmartAccountName() {
        return smartAccountName;
    }

    public void setSmartAccountName(String smartAccountName) {
        this.smartAccountName = smartAccountName;
    }

    public String getVirtualAccountName() {
        return virtualAccountName;
    }

    public void setVirtualAccountName(String virtualAccountName) {
        this.virtualAccountName = virtualAccountName;
    }

    public boolean isRegistrationAttempt() {
        return registrationAttempt;
    }

    /**
     * Writes the same field as setIsRegistrationAttempt; the two setters behave the same and exist
     * side by side.
     */
    public void setRegistrationAttempt(boolean isFirstRegAttempt) {
        this.registrationAttempt = isFirstRegAttempt;
    }

    /**
     * Alias of setRegistrationAttempt, also writing registrationAttempt.
     */
    public void setIsRegistrationAttempt(boolean isRegistrationAttempt) {
        this.registrationAttempt = isRegistrationAttempt;
    }

    public Date getEvaluationExpiredAt() {
        return evaluationExpiredAt;
    }

    /**
     * Unlike the other setters it returns the Date it just stored, so a caller can assign and use
     * the value in one expression.
     */
    public Date setEvaluationExpiredAt(Date evalExpired) {
        this.evaluationExpiredAt = evalExpired;
        return evalExpired;
    }

    public boolean isInEvaluation() {
        return inEvaluation;
    }

    public void setInEvaluation(boolean inEval) {
        this.inEvaluation = inEval;
    }

    public Date getAuthorizationExpiredAt() {
        return authorizationExpiredAt;
    }

    public void setAuthorizationExpiredAt(Date authExpiredAt) {
        this.authorizationExpiredAt = authExpiredAt;
    }

    /**
     * Reads the same oocStartAt field as getOocStartAt; the two getter names are interchangeable.
     */
    public Date getOutOfComplianceStartAt() {
        return oocStartAt;
    }

    /**
     * Writes oocStartAt, so the value is also visible through getOocStartAt, and setOocStartAt
     * overwrites it.
     */
    public void setOutOfComplianceStartAt(Date oocStartAt) {
        this.oocStartAt = oocStartAt;
    }

    public boolean isAllowRestricted() {
        return allowRestricted;
    }

    public void setAllowRestricted(boolean allowRestricted) {
        this.allowRestricted = allowRestricted;
    }

    public boolean isPlrEnabled() {
        return plrEnabled;
    }

    public void setPlrEnabled(boolean plrEnabled) {
        this.plrEnabled = plrEnabled;
    }

    public ISmartAgentPLR.PLRStatus getPlrStatus() {
        return plrStatus;
    }

    public void setPlrStatus(ISmartAgentPLR.PLRStatus plrStatus) {
        this.plrStatus = plrStatus;
    }

    public String getPlrRequestCode() {
        return plrRequestCode;
    }

    public void setPlrRequestCode(String plrRequestCode) {
        this.plrRequestCode = plrRequestCode;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getPlrAuthorizationCode() {
        return plrAuthorizationCode;
    }

    public void setPlrAuthorizationCode(String plrAuthCode) {
        this.plrAuthorizationCode = plrAuthCode;
    }

    public String getPlrReturnCode() {
        return plrReturnCode;
    }

    public void setPlrReturnCode(String plrReturnCode) {
        this.plrReturnCode = plrReturnCode;
    }

    public int getPlrSequence() {
        return plrSequence;
    }

    public void setPlrSequence(int plrSequence) {
        this.plrSequence = plrSequence;
    }

    /**
     * Not set in init, so this is null until a caller records when PLR work began.
     */
    public Date getPlrInProgressStartTime() {
        return plrInProgressStartTime;
    }

    public void setPlrInProgressStartTime(Date plrInProgressStartTime) {
        this.plrInProgressStartTime = plrInProgressStartTime;
    }

    /**
     * XmlTransient and JsonIgnore keep the handler out of serialized output; toString still
     * includes it through the handler's own toString.
     */
    @XmlTransient
    @JsonIgnore
    public SmartAgentRequestHandler getSmartAgentRequestHandler() {
        return smartAgentRequestHandler;
    }

    /**
     * Replacing the handler at once changes what getTransportMode, getHttpURL and getDualURL
     * return, since those values are read through it on every call.
     */
    @JsonIgnore
    public void setSmartAgentRequestHandler(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
    }

    public boolean isAutoConversionEnabled() {
        return isAutoConversionEnabled;
    }

    public void setAutoConversionEnabled(boolean isAutoConversionEnabled) {
        this.isAutoConversionEnabled = isAutoConversionEnabled;
    }

    public SmartAgentConversionStatus getConversionStatus() {
        return conversionStatus;
    }

    public void setConversionStatus(SmartAgentConversionStatus conversionStatus) {
        this.conversionStatus = conversionStatus;
    }

    public Date getConversionInitialTime() {
        return conversionInitialTime;
    }

    public void setConversionInitialTime(Date conversionInit) {
        this.conversionInitialTime = conversionInit;
    }

    public Date getConversionNextTime() {
        return conversionNextTime;
    }

    public void setConversionNextTime(Date conversionNext) {
        this.conversionNextTime = conversionNext;
    }

    public String getConversionFailureMessage() {
        return conversionFailureMessage;
    }

    public void setConversionFailureMessage(String conversionFailureMessage) {
        this.conversionFailureMessage = conversionFailureMessage;
    }

    public boolean isConversionFailed() {
        return conversionFailed;
    }

    public void setConversionFailed(boolean conversionFailed) {
        this.conversionFailed = conversionFailed;
    }

    /**
     * Second name for the oocStartAt field also read by getOutOfComplianceStartAt.
     */
    public Date getOocStartAt() {
        return oocStartAt;
    }

    /**
     * Writes oocStartAt, same as setOutOfComplianceStartAt.
     */
    public void setOocStartAt(Date oocStartAt) {
        this.oocStartAt = oocStartAt;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    public boolean isUtilityEnabled() {
        return utilityEnabled;
    }

    public void setUtilityEnabled(boolean utilityEnabled) {
        this.utilityEnabled = utilityEnabled;
    }

    /**
     * Starts at 0 from init; nothing here increments it, so callers must advance it through the
     * setter.
     */
    public long getCurrentRumReportID() {
        return currentRumReportID;
    }

    public void setCurrentRumReportID(long currentRumReportID) {
        this.currentRumReportID = currentRumReportID;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public DataPrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(DataPrivacy privacy) {
        this.privacy = privacy;
    }

    public Date getSendRumReportLast() {
        return sendRumReportLast;
    }

    public void setSendRumReportLast(Date sendRumReportLast) {
        this.sendRumReportLast = sendRumReportLast;
    }

    public Date getSendRumReportNext() {
        return sendRumReportNext;
    }

    public void setSendRumReportNext(Date sendRumReportNext) {
        this.sendRumReportNext = sendRumReportNext;
    }

    public boolean isSendRumReportFailed() {
        return sendRumReportFailed;
    }

    public void setSendRumReportFailed(boolean sendRumReportFailed) {
        this.sendRumReportFailed = sendRumReportFailed;
    }

    public String getSendRumReportFailedReason() {
        return sendRumReportFailedReason;
    }

    public void setSendRumReportFailedReason(String sendRumReportFailedReason) {
        this.sendRumReportFailedReason = sendRumReportFailedReason;
    }

    /**
     * Same null-guarded delegation as getHttpURL, but returns the comm object's DualURL; null when
     * the handler or its comm object is absent.
     */
    @JsonIgnore
    public DualURL getDualURL() {
        return (smartAgentRequestHandler==null)
                ||(smartAgentRequestHandler.getCommImpl()==null) ? null
                : smartAgentRequestHandler.getCommImpl().getDualURL();
    }

    public Date getExportAuthRequestLast() {
        return exportAuthRequestLast;
    }

    public void setExportAuthRequestLast(Date expAuthRequestLast) {
        exportAuthRequestLast = expAuthRequestLast;
    }

    /**
     * Null until set, since init gives the export statuses no starting value while their
     * timestamps start at the epoch.
     */
    public ExportControlManager.ExportAuthorizationStatus getExportAuthRequestStatus() {
        return exportAuthRequestStatus;
    }

    public void setExportAuthRequestStatus(ExportControlManager.ExportAuthorizationStatus expAuthRequestStatus) {
        exportAuthRequestStatus = expAuthRequestStatus;
    }

    public String getExportAuthRequestFailedReason() {
        return exportAuthRequestFailedReason;
    }

    public void setExportAuthRequestFailedReason(String expAuthRequestFailedReason) {
        exportAuthRequestFailedReason = expAuthRequestFailedReason;
    }

    public Date getExportAuthRequestNext() {
        return exportAuthRequestNext;
    }

    public void setExportAuthRequestNext(Date expAuthRequestNext) {
        exportAuthRequestNext = expAuthRequestNext;
    }

    public Date getExportAuthReturnLast() {
        return exportAuthReturnLast;
    }

    public void setExportAuthReturnLast(Date expAuthReturnLast) {
        exportAuthReturnLast = expAuthReturnLast;
    }

    /**
     * Also null until set; only the export-return timestamps are seeded by init.
     */
    public ExportControlManager.ExportAuthorizationStatus getExportAuthReturnStatus() {
        return exportAuthReturnStatus;
    }

    public void setExportAuthReturnStatus(ExportControlManager.ExportAuthorizationStatus expAuthReturnStatus) {
        exportAuthReturnStatus = expAuthReturnStatus;
    }

    public String getExportAuthReturnFailedReason() {
        return exportAuthReturnFailedReason;
    }

    public void setExportAuthReturnFailedReason(String expAuthReturnFailedReason) {
        exportAuthReturnFailedReason = expAuthReturnFailedReason;
    }

    public Date getExportAuthReturnNext() {
        return exportAuthReturnNext;
    }

    public void setExportAuthReturnNext(Date expAuthReturnNext) {
        exportAuthReturnNext = expAuthReturnNext;
    }

    /**
     * Returns the live map, not a copy, so a caller's puts and removes change this object's state
     * directly.
     */
    public Map<Long, PollMessageParam> getPollParamMap() {
        return pollParamMap;
    }

    /**
     * Stores the given reference as is. Passing null would later break toString, which calls
     * values() on this map.
     */
    public void setPollParamMap(Map<Long, PollMessageParam> pollParamMap) {
        this.pollParamMap = pollParamMap;
    }

    /**
     * Live map; edit it through addValueToMapSet and removeValueFromMapSet, passing this map as
     * the last argument.
     */
    public Map<String, Set<String>> getFeaturesAuthorizedMap() {
        return featuresAuthorizedMap;
    }

    public void setFeaturesAuthorizedMap(Map<String, Set<String>> featuresAuthorizedMap) {
        this.featuresAuthorizedMap = featuresAuthorizedMap;
    }

    /**
     * Live map in the same multimap shape, usually queried with isValueInMapSet.
     */
    public Map<String, Set<String>> getReturnKeysInProcessMap() {
        return returnKeysInProcessMap;
    }

    public void setReturnKeysInProcessMap(Map<String, Set<String>> returnKeysInProcessMap) {
        this.returnKeysInProcessMap = returnKeysInProcessMap;
    }

    /**
     * The argument order is value, key, map. If the key has no set yet, a new HashSet is created
     * and put under the key first. Example: on an empty map, adding "f1" under "k" gives {k=[f1]};
     * adding "f1" again changes nothing because the set ignores duplicates. It works on whatever
     * map is passed, not only this object's own.
     */
    public void addValueToMapSet(String value, String key, Map<String, Set<String>>  map) {
        Set<String> valSet = map.get(key);
        if(valSet == null) {
            valSet = new HashSet<>();
            map.put(key, valSet);
        }
        valSet.add(value);
    }

    /**
     * Does nothing when the key is missing. When the last value is removed, the key stays in the
     * map with an empty set, so map.containsKey still returns true even though isValueInMapSet
     * returns false for every value.
     */
    public void removeValueFromMapSet(String value, String key, Map<String, Set<String>>  map) {
        Set<String> valSet = map.get(key);
        if(valSet != null) {
            valSet.remove(value);
        }
    }

    /**
     * Returns false for an absent key instead of throwing, and otherwise checks membership in that
     * key's set. Example: with {k=[f1]}, ("f1","k") gives true, while ("f1","x") and ("f2","k")
     * give false.
     */
    public boolean isValueInMapSet(String value, String key, Map<String, Set<String>>  map) {
        Set<String> valSet = map.get(key);
        if(valSet != null) {
            return valSet.contains(value);
        } else {
            return false;
        }
    }

    /**
     * Null until set, since init gives it no default.
     */
    public TechSupportInfo.UtilityReportingMode getUtilityReportingMode() {
        return utilityReportingMode;
    }

    public void setUtilityReportingMode(TechSupportInfo.UtilityReportingMode utilityReportingMode) {
        this.utilityReportingMode = utilityReportingMode;
    }

    /**
     * Lists most stored fields but leaves out serverIdCheckEnabled and the two registration-renew
     * fields. It also skips the live transport, URL and DualURL values. The three maps are printed
     * through values(), so keys are not shown, and a null map set through a setter would throw
     * here.
     */
    @Override
    public String toString() {
        return "TestInfo ["
                + "currentState=" + currentState
                + ", isEnabled=" + isEnabled
                + ", productInstanceID=" + productInstanceID
                + ", registrationLastRenew=" + registrationLastRenew
                + ", registrationInit=" + registrationInit
                + ", registrationNextRenew=" + registrationNextRenew
                + ", registrationExpire=" + registrationExpire
                + ", registrationFailed=" + registrationFailed
                + ", registrationFailedReason=" + registrationFailedReason
                + ", smartAccountName=" + smartAccountName
                + ", virtualAccountName=" + virtualAccountName
                + ", allowRestricted=" + allowRestricted
                + ", authorizationInit=" + authorizationInit
                + ", authorizationLast=" + authorizationLast
                + ", authorizationNext=" + authorizationNext
                + ", authorizationFailed=" + authorizationFailed
                + ", authorizationFailedReason=" + authorizationFailedReason
                + ", authorizationDeadline=" + authorizationDeadline
                + ", authorizationExpiredAt=" + authorizationExpiredAt
                + ", oocStartAt=" + oocStartAt
                + ", componentVersion=" + componentVersion
                + ", evaluationPeriodRemaining=" + evaluationPeriodRemaining
                + ", inEvaluation=" + inEvaluation
                + ", evaluationExpiredAt=" + evaluationExpiredAt
                + ", registrationAttempt=" + registrationAttempt
                + ", plrEnabled=" + plrEnabled
                + ", plrStatus=" + plrStatus
                + ", plrRequestCode=" + plrRequestCode
                + ", confirmationCode=" + confirmationCode
                + ", plrAuthorizationCode=" + plrAuthorizationCode
                + ", plrReturnCode=" + plrReturnCode
                + ", plrSequence=" + plrSequence
                + ", plrInProgressStartTime=" + plrInProgressStartTime
                + ", isAutoConversionEnabled=" + isAutoConversionEnabled
                + ", conversionStatus=" + conversionStatus
                + ", conversionInitialTime=" + conversionInitialTime
                + ", conversionFailed=" + conversionFailed
                + ", conversionFailureMessage=" + conversionFailureMessage
                + ", conversionNextTime=" + conversionNextTime
                + ", pollId=" + pollId
                +", utilityEnabled=" + utilityEnabled
                +", currentRumReportID=" + currentRumReportID
                +", smartAgentRequestHandler=" + smartAgentRequestHandler
                + ", customId=" + customId 
                + ", location=" + location
                + ", privacy=" + privacy
                + ", sendRumReportLast=" + sendRumReportLast
                + ", sendRumReportNext=" + sendRumReportNext
                + ", sendRumReportFailed=" + sendRumReportFailed
                + ", sendRumReportFailedReason=" + sendRumReportFailedReason
                + ", exportAuthRequestLast=" + exportAuthRequestLast
                + ", exportAuthRequestStatus=" + exportAuthRequestStatus
                + ", exportAuthRequestFailedReason=" + exportAuthRequestFailedReason
                + ", exportAuthRequestNext=" + exportAuthRequestNext
                + ", exportAuthReturnLast=" + exportAuthReturnLast
                + ", exportAuthReturnStatus=" + exportAuthReturnStatus
                + ", exportAuthReturnFailedReason=" + exportAuthReturnFailedReason
                + ", exportAuthReturnNext=" + exportAuthReturnNext
                + ", returnKeyInProcess=" + returnKeysInProcessMap.values()
                + ", authorizedFeatures=" + featuresAuthorizedMap.values()
                + ", pollDataMap=" + pollParamMap.values()
                + "]";
    }
}
