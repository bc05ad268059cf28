/*
 * Serializable snapshot of one tenant's licensing state: device identity, flags, evaluation and
 * authorization dates, account names, and nested lists of communication status, certificate,
 * transport, scheduler and entitlement DTOs. Both constructors run init() first, so defaults are
 * in place before any argument overwrites them. The nested lists are never created here and stay
 * null until their setters are called. Accessors store and return references as given, so Dates
 * and lists are shared with the caller.
 */
package com.cisco.nesla.agent.impl.datastore;

import com.cisco.nesla.agent.TechSupportInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TenantContextDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String tenantContextId;
    private UDIDTO udi;
    private boolean plrEnabled;
    private boolean utilityEnabled;
    /**
     * Integer state code, which init() sets to 0.
     */
    private int currentState;
    /**
     * Integer mode code, which init() sets to 1; neither constructor accepts a different value.
     */
    private int mode;
    
    private boolean inEvaluation;
    /**
     * Kept as a String, not a number; init() fills it with the text form of
     * TechSupportInfo.DEFAULT_EVAL_PERIOD through String.valueOf.
     */
    private String evaluationPeriodRemaining;
    /**
     * init() sets this to the construction time, so each new object carries the moment it was
     * built until a setter replaces it.
     */
    private Date evaluationUpdateTime;
    private String productInstanceID;
    private String smartAccountName;
    private String virtualAccountName;
    private boolean allowRestricted;
    /**
     * An integer, not a certificate object; init() sets it to 0.
     */
    private int saRootCert;
    private Date authorizationInit;
    private Date oocStartAt; 
    private Date authorizationExpiredAt;
    private Date evaluationExpiredAt;
    /**
     * init() does not set this, so it is null after the no-argument constructor.
     */
    private TechSupportInfo.UtilityReportingMode utilityReportingMode;
    
    private List<TenantCommStatusDTO> commStatus;
    private List<TenantCertDTO> certInfo;
    private List<TenantTransportDTO> transportInfo;
    private List<TenantSchedulerDTO> schedulerInfo;
    private List<TenantEntitlementDTO> entitlementInfo;
    
    /**
     * Defaults come from init(). Identity, account names, the lists and every Date field except
     * evaluationUpdateTime remain null.
     */
    public TenantContextDTO() {
    	init();
    }

	/**
	 * init() runs before the assignments. As a result, plrEnabled, utilityEnabled, inEvaluation
	 * and allowRestricted take the argument values, while currentState, mode,
	 * evaluationPeriodRemaining, evaluationUpdateTime and saRootCert keep their init() defaults.
	 * For example, passing inEvaluation=true yields inEvaluation true, mode 1 and currentState 0.
	 */
	public TenantContextDTO(String tenantContextId, UDIDTO udi,
			boolean plrEnabled, boolean utilityEnabled, boolean inEvaluation, String productInstanceID,
			String smartAccountName, String virtualAccountName, boolean allowRestricted,
			Date authorizationInit, Date oocStartAt, Date authorizationExpiredAt, Date evaluationExpiredAt, TechSupportInfo.UtilityReportingMode utilityReportingMode) {
		init();
		this.tenantContextId = tenantContextId;
		this.udi = udi;
		this.plrEnabled = plrEnabled;
		this.utilityEnabled = utilityEnabled;
		this.inEvaluation = inEvaluation;
		this.productInstanceID = productInstanceID;
		this.smartAccountName = smartAccountName;
		this.virtualAccountName = virtualAccountName;
		this.allowRestricted = allowRestricted;
		this.authorizationInit = authorizationInit;
		this.oocStartAt = oocStartAt;
		this.authorizationExpiredAt = authorizationExpiredAt;
		this.evaluationExpiredAt = evaluationExpiredAt;
		this.utilityReportingMode = utilityReportingMode;
	}

	/**
	 * Resets the primitive flags and counters plus the evaluation text and timestamp, and leaves
	 * references such as udi, names and lists untouched. If it were called after the assignments
	 * in the full constructor, it would overwrite plrEnabled, utilityEnabled, inEvaluation and
	 * allowRestricted with false.
	 */
	private void init() {
		plrEnabled = false;
    	utilityEnabled = false;
    	currentState = 0;
    	mode = 1;
    	inEvaluation = false;
    	evaluationPeriodRemaining = String.valueOf(TechSupportInfo.DEFAULT_EVAL_PERIOD);
		// new Date() reads the current clock, so two objects built at different times differ here.
		evaluationUpdateTime = new Date();
    	allowRestricted = false;
    	saRootCert = 0;
	}

	public String getTenantContextId() {
		return tenantContextId;
	}

	public void setTenantContextId(String tenantContextId) {
		this.tenantContextId = tenantContextId;
	}

	public UDIDTO getUdi() {
		return udi;
	}

	public void setUdi(UDIDTO udi) {
		this.udi = udi;
	}

	public boolean isPlrEnabled() {
		return plrEnabled;
	}

	public void setPlrEnabled(boolean plrEnabled) {
		this.plrEnabled = plrEnabled;
	}

	public boolean isUtilityEnabled() {
		return utilityEnabled;
	}

	public void setUtilityEnabled(boolean utilityEnabled) {
		this.utilityEnabled = utilityEnabled;
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isInEvaluation() {
		return inEvaluation;
	}

	public void setInEvaluation(boolean inEvaluation) {
		this.inEvaluation = inEvaluation;
	}

	public String getEvaluationPeriodRemaining() {
		return evaluationPeriodRemaining;
	}

	public void setEvaluationPeriodRemaining(String evaluationPeriodRemaining) {
		this.evaluationPeriodRemaining = evaluationPeriodRemaining;
	}

	public Date getEvaluationUpdateTime() {
		return evaluationUpdateTime;
	}

	public void setEvaluationUpdateTime(Date evaluationUpdateTime) {
		this.evaluationUpdateTime = evaluationUpdateTime;
	}

    public String getProductInstanceID() {
		return productInstanceID;
	}

	public void setProductInstanceID(String productInstanceID) {
		this.productInstanceID = productInstanceID;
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

	public boolean isAllowRestricted() {
		return allowRestricted;
	}

	public void setAllowRestricted(boolean allowRestricted) {
		this.allowRestricted = allowRestricted;
	}
	
	public int getSaRootCert() {
		return saRootCert;
	}

	public void setSaRootCert(int saRootCert) {
		this.saRootCert = saRootCert;
	}
	
	public Date getAuthorizationInit() {
		return authorizationInit;
	}

	public void setAuthorizationInit(Date authorizationInit) {
		this.authorizationInit = authorizationInit;
	}

	public Date getOocStartAt() {
		return oocStartAt;
	}

	public void setOocStartAt(Date oocStartAt) {
		this.oocStartAt = oocStartAt;
	}

	public Date getAuthorizationExpiredAt() {
		return authorizationExpiredAt;
	}
	
	public void setAuthorizationExpiredAt(Date authorizationExpiredAt) {
		this.authorizationExpiredAt = authorizationExpiredAt;
	}

	public Date getEvaluationExpiredAt() {
		return evaluationExpiredAt;
	}

	public void setEvaluationExpiredAt(Date evaluationExpiredAt) {
		this.evaluationExpiredAt = evaluationExpiredAt;
	}

	public TechSupportInfo.UtilityReportingMode getUtilityReportingMode() {
		return utilityReportingMode;
	}
	
	public void setUtilityReportingMode(TechSupportInfo.UtilityReportingMode utilityReportingMode) {
		this.utilityReportingMode = utilityReportingMode;
	}
	
	public List<TenantCommStatusDTO> getCommStatus() {
		return commStatus;
	}

	public void setCommStatus(List<TenantCommStatusDTO> commStatus) {
		this.commStatus = commStatus;
	}

	public List<TenantCertDTO> getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(List<TenantCertDTO> certInfo) {
		this.certInfo = certInfo;
	}

	public List<TenantTransportDTO> getTransportInfo() {
		return transportInfo;
	}

	public void setTransportInfo(List<TenantTransportDTO> transportInfo) {
		this.transportInfo = transportInfo;
	}

	public List<TenantSchedulerDTO> getSchedulerInfo() {
		return schedulerInfo;
	}

	public void setSchedulerInfo(List<TenantSchedulerDTO> schedulerInfo) {
		this.schedulerInfo = schedulerInfo;
	}

	public List<TenantEntitlementDTO> getEntitlementInfo() {
		return entitlementInfo;
	}

	public void setEntitlementInfo(List<TenantEntitlementDTO> entitlementInfo) {
		this.entitlementInfo = entitlementInfo;
	}

	@Override
	public String toString() {
		// Builds one line from the identity, flag, counter, account and Date fields, rendering udi
		// through UDIDTO.toString and null fields as null.
		return "TenantContextDBMapper [tenantContextId=" + tenantContextId
				+ ", udi=" + udi + ", plrEnabled=" + plrEnabled
				+ ", utilityEnabled=" + utilityEnabled + ", currentState="
				+ currentState + ", mode=" + mode + ", inEvaluation="
				+ inEvaluation + ", evaluationPeriodRemaining=" + evaluationPeriodRemaining
				+ ", evaluationUpdateTime=" + evaluationUpdateTime + ", productInstanceID=" + productInstanceID
				+ ", smartAccountName=" + smartAccountName
				+ ", virtualAccountName=" + virtualAccountName
				+ ", allowRestricted=" + allowRestricted
				+ ", saRootCert=" + saRootCert
				+ ", authorizationInit=" + authorizationInit + ", oocStartAt=" + oocStartAt
				+ ", authorizationExpiredAt=" + authorizationExpiredAt
				+ ", evaluationExpiredAt=" + evaluationExpiredAt + "]";
	}

}
