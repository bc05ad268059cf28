/*
 * Builds signed JSON messages for a conversion exchange: a CONVERSION request carrying the
 * device's conversion data, and a POLL_REQ that asks about an earlier conversion by its id. Each
 * public method draws a fresh nonce, builds a request body, and builds header data from the base
 * composer's device, locale, crypto and handler objects. It then wraps body and header in a
 * LicenseRequest, which is serialized, signed with the stored private key and packed with its
 * signature into the outgoing envelope. populateHeaderData also writes the shared static message
 * version.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.lic.ConnectInfo;
import com.cisco.elo.common.model.lic.ConversionData;
import com.cisco.elo.common.model.lic.ConversionRequest;
import com.cisco.elo.common.model.lic.HeaderData;
import com.cisco.elo.common.model.lic.LicenseRequest;
import com.cisco.elo.common.model.lic.LicenseServiceRequest;
import com.cisco.elo.common.model.lic.PollRequest;
import com.cisco.elo.common.model.lic.SignatureData;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.Utility;

import java.util.Calendar;
import java.util.List;

public class DLCMessageComposer {
	/**
	 * Supplies every collaborator used here: the nonce generator, device identity, locale source,
	 * crypto helper and request handler, plus the shared logger.
	 */
	MessageComposer baseComposer;

	public DLCMessageComposer(MessageComposer messageComposer) {
		this.baseComposer = messageComposer;
	}
	
	/** 
	 * Composes the CONVERSION request message
	 *
	 * @return the signed request as a JSON string
	 * @throws SmartAgentException
	 */
	
	public String composeCONVERT() throws SmartAgentException { 
	
		ConversionRequest	requestData = new ConversionRequest();
		// One nonce per message; the same value goes into the body, the header and the
		// LicenseRequest, so the three parts can be matched to each other.
		String nonce = Math.abs(baseComposer.nonceGen.nextLong()) + "";
		
		requestData.setSudi(baseComposer.pdImpl.getUDI().convertToObjectModelSudiData());
		requestData.setProdInstanceId(
				baseComposer.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		requestData.setNonce(nonce);
		requestData.setTimestamp(Calendar.getInstance().getTimeInMillis());
		
		List<ConversionData> conversionDataList = 
				baseComposer.smartAgentRequestHandler.getConversionDataList();
		// toArray fills a correctly sized array in place; an empty conversion list yields an empty
		// array rather than null.
		ConversionData[] conversionDatas = new ConversionData[baseComposer.smartAgentRequestHandler.getConversionDataList().size()];
		conversionDatas = conversionDataList.toArray(conversionDatas);
		requestData.setConversionData(conversionDatas);
		
		HeaderData headerData = populateHeaderData(nonce, "CONVERSION");
		// The body is serialized to a JSON string first and nested as a string inside the signed
		// request, so it is encoded twice in the final message.
		LicenseServiceRequest lsReq = populateLicenseServiceRequest(headerData, 
				Utility.convertObjToJsonStr(requestData), nonce);
		
		String composedMesg = Utility.convertObjToJsonStr(lsReq);

		MessageComposer.log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}

	/**
	 * Populates LicenseServiceRequest
	 *
	 * @param headerData
	 * @param requestData
	 * @param nonce
	 * @return the signed LicenseServiceRequest
	 * @throws SmartAgentException
	 */
	
	private LicenseServiceRequest populateLicenseServiceRequest(
			HeaderData headerData, String requestData, String nonce) throws SmartAgentException {
		LicenseRequest licenseReq = new LicenseRequest();
		licenseReq.setHeader(headerData);
		licenseReq.setRequestData(requestData);
		licenseReq.setNonce(nonce);
		String licReqString = Utility.convertObjToJsonStr(licenseReq);
		// The signature covers the JSON text of the whole LicenseRequest, including the header and
		// the nested body string.
		String signature = baseComposer.cryptoImpl.generateSignature(baseComposer.cryptoImpl.getPrivateKey(), licReqString);
		SignatureData sigData = new SignatureData();
		sigData.setType(Constants.SIGNATURE_TYPE.toString());
		sigData.setValue(signature);
		LicenseServiceRequest lsReq = new LicenseServiceRequest();
		// The request is serialized a second time rather than reusing licReqString, so the sent
		// text matches the signed text only while serialization of this object gives the same
		// output.
		lsReq.setRequest(Utility.convertObjToJsonStr(licenseReq));
		lsReq.setSignature(sigData);
		return (lsReq);
	}

	/**
	 * Populate header data
	 *
	 * @param nonce
	 * @param reqType
	 * @return the populated HeaderData
	 * @throws SmartAgentException
	 */
	
	private HeaderData populateHeaderData(String nonce, String reqType) throws SmartAgentException {
		HeaderData headerData = new HeaderData();
		headerData.setRequestType(reqType);
		headerData.setSudi(baseComposer.pdImpl.getUDI().convertToObjectModelSudiData());
		headerData.setLocale(baseComposer.piImpl.getLocale());
		String version = Constants.MESSAGE_VERSION;
		// Forces the shared message version to 1.3
		if (!Constants.MESSAGE_VERSION.equals("1.3")) {
			// Assigns a shared static, so later reads of Constants.MESSAGE_VERSION anywhere in the
			// agent also see 1.3; both branches end with the header carrying 1.3.
			Constants.MESSAGE_VERSION = "1.3";
			headerData.setVersion(Constants.MESSAGE_VERSION);
		} else {
			headerData.setVersion(Constants.MESSAGE_VERSION);
		}
		headerData.setTimestamp(Calendar.getInstance().getTimeInMillis());
		headerData.setNonce(nonce);
		// The header carries the serial numbers of both stored certificates, which are parsed
		// again on every call.
		headerData.setIdCertSerialNumber(
				baseComposer.cryptoImpl.parseCertificate(baseComposer.cryptoImpl.getStoredIDCert()).getSerialNumber());
		headerData.setSigningCertSerialNumber(
				baseComposer.cryptoImpl.parseCertificate(baseComposer.cryptoImpl.getStoredSigningCert()).getSerialNumber());
		headerData.setProductInstanceId(
				baseComposer.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getProductInstanceID());
		headerData.setConnectInfo(populateConnectInfo());
		return headerData;
	}
	
	/**
	 * Populate ConnectInfo
	 *
	 * @return the populated ConnectInfo
	 */
	
	private ConnectInfo populateConnectInfo() {
		ConnectInfo connectInfo = new ConnectInfo();
		connectInfo.setName(Constants.AGENT_NAME);
		connectInfo.setProduction(false);
		connectInfo.setVersion(Constants.AGENT_VERSION);
		// Advertises only the OK_TRY_AGAIN ability.
		Ability[] capabilities = {Ability.OK_TRY_AGAIN};
		connectInfo.setCapabilities(capabilities);
		return connectInfo;
	}
	
	/**
	 * composes POLL message
	 *
	 * @param pollId id of the request being polled
	 * @return the signed request as a JSON string
	 */
	public String composePOLL(long pollId) throws SmartAgentException {
		// Here the header is built before the poll body, the reverse of composeCONVERT; both parts
		// still use the same nonce.
		String nonce = Math.abs(baseComposer.nonceGen.nextLong()) + "";
		HeaderData headerData = populateHeaderData(nonce, "POLL_REQ");
		PollRequest pollRequest = new PollRequest();
		pollRequest.setSudi(baseComposer.pdImpl.getUDI().convertToObjectModelSudiData());
		pollRequest.setOriginalPIID(baseComposer.smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
				.getProductInstanceID());
		pollRequest.setNonce(nonce);
		pollRequest.setId(pollId);
		// Fixed to CONVERSION, so this poll only asks about requests of the kind composeCONVERT
		// sends.
		pollRequest.setOriginalRequestType("CONVERSION");
		LicenseServiceRequest lsReq = 
				populateLicenseServiceRequest(headerData, Utility.convertObjToJsonStr(pollRequest), nonce);
		String composedMesg = Utility.convertObjToJsonStr(lsReq);
		MessageComposer.log.debug("composedMesg: " + composedMesg);
		return composedMesg;
	}
}
