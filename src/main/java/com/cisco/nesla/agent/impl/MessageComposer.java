/*
 * Builds the JSON request strings that the agent sends to the licensing service, one composer per
 * message type. Each composer collects device identity (SUDI data from the platform UDI), host and
 * certificate details, and a payload specific to its type. The payload is serialized to a JSON
 * string and placed in a LicenseRequest with a header, and that LicenseRequest is serialized again
 * into a LicenseServiceRequest together with signature data. compose dispatches on the message
 * type, while composeTPK and composePOLL are called directly. Each message draws a fresh nonce
 * from one shared SecureRandom and copies it into the header, the payload and the wrapper; the
 * export key return path also updates the export key cache, entitlement status and event logs.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.lic.AuthRequest;
import com.cisco.elo.common.model.lic.BulkRumRequest;
import com.cisco.elo.common.model.lic.CertAckRequest;
import com.cisco.elo.common.model.lic.ConnectInfo;
import com.cisco.elo.common.model.lic.DeRegisterRequest;
import com.cisco.elo.common.model.lic.EntitlementUsageData;
import com.cisco.elo.common.model.lic.ExportAuthRequest;
import com.cisco.elo.common.model.lic.ExportAuthReturnRequest;
import com.cisco.elo.common.model.lic.HeaderData;
import com.cisco.elo.common.model.lic.KeyRequest;
import com.cisco.elo.common.model.lic.LicenseRequest;
import com.cisco.elo.common.model.lic.LicenseServiceRequest;
import com.cisco.elo.common.model.lic.PollRequest;
import com.cisco.elo.common.model.lic.RegisterRequest;
import com.cisco.elo.common.model.lic.RenewRequest;
import com.cisco.elo.common.model.lic.ReturnKey;
import com.cisco.elo.common.model.lic.ReturnList;
import com.cisco.elo.common.model.lic.RumRequest;
import com.cisco.elo.common.model.lic.SignatureData;
import com.cisco.elo.common.model.lic.SudiData;
import com.cisco.elo.common.model.lic.ThirdPartyDatum;
import com.cisco.elo.common.model.lic.ThirdPartyKeysRequest;
import com.cisco.elo.common.model.rum.BulkRumReport;
import com.cisco.elo.common.model.rum.ResourceUtilization;
import com.cisco.elo.common.model.rum.RumPoll;
import com.cisco.nesla.agent.CSR;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.exportcontrol.ExportKeyCache;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.agent.impl.utility.RumReportCache;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the plugin implementations and handler state that every composer reads. For the convert
 * and poll messages it passes itself to a new DLCMessageComposer. The plugin fields and the nonce
 * source are protected, so code in the same package or a subclass can reach them.
 */
public class MessageComposer {
	protected static final Logger log = LoggerFactory.getLogger(MessageComposer.class.getName());

	/**
	 * Looked up on every compose call for the version, the entitlement lists, the tech-support
	 * test info, and the RUM and export-control managers. These values are therefore read at
	 * compose time, not fixed at construction.
	 */
	protected SmartAgentRequestHandler smartAgentRequestHandler;
	protected ICommunication commImpl;
	protected IPlatformIndependent piImpl;
	protected IPlatformDependent pdImpl;
	protected ICrypto cryptoImpl;
	/**
	 * Shared by every composer. Each message takes one nextLong, applies Math.abs and uses the
	 * decimal string as that message's nonce.
	 */
	protected Random nonceGen;
	/**
	 * Used only by populateExportReturnKey, to persist the changed entitlement on multi-tenant
	 * agents whose data-store plugin is present.
	 */
	private DataStoreManager dsManager;
	/**
	 * Passed to saveEntitlementInfo together with dsManager. The event log and notification calls
	 * read the tenant id from the handler instead.
	 */
	private String tenantContextId;
	/**
	 * Records the start of each export key request and return for every UDI involved, and the
	 * export-status change of each tag.
	 */
	private EventLogManager eventLogManager;

	public MessageComposer(SmartAgentRequestHandler smartAgentRequestHandler,
			ICommunication commImpl,
			IPlatformIndependent piImpl,
			IPlatformDependent pdImpl,
			ICrypto cryptoImpl) {
		this.smartAgentRequestHandler = smartAgentRequestHandler;
		this.commImpl = commImpl;
		this.piImpl = piImpl;
		this.pdImpl = pdImpl;
		this.cryptoImpl = cryptoImpl;

		// These three are fetched from the handler once, here, so the composer keeps the objects
		// the handler returned at construction time.
		this.dsManager = smartAgentRequestHandler.getDSManager();
		this.tenantContextId = smartAgentRequestHandler.getTenantContextId();
		this.eventLogManager = smartAgentRequestHandler.getEventLogManager();
		log.trace("MessageComposer: commImpl" + this.commImpl);
		log.trace("MessageComposer: piImpl" + this.piImpl);
		log.trace("MessageComposer: pdImpl" + this.pdImpl);
		log.trace("MessageComposer: cryptoImpl" + this.cryptoImpl);

		// A cryptographically strong generator, so each nonce is hard to predict and the reply can
		// be checked against it.
		nonceGen = new SecureRandom();
		log.trace("MessageComposer: nonceGen" + nonceGen);
	}
	
