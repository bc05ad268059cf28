/*
 * Checks that the licensing wire-model classes serialize to snake_case JSON keys through
 * Utility.convertObjToJsonStr and are read back from snake_case JSON through convertStrToJavaObj.
 * The first test builds a nested RUM request, serializes it to a string, and puts that string
 * inside the request envelope before serializing the envelope. The second test wraps a reply
 * string in a LicenseServiceResponse, serializes it, then parses it in two stages: the outer
 * response first, then the reply text it carries.
 */
package com.cisco.elo.common.model.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.cisco.elo.common.model.rum.Measurement;
import com.cisco.elo.common.model.rum.MeasurementMeta;
import com.cisco.elo.common.model.rum.ResourceUtilization;
import com.cisco.nesla.agent.impl.common.Utility;

class WireModelTest {

	@Test
	void requestLayersCarrySnakeCaseKeys() {
		SudiData sudi = new SudiData();
		sudi.setUdiPid("PID1");
		sudi.setUdiSn("SN1");
		Measurement m = new Measurement();
		m.setMeasurementmeta(new MeasurementMeta());
		ResourceUtilization rum = new ResourceUtilization();
		rum.setMeasurements(new Measurement[] { m });
		RumRequest reqData = new RumRequest();
		reqData.setProductInstanceIdentifier("PI-1");
		reqData.setSudi(sudi);
		reqData.setRumReport(rum);

		HeaderData header = new HeaderData();
		header.setRequestType("RUM_REPORT");
		header.setNonce("42");
		ConnectInfo connectInfo = new ConnectInfo();
		connectInfo.setCapabilities(new Ability[] { Ability.OK_TRY_AGAIN });
		header.setConnectInfo(connectInfo);
		LicenseRequest licRequest = new LicenseRequest();
		licRequest.setHeader(header);
		// request_data carries the inner request as a JSON string, so its keys appear inside
		// escaped quotes in the outer JSON.
		licRequest.setRequestData(Utility.convertObjToJsonStr(reqData));
		String json = Utility.convertObjToJsonStr(licRequest);

		// Bare key names match whether they are in the outer object or escaped in the inner
		// string. The nonce entry includes its quotes, so it can only match the unescaped outer
		// header, and it also checks that the nonce is written as a string.
		for (String key : new String[] { "request_type", "connect_info", "request_data", "\"nonce\":\"42\"",
				"product_instance_identifier", "udi_pid", "udi_serial_number", "rum_report", "measurement_meta",
				"OK_TRY_AGAIN" }) {
			assertTrue(json.contains(key), key + " missing in " + json);
		}
	}

	@Test
	void snakeCaseReplyIsReadBack() throws Exception {
		// The header carries an unknown key "extra", so reading it back passes only if unknown
		// keys are not rejected. retry_time_seconds is a JSON number, not a string.
		String licResp = "{\"header\":{\"request_type\":\"RUM_REPORT\",\"nonce\":\"42\",\"extra\":1},"
				+ "\"status_code\":\"FAILED\",\"status_message\":\"refused\",\"retry_time_seconds\":30,"
				+ "\"response_data\":\"{}\"}";
		LicenseServiceResponse reply = new LicenseServiceResponse();
		reply.setResponse(licResp);
		String body = Utility.convertObjToJsonStr(reply);

		LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(body,
				LicenseServiceResponse.class);
		// The reply is still a JSON string after the first parse, so it needs a second parse into
		// LicenseResponse.
		LicenseResponse resp = (LicenseResponse) Utility.convertStrToJavaObj(lsResp.getResponse(),
				LicenseResponse.class);
		assertEquals("FAILED", resp.getStatusCode());
		assertEquals("refused", resp.getStatusMessage());
		assertEquals("42", resp.getHeader().getNonce());
		assertEquals(30, resp.getRetryTimeSeconds());
	}
}
