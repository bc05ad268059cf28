/*
 * Gives a stand-alone licensing agent by forwarding every IStandAloneAgent call to a single
 * SmartAgentRequestHandler. The public constructor reads the communication, platform-independent,
 * platform-dependent and crypto plugins, the notification listener, the scheduler and the event
 * log manager from the factory, and uses them to build that handler. No method here adds logic of
 * its own. Arguments go to the handler's method of the same name, and results and
 * SmartAgentException come back to the caller unchanged. Registration, entitlement, reservation,
 * utility and test state therefore all live in the handler, and this class only routes calls to
 * it.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.DataPrivacy;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.IAgentTest;
import com.cisco.nesla.agent.IEntitlementNotificationListener;
import com.cisco.nesla.agent.ISmartAgentConversionCallback;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.IStandAloneAgent;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartAgentImpl implements IStandAloneAgent {

    protected static final Logger 			log = LoggerFactory.getLogger(SmartAgentImpl.class.getName());

    /**
     * Kept from construction; nothing in this class reads it after the constructor has pulled the
     * plugins and services from it.
     */
    private SmartAgentFactory 				agentFactory;

    /**
     * These plugin references are copied from the factory before the handler is built, so each
     * holds whatever the factory returned at that moment.
     */
    private ICommunication 					commImpl;
    private IPlatformIndependent 			piImpl;
    private IPlatformDependent 				pdImpl;
    private ICrypto 						cryptoImpl;
    private ISmartAgentNotificationListener  agentListener;
    /**
     * The single target of every delegating method; it is protected so subclasses or package code
     * can reach or replace it, and a getter exposes it too.
     */
    protected SmartAgentRequestHandler 		smartAgentRequestHandler;

    public SmartAgentRequestHandler getSmartAgentRequestHandler() {
        return smartAgentRequestHandler;
    }

    /**
     * The plugins must be read from the factory before the handler is created, because the
     * handler's constructor takes them as arguments; the scheduler and event log manager are read
     * from the factory directly at that point.
     */
    public SmartAgentImpl(SmartAgentFactory agentFactory) {
        this.agentFactory = agentFactory;
        commImpl = agentFactory.getCommImpl();
        piImpl = agentFactory.getPiImpl();
        pdImpl = agentFactory.getPdImpl();
        cryptoImpl = agentFactory.getCryptoImpl();
        agentListener = agentFactory.getAgentListener();
        smartAgentRequestHandler = new SmartAgentRequestHandler(commImpl, piImpl, pdImpl, cryptoImpl, agentListener,
                agentFactory.getScheduler(), agentFactory.getEventLogManager());
    }

    /**
     * Package-private and empty, so every field, the handler included, stays null; the handler
     * must be assigned before any delegating method is called.
     */
    SmartAgentImpl() {

    }

    /**
     * Reservation calls start here and go on through disableReservation; each forwards with no
     * checks and lets the handler's SmartAgentException reach the caller.
     */
    @Override
    public void enableReservation() throws SmartAgentException {
        smartAgentRequestHandler.enableReservation();

    }

    /**
     * The same callback object is handed to the handler for both adding and removing, so removal
     * relies on whatever matching the handler does.
     */
    @Override
    public void addConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback)
            throws SmartAgentException {
        smartAgentRequestHandler.addConversionCallback(smartAgentConversionCallback);
    }

    @Override
    public void removeConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback)
            throws SmartAgentException {
        smartAgentRequestHandler.removeConversionCallback(smartAgentConversionCallback);
    }

    @Override
    public void removeAllConversionCallbacks() throws SmartAgentException {
        smartAgentRequestHandler.removeAllConversionCallbacks();
    }

    @Override
    public void setAutomaticConversion(boolean autoConversion) throws SmartAgentException {
        smartAgentRequestHandler.setAutomaticConversion(autoConversion);
    }

    @Override
    public void startConversion() throws SmartAgentException {
        smartAgentRequestHandler.startConversion();

    }

    @Override
    public void stopConversion() throws SmartAgentException {
        smartAgentRequestHandler.stopConversion();
    }

    /**
     * The code is held in a local only to be returned, so the caller gets exactly the handler's
     * string.
     */
    @Override
    public String requestReservation(final ISmartAgentPLR.PLRType type)
            throws SmartAgentException {
        String code = smartAgentRequestHandler.requestReservation(type);
        return code;
    }

    @Override
    public String installReservation(String authCode) throws SmartAgentException {
        return smartAgentRequestHandler.installReservation(authCode);
    }

    @Override
    public void cancelReservation() throws SmartAgentException {
        smartAgentRequestHandler.cancelReservation();
    }

    @Override
    public String returnReservation() throws SmartAgentException {
        return smartAgentRequestHandler.returnReservation();
    }

    /**
     * Two overloads exist, and each one maps to the handler overload with the same parameters, so
     * passing an auth code picks a different handler path from the no-argument form.
     */
    @Override
    public String returnReservation(String authCode) throws SmartAgentException {
        return smartAgentRequestHandler.returnReservation(authCode);
    }

    @Override
    public void disableReservation() throws SmartAgentException {
        smartAgentRequestHandler.disableReservation();
    }

    /**
     * Declares no checked exception, so the handler's switchHARole, changeUDI and changeHostname
     * cannot declare SmartAgentException either, or this would not compile.
     */
    @Override
    public void switchHARole() {
        smartAgentRequestHandler.switchHARole();
    }

    @Override
    public void changeUDI() {
        smartAgentRequestHandler.changeUDI();
    }

    @Override
    public void changeHostname() {
        smartAgentRequestHandler.changeHostname();
    }

    @Override
    public void shutdown() throws SmartAgentException {
        smartAgentRequestHandler.shutdown();
    }

    @Override
    public void enable() throws SmartAgentException {
        smartAgentRequestHandler.enable();
    }

    /**
     * Enabled and evaluation state are read from the handler on every call; this class caches
     * nothing.
     */
    @Override
    public boolean isEnabled() {
        return smartAgentRequestHandler.isEnabled();
    }

    @Override
    public boolean isEvaluationMode() {
        return smartAgentRequestHandler.isEvaluationMode();
    }

    @Override
    public void disable() throws SmartAgentException {
        smartAgentRequestHandler.disable();
    }

    /**
     * The deregister flag goes to the handler's one-argument disable, a separate method from the
     * no-argument disable above.
     */
    @Override
    public void disable(boolean deregister) throws SmartAgentException {
        smartAgentRequestHandler.disable(deregister);
    }

    /**
     * The token and force flag are passed straight through; this layer checks neither for null nor
     * for an empty token.
     */
    @Override
    public void register(String token, boolean force) throws SmartAgentException {
        smartAgentRequestHandler.register(token, force);
    }

    @Override
    public void deregister() throws SmartAgentException {
        smartAgentRequestHandler.deregister();
    }

    /**
     * The count reaches the handler unvalidated, so zero or negative values are left for the
     * handler to accept or reject, and the listener is handed over for that request's
     * notifications.
     */
    @Override
    public void requestEntitlement(String entitlementTag, String entitlementVersion, int count,
                                   IEntitlementNotificationListener notifyListener) throws SmartAgentException {
        smartAgentRequestHandler.requestEntitlement(entitlementTag, entitlementVersion, count, notifyListener);
    }

    @Override
    public void releaseEntitlement(Entitlement entitlement) throws SmartAgentException {
        smartAgentRequestHandler.releaseEntitlement(entitlement);
    }


    @Override
    public void renewIdCert() throws SmartAgentException {
        smartAgentRequestHandler.renewIdCert();
    }

    @Override
    public void renewAuth() throws SmartAgentException {
        smartAgentRequestHandler.renewAuth();
    }

    /**
     * The listener is passed on its own call, apart from the factory listener that was given to
     * the handler's constructor.
     */
    @Override
    public void addNotificationListener(ISmartAgentNotificationListener listener) {
        smartAgentRequestHandler.addNotificationListener(listener);
    }

    @Override
    public TechSupportInfo getTechSupportInfo() {
        return smartAgentRequestHandler.getTechSupportInfo();
    }

    @Override
    public UDI getUDI() {
        return smartAgentRequestHandler.getUDI();
    }

    @Override
    public List<Entitlement> getEntitlementList() {
        return smartAgentRequestHandler.getEntitlementList();
    }

    @Override
    public SmartAgentCertificate getIDCertificate() {
        return smartAgentRequestHandler.getIDCertificate();
    }

    @Override
    public SmartAgentCertificate getSigningCertificate() {
        return smartAgentRequestHandler.getSigningCertificate();
    }

    @Override
    public String getVersion() {
        return smartAgentRequestHandler.getVersion();
    }

    /**
     * A call with no varargs sends an empty array to the handler, not null.
     */
    @Override
    public String dumpShowCommandOutput(TechSupportInfo.ShowCommandType cmdType, String...args) {
        return smartAgentRequestHandler.dumpShowCommandOutput(cmdType, args);
    }

    /**
     * The params array reference goes to the handler as given, and the returned array is passed
     * back without copying in this method.
     */
    @Override
    public ThirdPartyKeysValue[] requestThirdPartyKeys(boolean live, boolean complianceRequired, ThirdPartyKeysParam[] params) throws SmartAgentException {
        return smartAgentRequestHandler.requestThirdPartyKeys(live, complianceRequired, params);
    }

    @Override
    public void enableUtility() throws SmartAgentException {
        smartAgentRequestHandler.enableUtility();
    }

    @Override
    public void disableUtility() throws SmartAgentException {
        smartAgentRequestHandler.disableUtility();
    }

    /**
     * RUM report methods begin here; the no-argument pollRumStatus is separate from the overload
     * that takes a report id further down.
     */
    @Override
    public void sendRumReport() throws SmartAgentException {
        smartAgentRequestHandler.sendRumReport();
    }

    @Override
    public void sendBulkRumReport(boolean emptyReport) throws SmartAgentException {
        smartAgentRequestHandler.sendBulkRumReport(emptyReport);
    }

    @Override
    public void pollRumStatus() throws SmartAgentException {
        smartAgentRequestHandler.pollRumStatus();
    }

    /**
     * Custom id, location and privacy setters declare no checked exception, so any failure inside
     * the handler could only surface unchecked.
     */
    @Override
    public void setCustomId(String customId) {
        smartAgentRequestHandler.setCustomId(customId);
    }

    @Override
    public String getCustomId() {
        return smartAgentRequestHandler.getCustomId();
    }

    @Override
    public void clearCustomId() {
        smartAgentRequestHandler.clearCustomId();
    }

    @Override
    public void setLocation(Location location) {
        smartAgentRequestHandler.setLocation(location);
    }

    @Override
    public void setPrivacy(DataPrivacy privacy) {
        smartAgentRequestHandler.setPrivacy(privacy);
    }

    /**
     * For testing only
     *
     * @param expireType Enum of all test expires
     * @param seconds    Number of seconds from now when it wishes to expire
     */
    @Override
    public void triggerTestExpire(IAgentTest.TestExpireType expireType, long seconds) {
        // The seconds value is forwarded without a range check at this layer.
        smartAgentRequestHandler.triggerTestExpire(expireType, seconds);
    }

    /**
     * For testing only
     *
     * @param expireType Enum of all test expires
     * @return Number of seconds from now it will actually expire
     */
    @Override
    public long getTestExpire(IAgentTest.TestExpireType expireType) {
        return smartAgentRequestHandler.getTestExpire(expireType);
    }

    /**
     * The utility test controls below forward their second counts and failure flag as given; no
     * minimum, maximum or zero check happens here.
     */
    @Override
    public void clearRumReport() {
        smartAgentRequestHandler.clearRumReport();
    }

    @Override
    public void printNextResponse() {
        smartAgentRequestHandler.printNextResponse();
    }

    @Override
    public void setUtilityMeasurementPeriod(int seconds) {
        smartAgentRequestHandler.setUtilityMeasurementPeriod(seconds);
    }

    @Override
    public void setUtilityCommRetryPeriod(int seconds) {
        smartAgentRequestHandler.setUtilityCommRetryPeriod(seconds);
    }

    @Override
    public void setUtilityCommSendFailure(boolean fail) {
        smartAgentRequestHandler.setUtilityCommSendFailure(fail);
    }

    @Override
    public void setUtilityReportInterval(int seconds) {
        smartAgentRequestHandler.setUtilityReportInterval(seconds);
    }

	/**
	 * The feature name, device and listener go to the handler's request path, while
	 * returnExportAuthorization below uses the handler's return path with the same three
	 * arguments.
	 */
	@Override
	public void requestExportAuthorization(String featureName, String device,
								IEntitlementNotificationListener notifyListener)
			throws SmartAgentException {
		smartAgentRequestHandler.requestExportAuthorization(featureName, device, notifyListener);
	}

	@Override
	public void returnExportAuthorization(String featureName, String device,
										  IEntitlementNotificationListener notifyListener)
			throws SmartAgentException {
		smartAgentRequestHandler.returnExportAuthorization(featureName, device, notifyListener);
	}

    /**
     * Retry state for export requests belongs to the handler, so cancelling here affects only what
     * the handler tracks.
     */
    @Override
    public void cancelExportRetry() throws SmartAgentException {
        smartAgentRequestHandler.cancelExportRetry();
    }

	/**
	 * Forwards the reset, so what gets cleared is decided entirely by the handler.
	 */
	@Override
	public void factoryReset() throws SmartAgentException {
		smartAgentRequestHandler.factoryReset();
	}

    /**
     * The capability array comes straight from the handler, so callers see the same reference.
     */
    @Override
    public Ability[] getCapabilities() {
        return smartAgentRequestHandler.getCapabilities();
    }

    /**
     * Unlike requestEntitlement, this form takes no count; only the tag, version and listener
     * reach the handler.
     */
    @Override
    public void requestExportRestrictedEntitlement(String entitlementTag, String entitlementVersion,
                                            IEntitlementNotificationListener notifyListener) throws SmartAgentException {
	    smartAgentRequestHandler.requestExportRestrictedEntitlement(entitlementTag, entitlementVersion, notifyListener);
    }

    @Override
    public void setSLREnforcementMode(ISmartAgentPLR.SLREnforcementMode enforcementMode) {
		smartAgentRequestHandler.setSLREnforcementMode(enforcementMode);
	}

    /**
     * Overload of the no-argument enableUtility above that also passes a reporting mode to the
     * handler.
     */
    @Override
    public void enableUtility(TechSupportInfo.UtilityReportingMode mode) throws SmartAgentException {
	    smartAgentRequestHandler.enableUtility(mode);
    }

    /**
     * The long result is the handler's return value untouched; the dates and the JSON string pass
     * through without parsing or checks at this layer.
     */
    @Override
    public long reportUtilityLicensingUsage(String entitlementTag, int count, String subscriptionId, Date startTime,
                                            Date endTime, String extraAttribsJson, IEntitlementNotificationListener listener)
            throws SmartAgentException {
	    return smartAgentRequestHandler.reportUtilityLicensingUsage(entitlementTag, count, subscriptionId, startTime,
			    endTime, extraAttribsJson, listener);
    }

    /**
     * Overload of the no-argument pollRumStatus that passes a report id and returns the handler's
     * status value for it.
     */
    @Override
    public TechSupportInfo.RumPollStatus pollRumStatus(long reportId) throws SmartAgentException {
	    return smartAgentRequestHandler.pollRumStatus(reportId);
    }

    @Override
    public void clearEventLog() throws SmartAgentException {
	    smartAgentRequestHandler.clearEventLog();
    }

    /**
     * Server id checking is switched on and off only through the handler, and both calls can throw
     * SmartAgentException.
     */
    @Override
    public void enableServerIdCheck() throws SmartAgentException {
        smartAgentRequestHandler.enableServerIdCheck();
    }

    @Override
    public void disableServerIdCheck() throws SmartAgentException {
        smartAgentRequestHandler.disableServerIdCheck();
    }

    /**
     * Binds a listener to one entitlement tag in the handler; no null check on either argument
     * happens here.
     */
    @Override
    public void setEntitlementListener(String entitlementTag, IEntitlementNotificationListener notifyListener) {
        smartAgentRequestHandler.setEntitlementListener(entitlementTag, notifyListener);
    }

    /**
     * Both the poll id and the seconds go to the handler unchanged and without a checked
     * exception, which is fitting for a test hook.
     */
    @Override
    public void testPollDLC(long pollId, long seconds) {
        smartAgentRequestHandler.testPollDLC(pollId, seconds);
    }

    /**
     * Unlike the other test hooks, this one can throw SmartAgentException from the handler.
     */
    @Override
    public void testClearConversion() throws SmartAgentException {
        smartAgentRequestHandler.testClearConversion();
    }

}