	/**
	 * Maps a message type to its composer and returns the composed JSON string. For any type not
	 * listed, the default branch leaves message null and null is returned without an exception.
	 * Registration receives the whole request so composeREG can write its nonce back onto it.
	 * Export auth, export return and polling receive only the request's MessageParam, which those
	 * composers cast to their concrete parameter class.
	 */
	public String compose(GenericRequest request) throws SmartAgentException {
		String message = null;
		MessageParam messageParam = null;

		switch (request.getMessageType()) {
		case SmartAgentMessageACK:
			message = composeACK();
			break;
		case SmartAgentMessageAUTH:
			message = composeAUTH();
			break;
		case SmartAgentMessageReg:
			message = composeREG(request);
			break;
		case SmartAgentMessageRenew:
			message = composeRENEW();
			break;
		case SmartAgentMessageUnReg:
			message = composeDEREG();
			break;
		case SmartAgentMessageCONVERT:
			message = composeCONVERT();
			break;
		case SmartAgentMessageRUM:
			message = composeRUM();
			break;
		case SmartAgentMessageBulkRUM:
		// The three bulk RUM types share one composer, which decides from the type how the report
		// is produced.
		case SmartAgentMessageEmptyBulkRUM:
		case SmartAgentMessageVoluntaryBulkRUM:
			message = composeBulkRUM(request.getMessageType());
			break;
		case SmartAgentMessageRUMStatus:
			message = composeRUMPoll();
			break;
		case SmartAgentMessageExportAuthRequest:
			// A MessageParam of the wrong concrete class makes the cast in the called composer
			// throw ClassCastException.
			messageParam = request.getMessageParam();
			message = composeExportAuthRequest(messageParam);
			break;
		case SmartAgentMessageExportAuthReturn:
			messageParam = request.getMessageParam();
			message = composeExportAuthReturn(messageParam);
			break;
		case SmartAgentMessagePolling:
			messageParam = request.getMessageParam();
			message = composePollMessage(messageParam);
			break;
		default:
			break;
		}

		return message;
	}

	/**
	 * A new DLCMessageComposer is built on every call and given this composer, so it keeps no
	 * state between messages.
	 */
	private String composeCONVERT() throws SmartAgentException{
		DLCMessageComposer dlcMessageComposer = new DLCMessageComposer(this);
		return dlcMessageComposer.composeCONVERT();
	}

	/**
	 * The poll id is passed through unchanged. compose never reaches this method, because it
	 * routes SmartAgentMessagePolling to composePollMessage instead.
	 */
	public String composePOLL(long pollId) throws SmartAgentException {
		DLCMessageComposer dlcMessageComposer = new DLCMessageComposer(this);
		return dlcMessageComposer.composePOLL(pollId);
	}

	/**
	 * Builds the REGISTRATION message around a fresh CSR and the caller's id token and force flag.
	 * The header has no certificate serial numbers or product instance id, and the signature data
	 * carries only its type with no value. So, unlike the other composers here, registration reads
	 * no stored certificate and no private key.
	 */
	public String composeREG(GenericRequest request) throws SmartAgentException {
		String token = request.getIdToken();
		boolean force = request.isForce();
		RegisterRequest reqData = new RegisterRequest();
		// The CSR is generated in PEM form for the UDI's short string. Its CR and LF characters
		// are then removed, leaving the whole CSR on one line as a single JSON string value.
		CSR csr = cryptoImpl.getCSR(pdImpl.getUDI().convertToShortString(), CSR.CSRFormat.PEM);
		reqData.setCSR(csr.getRawCSR().replaceAll("\n", "").replaceAll("\r", ""));
		reqData.setForceOpt(force);
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());

		reqData.setHostname(Utility.getProperHostnameForLicensing(smartAgentRequestHandler, piImpl));
		reqData.setIpAddr(piImpl.getIPAddress());
		reqData.setSoftwareTagId(pdImpl.getSoftwareID());
		reqData.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		reqData.setMode(com.cisco.nesla.agent.impl.common.Constants.DEFAULT_REG_MODE);
		reqData.setToken(token);
		// Math.abs makes the nonce non-negative in the usual case; for example, a nextLong of -42
		// gives the nonce "42".
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		// The nonce is written back onto the request so the caller can check that the service's
		// reply echoes it.
		request.setNonce(nonce);
		reqData.setNonce(nonce);

		// HA SUDIs are sent only when the platform returns a UDI list. A null list leaves the
		// field unset, and null entries inside the list are skipped.
		if (null != pdImpl.getUDIList()) {
			List<SudiData> sdList = new ArrayList<SudiData>();
			for (UDI udi : pdImpl.getUDIList()) {
				if (null != udi) {
					sdList.add(udi.convertToSudiData());
				}
			}
			SudiData[] sudiData = sdList.toArray(new SudiData[pdImpl.getUDIList().size()]);
			reqData.setHASudis(sudiData);
		}

		// The header only identifies the device, its locale, the message version and the nonce.
		HeaderData headerData = new HeaderData();
		headerData.setRequestType("REGISTRATION");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setNonce(nonce);

		// An inline ConnectInfo that advertises only OK_TRY_AGAIN, plus the agent name and
		// version. populateConnectInfo, by contrast, takes its capabilities and production flag
		// from the handler.
		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		connectInfo.setName(Constants.AGENT_NAME);
		connectInfo.setVersion(smartAgentRequestHandler.getVersion());
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);

		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		// The registration message carries the id token, so its content is not logged
		log.debug("composedMesg: registration request composed");
		return composedMesg;
	}

	/**
	 * Builds a signed ACKNOWLEDGEMENT message whose payload holds only the SUDI and the nonce.
	 */
	public String composeACK() throws SmartAgentException {
		CertAckRequest reqData = new CertAckRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		reqData.setNonce(nonce);

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("ACKNOWLEDGEMENT");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		// The serial numbers are parsed from the stored ID and signing certificates. This
		// composer, and every composer that signs, depends on those certificates being in the
		// crypto store.
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		// The product instance id comes from the tech-support test info. The same value is read
		// the same way in the header and payload of every signed message.
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);

		// This ConnectInfo sets only the capability; the ACK header carries no agent name or
		// version.
		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);
		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the signed ENTITLEMENT request. It lists one grant entry for each entitlement the
	 * agent currently requests, along with the host, IP address, timestamp and utility flag.
	 */
	public String composeAUTH() throws SmartAgentException {
		AuthRequest reqData = new AuthRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setHostname(Utility.getProperHostnameForLicensing(smartAgentRequestHandler, piImpl));
		reqData.setIpAddress(piImpl.getIPAddress());
		reqData.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		reqData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		reqData.setNonce(nonce);
		// The utility flag is read once and copied both into the payload and into every grant
		// entry.
		boolean utilityEnabled = smartAgentRequestHandler.getTechSupportInfo().getTestInfo().isUtilityEnabled();
		reqData.setUtilityEnabled(utilityEnabled);

		EntitlementUsageData eud = null;
		List<EntitlementUsageData> eudList = new ArrayList<EntitlementUsageData>();
		// Each entitlement must pass every filter below to become a grant entry. A skipped
		// entitlement is only logged and never stops the loop.
		for (Entitlement ent : smartAgentRequestHandler.getEntitlementList()) {
			if (ent == null) {
				continue;
			}

			// An entitlement with a null or empty tag is logged as an error, because it cannot be
			// named in the request.
			if (ent.getEntitlementTag() == null || ent.getEntitlementTag().length() == 0) {
				log.error("entitlement tag is null or empty");
				continue;
			}

			// A requested count of zero means nothing is asked for, so the entry is omitted rather
			// than sent with zero usage.
			if (ent.getRequestedCount() == 0) {
				log.debug("entitlement count is zero, skipped");
				continue;
			}

			// Entitlements whose enforce mode is already InvalidTag are not requested again.
			if (ent.getEnforceMode() == Entitlement.EntitlementEnforceMode.InvalidTag) {
				log.debug("entitlement tag is invalid, skipped");
				continue;
			}

			// Unless the test info allows restricted tags, an entitlement with either restricted
			// export status is left out. For example, with isAllowRestricted false, a tag in
			// RESTRICTED_ALLOWED is skipped just like one in RESTRICTED_NOTALLOWED.
			if (!smartAgentRequestHandler.getTechSupportInfo().getTestInfo().isAllowRestricted()) {
				if (ent.getExportStatus().equals(TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED)
						|| ent.getExportStatus().equals(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED)) {
					log.error("entitlement tag is export restricted.");
					continue;
				}
			}

			eud = new EntitlementUsageData();
			eud.setName(ent.getEntitlementTag());
			eud.setVersion(ent.getEntitlementVersion());
			eud.setUsageCount(ent.getRequestedCount());
			eud.setUtilityReporting(utilityEnabled);
			eudList.add(eud);
		}
		// When every entitlement is filtered out, the request still goes out, with an empty grant
		// array.
		reqData.setGrant(eudList.toArray(new EntitlementUsageData[eudList.size()]));

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("ENTITLEMENT");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setName(Constants.AGENT_NAME);
		connectInfo.setVersion(smartAgentRequestHandler.getVersion());
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString()); 
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the signed RENEW message with a new CSR, the current host details and any HA SUDIs.
	 */
	public String composeRENEW() throws SmartAgentException {
		PrivateKey savedPrivateKey = cryptoImpl.getPrivateKey();
		RenewRequest reqData = new RenewRequest();
		CSR csr = cryptoImpl.getCSR(pdImpl.getUDI().convertToShortString(), CSR.CSRFormat.PEM);
		reqData.setCsr(csr.getRawCSR().replaceAll("\n", "").replaceAll("\r", ""));
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setHostname(Utility.getProperHostnameForLicensing(smartAgentRequestHandler, piImpl));
		reqData.setIpAddress(piImpl.getIPAddress());
		reqData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		reqData.setNonce(nonce);

		// HA SUDIs are collected under the same rules as in composeREG: a null list means no
		// field, and null UDIs are skipped.
		if (null != pdImpl.getUDIList()) {
			List<SudiData> sdList = new ArrayList<SudiData>();
			for (UDI udi : pdImpl.getUDIList()) {
				if (null != udi) {
					sdList.add(udi.convertToSudiData());
				}
			}
			SudiData[] sudiData = sdList.toArray(new SudiData[pdImpl.getUDIList().size()]);
			reqData.setHASudis(sudiData);
		}

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("RENEW");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		connectInfo.setName(Constants.AGENT_NAME);
		connectInfo.setVersion(smartAgentRequestHandler.getVersion());
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		// The key captured at the start of the method is used here, not a fresh getPrivateKey
		// call.
		String signature = cryptoImpl.generateSignature(savedPrivateKey, licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the signed DEREGISTRATION message, whose payload carries only the SUDI and the nonce.
	 */
	public String composeDEREG() throws SmartAgentException {
		DeRegisterRequest reqData = new DeRegisterRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		reqData.setNonce(nonce);

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("DEREGISTRATION");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds a signed THIRD_PARTY_KEY request from the given key parameters and the live and
	 * compliance flags. A null or empty params array returns null before any nonce is drawn or
	 * certificate is read.
	 */
	public String composeTPK(boolean live, boolean complianceRequired, ThirdPartyKeysParam[] params) throws SmartAgentException {
		if (null == params || params.length == 0) {
			return null;
		}

		ThirdPartyKeysRequest reqData = new ThirdPartyKeysRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		reqData.setNonce(nonce);
		reqData.setLive(live);
		reqData.setComplianceRequired(complianceRequired);
		reqData.setProductInstanceIdentifier(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setTimestamp(Calendar.getInstance().getTimeInMillis());

		// The array is sized to params.length, and i moves forward only after a slot is filled.
		// For example, params {p1, null, p2} fill tpd[0] from p1 and tpd[1] from p2, while tpd[2]
		// is never assigned and stays null.
		ThirdPartyDatum tpd[] = new ThirdPartyDatum[params.length];
		int i = 0;
		for (ThirdPartyKeysParam param : params) {
			tpd[i] = new ThirdPartyDatum();
			// A null param leaves the slot to be reused by the next param
			if (null == param || null == tpd[i]) {
				continue;
			}
			tpd[i] = new ThirdPartyDatum();
			tpd[i].setAction(param.getAction());
			tpd[i].setId(param.getID());
			tpd[i].setKeyId(param.getKeyID());
			tpd[i].setName(param.getName());
			tpd[i].setRouting(param.getRouting());
			tpd[i].setValue(param.getValue());
			tpd[i].setAdditionalInfo(param.getAdditionalInfo());
			i++;
		}
		reqData.setData(tpd);

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("THIRD_PARTY_KEY");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the RUM_REPORT message. The RUM manager creates a report for the first entitlement's
	 * tag only.
	 */
	public String composeRUM() throws SmartAgentException {
		HeaderData headerData = new HeaderData();
		headerData.setRequestType("RUM_REPORT");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);

		List<Entitlement> entList = smartAgentRequestHandler.getEntitlementList();
		ResourceUtilization rum = null;
		// When the entitlement list is null or empty, no report is generated and the payload is
		// sent with a null RUM report.
		if (entList != null && !entList.isEmpty()) {
			rum = smartAgentRequestHandler.getRumManager().generateRumReport(ICommunication.MessageType.SmartAgentMessageRUM, entList.get(0).getEntitlementTag());
			log.debug("rumReport: " + Utility.convertObjToJsonStr(rum));
		} else {
			log.debug("No entitlement is used");
		}
		RumRequest reqData = new RumRequest();
		reqData.setProductInstanceIdentifier(
				smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setRumReport(rum);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		// The message is signed only when the crypto plugin returns a private key. Without one,
		// the signature data holds its type and a null value, and the message is still returned.
		String signature = null;
		if (cryptoImpl.getPrivateKey() != null) {
			signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);
		}

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the BULK_RUM_REPORT message. How the report is produced depends on which of the three
	 * bulk types was requested; the header, nonce and optional signature are handled the same way
	 * as in composeRUM.
	 */
	public String composeBulkRUM(ICommunication.MessageType messageType) throws SmartAgentException {
		HeaderData headerData = new HeaderData();
		headerData.setRequestType("BULK_RUM_REPORT");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);

		List<Entitlement> entList = smartAgentRequestHandler.getEntitlementList();
		BulkRumReport bulkRum = null;
		// For a regular bulk report, the RUM manager first generates the report, and then every
		// cached report still marked UNREPORTED is merged into one bulk report. The return value
		// of the generate call is not used here. A null entitlement list skips both steps and
		// sends a null report.
		if (ICommunication.MessageType.SmartAgentMessageBulkRUM.equals(messageType)) {
			if (entList != null) {
				smartAgentRequestHandler.getRumManager().generateBulkRumReport(messageType);
				bulkRum = smartAgentRequestHandler.getRumManager().getRumReportCache()
						.mergeToBulkRumReport(RumReportCache.ReportStatus.UNREPORTED);
				log.debug("bulkRumReport: " + Utility.convertObjToJsonStr(bulkRum));
			} else {
				log.debug("MSLA: No entitlement is used");
			}
		} else if (ICommunication.MessageType.SmartAgentMessageEmptyBulkRUM.equals(messageType)) {
			log.debug("Generating Empty Bulk RUM Report");
			// An empty report is built directly by the manager, with both long arguments set to
			// zero, and the cache is not consulted.
			bulkRum = smartAgentRequestHandler.getRumManager().generateBulkRumReport(messageType, 0L, 0L);
		} else if (ICommunication.MessageType.SmartAgentMessageVoluntaryBulkRUM.equals(messageType)) {
			log.debug("Generating Voluntary Bulk RUM Report");
			// A voluntary report follows the same generate-then-merge steps as the regular bulk
			// report, but without the null check on the entitlement list.
			smartAgentRequestHandler.getRumManager().generateBulkRumReport(messageType);
			bulkRum = smartAgentRequestHandler.getRumManager().getRumReportCache()
					.mergeToBulkRumReport(RumReportCache.ReportStatus.UNREPORTED);
			log.debug("bulkRumReport: " + Utility.convertObjToJsonStr(bulkRum));
		}
		// Any other message type reaching this method leaves bulkRum null, so the request carries
		// no bulk report.
		BulkRumRequest reqData = new BulkRumRequest();
		reqData.setProductInstanceIdentifier(
				smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setBulkReport(bulkRum);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = null;
		if (cryptoImpl.getPrivateKey() != null) {
			signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);
		}

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the RUM_STATUS message. Unlike the RUM report messages, its payload is the RumPoll
	 * object serialized directly, with no wrapper holding the SUDI or product instance id.
	 */
	public String composeRUMPoll() throws SmartAgentException {
		HeaderData headerData = new HeaderData();
		headerData.setRequestType("RUM_STATUS");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		String nonce = Math.abs(nonceGen.nextLong()) + "";
		headerData.setNonce(nonce);

		ConnectInfo connectInfo = new ConnectInfo();
		Ability[] capabilities = { Ability.OK_TRY_AGAIN };
		connectInfo.setCapabilities(capabilities);
		headerData.setConnectInfo(connectInfo);

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);

		RumPoll rumPoll = smartAgentRequestHandler.getRumManager().generateRumPoll();
		licRequest.setRequestData(Utility.convertObjToJsonStr(rumPoll));
		log.debug("rumPoll: " + Utility.convertObjToJsonStr(rumPoll));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = null;
		if (cryptoImpl.getPrivateKey() != null) {
			signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);
		}

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds a signed EXPORT_AUTH request that asks for export authorization keys. It covers every
	 * entry in the export-control manager's pending request list, not just the parameter passed
	 * in.
	 */
	public String composeExportAuthRequest(MessageParam messageParam) throws SmartAgentException {
		ExportAuthMessageParam exportAuthMessageParam = (ExportAuthMessageParam) messageParam;
		String nonce = Math.abs(nonceGen.nextLong()) + "";

		ExportAuthRequest reqData = new ExportAuthRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		reqData.setProdInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setNonce(nonce);

		List<KeyRequest> keyRequestList = new ArrayList<KeyRequest>();

		// The new parameter joins the pending list only if it is not already listed under
		// "EXPORT_AUTH". A repeated request is therefore not duplicated, and earlier pending
		// requests are sent again together with it.
		if (!smartAgentRequestHandler.getExportControlManager().isExportAuthMessageInList(exportAuthMessageParam,
				"EXPORT_AUTH")) {
			smartAgentRequestHandler.getExportControlManager().addToExportAuthRequestList(exportAuthMessageParam);
		}

		for (ExportAuthMessageParam expAuthRequestParam : smartAgentRequestHandler.getExportControlManager()
				.getExportAuthRequestList()) {
			// Every pending entry is stamped with this message's nonce, so each of them can be
			// matched to the reply to this message.
			expAuthRequestParam.setNonce(nonce);
			String featureName = expAuthRequestParam.getFeatureName();
			String device = expAuthRequestParam.getDevice();
			String entTag = smartAgentRequestHandler.getExportControlManager().getEntitlementTagForFeature(featureName);
			// A fresh event map is made for each pending entry. In the "all" branch, its "udi"
			// value is overwritten before each event is saved.
			HashMap<String, String> eventDataMap = new HashMap<>();
			eventDataMap.put("entitlementTag", entTag);

			KeyRequest keyRequest = new KeyRequest();
			SudiData[] sudiData = new SudiData[1];

			// For "local", only this device's SUDI is requested and one start event is logged. For
			// "all", each UDI gets its own SUDI entry and its own start event. Any other device
			// value leaves the one-slot array holding null, and no event is logged.
			if ("local".equalsIgnoreCase(device)) {
				sudiData[0] = pdImpl.getUDI().convertToSudiData();
				eventDataMap.put("udi", eventLogManager.getUDI());
				eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_START, eventDataMap,
						smartAgentRequestHandler.getTenantContextId());
			} else if ("all".equalsIgnoreCase(device)) {
				List<UDI> udiList = new ArrayList<UDI>();
				// When the platform has no UDI list, or an empty one, "all" falls back to the
				// device's single UDI.
				if (pdImpl.getUDIList() != null && !pdImpl.getUDIList().isEmpty()) {
					udiList.addAll(pdImpl.getUDIList());
				} else {
					udiList.add(pdImpl.getUDI());
				}

				List<SudiData> sudiList = new ArrayList<SudiData>();
				for (UDI udi : udiList) {
					if (udi != null) {
						sudiList.add(udi.convertToSudiData());
						eventDataMap.put("udi", eventLogManager.buildUDI(udi));
						eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_START, eventDataMap,
								smartAgentRequestHandler.getTenantContextId());
					}
				}
				sudiData = sudiList.toArray(new SudiData[udiList.size()]);
			}

			keyRequest.setSudiArray(sudiData);
			keyRequest.setEntitlementTag(entTag);
			keyRequestList.add(keyRequest);
		}

		// Each pending entry produces exactly one KeyRequest, so the key request array has the
		// same length as the pending list.
		reqData.setKeyRequestArray(keyRequestList.toArray(new KeyRequest[keyRequestList.size()]));

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("EXPORT_AUTH");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);
		// Export messages use populateConnectInfo, which adds the handler's capabilities and the
		// production flag.
		headerData.setConnectInfo(populateConnectInfo());

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);

		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds a signed EXPORT_KEY_RETURN message. For every pending return entry, it lists the
	 * return keys of each affected UDI. Building each return key also updates the cache, the
	 * entitlement state and the event logs, through populateExportReturnKey.
	 */
	public String composeExportAuthReturn(MessageParam messageParam) throws SmartAgentException {
		ExportAuthMessageParam exportAuthMessageParam = (ExportAuthMessageParam) messageParam;
		String nonce = Math.abs(nonceGen.nextLong()) + "";

		ExportAuthReturnRequest reqData = new ExportAuthReturnRequest();
		reqData.setSudi(pdImpl.getUDI().convertToSudiData());
		reqData.setTimeStamp(Calendar.getInstance().getTimeInMillis());
		reqData.setProdInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		reqData.setNonce(nonce);

		List<ReturnList> returns = new ArrayList<ReturnList>();

		// The new parameter joins the pending return list only if it is not already listed under
		// "EXPORT_KEY_RETURN". Every pending return is then composed again with this message's
		// nonce.
		if (!smartAgentRequestHandler.getExportControlManager().isExportAuthMessageInList(exportAuthMessageParam,
				"EXPORT_KEY_RETURN")) {
			smartAgentRequestHandler.getExportControlManager().addToExportAuthReturnList(exportAuthMessageParam);
		}

		for (ExportAuthMessageParam expAuthReturnParam : smartAgentRequestHandler.getExportControlManager()
				.getExportAuthReturnList()) {
			expAuthReturnParam.setNonce(nonce);
			String featureName = expAuthReturnParam.getFeatureName();
			String device = expAuthReturnParam.getDevice();
			boolean retry = expAuthReturnParam.isRetry();

			String entitlementTag = smartAgentRequestHandler.getExportControlManager()
					.getEntitlementTagForFeature(featureName);
			HashMap<String, String> eventDataMap = new HashMap<>();
			eventDataMap.put("entitlementTag", entitlementTag);

			// The key cache map is loaded from the store again for each pending entry. This lets
			// each entry see what populateExportReturnKey stored for the entries before it.
			Map<String, ExportKeyCache> expKeyCacheMap = smartAgentRequestHandler.getExportControlManager()
					.getExportKeyCacheFromStore();
			ReturnList returnList = null;

			// For "local", exactly one ReturnList is added for this device. Its key array is empty
			// when the cache holds no entry for the tag and UDI.
			if ("local".equalsIgnoreCase(device)) {
				returnList = new ReturnList();
				returnList.setSudi(pdImpl.getUDI().convertToSudiData());
				List<ReturnKey> returnKeyList = populateExportReturnKey(expKeyCacheMap, entitlementTag,
						pdImpl.getUDI(), retry);
				returnList.setReturnKeyArray(returnKeyList.toArray(new ReturnKey[returnKeyList.size()]));
				returns.add(returnList);

				eventDataMap.put("udi", eventLogManager.getUDI());
				eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_RETURN_START, eventDataMap,
						smartAgentRequestHandler.getTenantContextId());
			} else if ("all".equalsIgnoreCase(device)) {
				// For "all", one ReturnList is added for each non-null UDI, with the single device
				// UDI as the fallback. Each one gets its own return start event.
				List<UDI> udiList = new ArrayList<UDI>();
				if (pdImpl.getUDIList() != null && !pdImpl.getUDIList().isEmpty()) {
					udiList.addAll(pdImpl.getUDIList());
				} else {
					udiList.add(pdImpl.getUDI());
				}
				for (UDI udi : udiList) {
					if (udi != null) {
						returnList = new ReturnList();
						returnList.setSudi(udi.convertToSudiData());
						List<ReturnKey> returnKeyList = populateExportReturnKey(expKeyCacheMap, entitlementTag,
								udi, retry);
						returnList.setReturnKeyArray(returnKeyList.toArray(new ReturnKey[returnKeyList.size()]));
						returns.add(returnList);

						eventDataMap.put("udi", eventLogManager.buildUDI(udi));
						eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_RETURN_START, eventDataMap,
								smartAgentRequestHandler.getTenantContextId());
					}
				}
			}
		}

		reqData.setReturnArray(returns.toArray(new ReturnList[returns.size()]));

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("EXPORT_KEY_RETURN");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setNonce(nonce);
		headerData.setConnectInfo(populateConnectInfo());

		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(headerData);
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		licRequest.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licRequest);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licRequest));
		lsReq.setSignature(sigData);

		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Produces the return key for one entitlement tag on one UDI, and marks the export as
	 * withdrawn in agent state. The result holds one ReturnKey when the cache has an entry for the
	 * tag and UDI pair, and is empty otherwise.
	 */
	private List<ReturnKey> populateExportReturnKey(
			Map<String, ExportKeyCache> expKeyCacheMap,
			String entitlementTag, UDI udi,
			boolean retry) throws SmartAgentException {
		// The cache key joins the tag and the UDI key string with a colon. For example, tag "tagA"
		// with key string "K1" gives "tagA:K1".
		String mapKey = entitlementTag + ":" + udi.convertToKeyString();
		List<ReturnKey> returnKeyList = new ArrayList<>();
		ReturnKey returnKey = null;

		String authorizationKey = null;
		String featureName = smartAgentRequestHandler.getExportControlManager()
				.getFeatureForEntitlementTag(entitlementTag);

		log.debug("MapKey to get from Trusted Store: " + mapKey);
		// A null cache map is treated the same as a missing entry.
		ExportKeyCache exportKeyCache = expKeyCacheMap != null ? expKeyCacheMap.get(mapKey) : null;

		if (exportKeyCache != null) {

			// On the first return of a stored key, the authorization key is taken from the cache.
			// On a retry, or after the cache copy has already been cleared, it is taken from the
			// retry map instead.
			if (!retry && exportKeyCache.getAuthorizationKey() != null) {
				authorizationKey = exportKeyCache.getAuthorizationKey();

				// Keep the key so a retried return can resend it after it is cleared from the cache
				smartAgentRequestHandler.getExportControlManager().getRetryAuthorizationKeyMap().put(mapKey,
						authorizationKey);

				// A new return key is generated for the tag and UDI, saved on the cache entry, and
				// recorded as in process, mapped to the UDI key string.
				String strReturnKey = smartAgentRequestHandler.getExportControlManager()
						.generateReturnKey(entitlementTag, udi);
				exportKeyCache.setReturnKey(strReturnKey);
				smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
						.addValueToMapSet(strReturnKey, udi.convertToKeyString(), smartAgentRequestHandler
								.getTechSupportInfo().getTestInfo().getReturnKeysInProcessMap());
				// The authorization key is cleared and the cache is stored, so from here on the
				// retry map holds the only copy. That copy is what the else branch reads on a
				// retry.
				exportKeyCache.setAuthorizationKey(null);

				expKeyCacheMap.put(mapKey, exportKeyCache);
				smartAgentRequestHandler.getExportControlManager().storeExportKey(expKeyCacheMap);

			} else {
				// If nothing was kept for this map key, the ReturnKey is sent with a null
				// authorization key.
				authorizationKey = smartAgentRequestHandler.getExportControlManager()
						.getRetryAuthorizationKeyMap().get(mapKey);
			}

			returnKey = new ReturnKey();
			returnKey.setEntitlementTag(entitlementTag);
			returnKey.setAuthorizationKey(authorizationKey);

			smartAgentRequestHandler.getTechSupportInfo().getTestInfo().removeValueFromMapSet(featureName,
					udi.convertToKeyString(),
					smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getFeaturesAuthorizedMap());

			// The entitlement is looked up in the requested-entitlement list first, then in the
			// feature entitlement list.
			Entitlement ent = Utility.getEntitlementByName(entitlementTag,
					smartAgentRequestHandler.getEntitlementList());

			ent = (ent == null) ? Utility.getEntitlementByName(entitlementTag,
					smartAgentRequestHandler.getFeatureEntitlementList()) : ent;

			// Once an export key is returned, the entitlement is marked as not allowed for export.
			if (ent != null) {
				ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED);
				// Only an entitlement with a positive requested count is switched to
				// NotAuthorized; one that is not in use keeps its enforce mode.
				if (ent.getRequestedCount() > 0) {
					ent.setEnforceMode(Entitlement.EntitlementEnforceMode.NotAuthorized);
				}

				EntitlementNotification notification = new EntitlementNotification(
						SmartAgentNotification.NotificationType.NotifyExportControlled, ent,
						Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
				// The listener is notified only if one is registered on the entitlement.
				if (ent.getNotificationListener() != null) {
					ent.getNotificationListener().onNotify(notification);
				}

				HashMap<String, String> tagEventDataMap = new HashMap<>();
				tagEventDataMap.put("entitlementTag", entitlementTag);
				tagEventDataMap.put("count", String.valueOf(ent.getRequestedCount()));
				tagEventDataMap.put("exportAllowed", "false");
				eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_EXPORT, tagEventDataMap,
						smartAgentRequestHandler.getTenantContextId());
			}

			// In the retry path, this is the return key generated and stored on an earlier call.
			returnKey.setReturnKey(exportKeyCache.getReturnKey());

			returnKeyList.add(returnKey);

			// The changed entitlement is persisted only for a multi-tenant agent that has a
			// data-store plugin. A failure is logged and reported by syslog but is not rethrown,
			// so the return message is still composed.
			if (smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
				try {
					dsManager.saveEntitlementInfo(ent, tenantContextId);
				} catch (Exception e) {
					log.error("Error: saveEntitlementInfo :" + e.getMessage());
					smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
				}
			}

		} else {
			// With no cached entry, an export return failure is reported by syslog and the empty
			// list is returned. The caller still adds a ReturnList for this UDI, with an empty key
			// array.
			log.error("No Authorization Key in Trusted Store for UDI: " + udi);
			smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_RETURN_FAILURE, featureName,
					"No Authorization Key found for UDI:" + udi);
		}
		log.debug("Returning Keys: " + returnKeyList);

		return returnKeyList;
	}

	/**
	 * Builds a signed POLL_REQ message that asks about an earlier request, identified by the poll
	 * id and the original request type from the parameter.
	 */
	public String composePollMessage(MessageParam messageParam) throws SmartAgentException {
		PollMessageParam pollMessageParam = (PollMessageParam) messageParam;
		String nonce = Math.abs(nonceGen.nextLong()) + "";

		HeaderData headerData = new HeaderData();
		headerData.setRequestType("POLL_REQ");
		headerData.setSudi(pdImpl.getUDI().convertToSudiData());
		headerData.setLocale(piImpl.getLocale());
		headerData.setVersion(Constants.MESSAGE_VERSION);
		// The poll header carries its own timestamp, which the other headers built here do not
		// set.
		headerData.setTimestamp(Calendar.getInstance().getTimeInMillis());
		headerData.setNonce(nonce);
		headerData.setIdCertSerialNumber(cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setConnectInfo(populateConnectInfo());

		PollRequest pollRequest = new PollRequest();
		pollRequest.setSudi(pdImpl.getUDI().convertToSudiData());
		pollRequest.setOriginalPIID(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		pollRequest.setNonce(nonce);
		pollRequest.setId(pollMessageParam.getPollId());
		pollRequest.setOriginalRequestType(pollMessageParam.getOriginalRequestType());

		LicenseRequest licenseReq = new LicenseRequest();
		licenseReq.setHeader(headerData);
		licenseReq.setRequestData(Utility.convertObjToJsonStr(pollRequest));
		licenseReq.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licenseReq);

		String signature = cryptoImpl.generateSignature(cryptoImpl.getPrivateKey(), licReqString);

		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);

		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		lsReq.setRequest(Utility.convertObjToJsonStr(licenseReq));
		lsReq.setSignature(sigData);

		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		// The nonce is stored on the parameter only after the message is fully built, so a
		// composition that throws leaves the parameter's previous nonce in place.
		pollMessageParam.setNonce(nonce);
		log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Builds the ConnectInfo used by the export and poll messages. The capabilities come from the
	 * handler, and the production flag comes from the handler's crypto implementation rather than
	 * this composer's cryptoImpl field.
	 */
	private ConnectInfo populateConnectInfo() {
		ConnectInfo connectInfo = new ConnectInfo();
		connectInfo.setName(Constants.AGENT_NAME);
		connectInfo.setVersion(smartAgentRequestHandler.getVersion());
		connectInfo.setProduction(smartAgentRequestHandler.getCryptoImpl().isProdRootCertUsed());
		connectInfo.setCapabilities(smartAgentRequestHandler.getCapabilities());
		return connectInfo;
	}
}
