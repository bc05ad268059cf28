/*
 * Sends licensing messages to a backend over one of two transports, chosen per call by
 * transportMode in sendMessage: the embedded CallHome client, or direct JSON POSTs through Apache
 * HttpClient. Set the tenant before calling init(). init() hands that tenant to the platform info
 * collector and reads its trusted store path, then builds, starts and configures the CallHome
 * client that sendSCHMessage uses. Target URLs and proxies come from the optional DualURL, which
 * splits authenticator and collector endpoints and falls back to the plain url. Both send paths
 * turn a null reply, known server-failure texts and transport errors into SmartAgentException.
 */
package com.cisco.nesla.plugin;

import com.dalvalio.DefaultMTPDInfoCollector;
import com.dalvalio.exception.CallHomeException;
import com.dalvalio.service.CallHome;
import com.dalvalio.service.GCHMain;
import com.dalvalio.service.entity.ResultEntity;
import com.dalvalio.util.PDConstants;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.TenantImpl;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.utility.DualURL;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class EmbeddedGCHMTCommunication implements ICommunication{
	final protected static Logger log = LoggerFactory.getLogger(EmbeddedGCHMTCommunication.class.getName());

	/**
	 * Connect and socket timeouts in milliseconds, used only by the direct HTTP path; the CallHome
	 * client gets its own timeouts in init().
	 */
	final protected static Integer CONNECTION_TIMEOUT = new Integer(60000);
	final protected static Integer READ_TIMEOUT = new Integer(60000);
	/**
	 * Read once at class load, so a later setDefaultProdURL changes Constants.PRODUCTION_URL but
	 * not this value or any url already assigned.
	 */
	final protected static String  DEFAULT_URL = Constants.PRODUCTION_URL;



	/**
	 * Within this class it is only written by setURL under devUrl and printed by toString.
	 */
	protected Properties callHomeProps = new Properties( );
	protected String url;
	protected TechSupportInfo.TransportMode transportMode;
	protected TenantImpl tenantImpl;
	protected CallHome gchClient;
	protected String SA_PROFILE;
	/**
	 * Optional per-endpoint URLs and proxy settings; when null, every effective getter falls back
	 * to url and to no proxy.
	 */
	protected DualURL dualUrl;

	/**
	 * Starts with the CallHome transport, so sendMessage uses the CallHome path until
	 * setTransportMode selects HTTP.
	 */
	public EmbeddedGCHMTCommunication() {
		this.url = DEFAULT_URL;
		this.transportMode = TechSupportInfo.TransportMode.TransportCallHome;
		dualUrl = new DualURL();
	}         
	public void init() throws SmartAgentException {
		// This is a JVM-wide system property, set before the CallHome client is created; each
		// init() overwrites any earlier value, and a missing tenant, plugin or path leaves it
		// unchanged.
		if(this.tenantImpl!=null && this.tenantImpl.getPdPlugin()!=null &&
				this.tenantImpl.getPdPlugin().getTrustedStorePath()!=null)
			System.setProperty("tp_persistent_path",this.tenantImpl.getPdPlugin().getTrustedStorePath());
		gchClient = new CallHome();   // Get the object for the call interface

		// The three try blocks are independent: a failure is logged at debug and the next block
		// still runs, so init() returns normally even when setup was incomplete.
		try {
			gchClient.setPlatformInfoCollectClass("com.dalvalio.DafaultPDInfoCollector");
			gchClient.setTPImplClass("com.dalvalio.trustpool.TrustPool");
			// The call is static and passes whatever tenant is set at this moment, so setTenant
			// must come before init().
			DefaultMTPDInfoCollector.setTenant(this.tenantImpl);
		} catch (Exception e) {
			log.debug("init() setPlatformInfoCollectClass exception: "+ e.getMessage());
		}

		try {
			GCHMain.loadInfoFromProp();
		} catch (Exception e) {
			log.debug("init() loadInfoFromProp exception: "+ e.getMessage());
		}

		try {
			gchClient.initCallHomeService();
			gchClient.turnOnCallHomeService();
			gchClient.setConnectReadTimeOut("120");
			gchClient.setConnectTimeOut("60");

			// Applies DualURL proxy settings only when no JVM proxy property and no client proxy
			// is already on.
			checkHTTPProxy(gchClient);

		} catch (Exception e) {
			log.debug("init() exception: "+ e.getMessage());

		}   

	}
	/**
	 * Any mode other than TransportHTTP, including the default TransportCallHome, goes through the
	 * CallHome client.
	 */
	public String sendMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
		if (transportMode == TechSupportInfo.TransportMode.TransportHTTP)
			return sendHTTPMessage(messageType, messageData,idToken);
		else
			return sendSCHMessage(messageType, messageData,idToken);
	}

	/**
	 * Needs init() first: with gchClient still null, the failure happens inside the try and
	 * surfaces as ErrorCommSend.
	 */
	public String sendSCHMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
		log.trace("messageData:"+messageData);

		ResultEntity rlt = null;
		String respStr = null;
		try {
			log.debug("in sendMessage(), resetProfileHttpAddr to: "+getEffectiveAuthenticatorURL());
			log.debug(toString());
			log.debug("effective Authenticator URL: "+getEffectiveAuthenticatorURL());
			String profName = gchClient.getDefaultTacProfileName();
			// The default profile is repointed at the authenticator URL before every send, so URL
			// changes made after init() take effect on the next message; collector URLs are never
			// used on this path.
			gchClient.resetProfileHttpAddr(profName,getEffectiveAuthenticatorURL());
			// Runs again before each send, but once any client proxy is on it leaves the proxy
			// unchanged, so a new DualURL proxy is not applied.
			checkHTTPProxy(gchClient);

			log.debug("in sendMessage(), input messageType="+messageType);

			// getMessageType supplies the subtype; usage types such as SmartAgentMessageRUM have
			// no case there and go out as ACK.
			rlt = gchClient.chSendClientMsg( 
					PDConstants.CH_SL_MSG_TYPE, 
					getMessageType(messageType),
					messageData);

			log.debug("Response from sendMessage(): ");

			if (!rlt.isSucFlg()) {
				log.error("ResultEntity.getError_msg(): "+ rlt.getError_msg());
				throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend, rlt.getError_msg());
			}   
			log.debug("ResultEntity.getRltMsg(): "+rlt.getRltMsg());

			respStr = rlt.getRltMsg();

			if (respStr == null) 
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
			// matches tests the whole reply, so the surrounding .* lets the phrase appear anywhere
			// in it; with default flags, . does not cross line breaks.
			if (respStr.matches(".*failed: Bad response from license server: 500.*"))
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
			if (respStr.matches(".*Processing of license message failed.*"))
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
			return respStr;
		}
		catch (SmartAgentException e) {
			throw e;
		}
		catch (Exception e) {
			log.debug("chSendClientMsg throws exception: "+e);
			log.debug("chSendClientMsg exception message: "+e.getMessage());
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
		}

	} // sendMessage


	/**
	 * Synchronized, so concurrent sends on one instance run one at a time; each call builds and
	 * closes its own HttpClient.
	 */
	synchronized public String sendHTTPMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
		String urlStr = null;
		String proxyAddr = null;
		int proxyPort = 0;
		String proxyUsername = null;
		String proxyPasword = null;
		// A null messageType throws NullPointerException here, outside the try, so it is not
		// wrapped in a SmartAgentException.
		switch (messageType) {
		// The four usage-reporting types go to the collector endpoint and its proxy; every other
		// type goes to the authenticator.
		case SmartAgentMessageBulkRUM:
		case SmartAgentMessageEmptyBulkRUM:
		case SmartAgentMessageRUM:
		case SmartAgentMessageRUMStatus:
			urlStr = getEffectiveCollectorURL();
			proxyAddr = getEffectiveCollectorProxyAddress();
			proxyPort = getEffectiveCollectorProxyPort();
			proxyUsername = (dualUrl != null) ? dualUrl.getCollectorProxyUsername() : null;
			proxyPasword = (dualUrl != null) ? dualUrl.getCollectorProxyPassword() : null;
			break;
		default:
			// Example: SmartAgentMessageReg with a DualURL whose authenticator URL is null posts
			// to url.
			urlStr = getEffectiveAuthenticatorURL();
			proxyAddr = getEffectiveAuthenticatorProxyAddress();
			proxyPort = getEffectiveAuthenticatorProxyPort();
			proxyUsername = (dualUrl != null) ? dualUrl.getAuthenticatorProxyUsername() : null;
			proxyPasword = (dualUrl != null) ? dualUrl.getAuthenticatorProxyPassword() : null;
			break;
		}

		log.debug(toString());
		log.debug("message type:"+messageType);
		log.debug("effective URL: "+urlStr);
		log.debug("effective proxy address: "+proxyAddr);
		log.debug("effective proxy port: "+proxyPort);
		log.debug("effective proxy username: "+proxyUsername);

		// A URL string that is not a valid URI fails in the HttpPost constructor with
		// IllegalArgumentException, which ends in the generic catch as ErrorCommSend.
		if (urlStr == null)
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend, "URL is not set");
		CloseableHttpClient httpclient = null;
		String respStr = null;
		try
		{
			HttpPost request = new HttpPost(urlStr);
			// Prepare proxy settings
			if (proxyAddr == null) {
				httpclient = HttpClients.createDefault();
				request.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT)
						.setSocketTimeout(READ_TIMEOUT).build());
			}
			else {
				HttpHost proxy = new HttpHost(proxyAddr, proxyPort );
				// Proxy credentials, scoped to that proxy host and port, are set only when a
				// username is present.
				if (proxyUsername != null) {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
							new AuthScope(proxy),
							new UsernamePasswordCredentials(proxyUsername, proxyPasword));
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				}
				else
					httpclient = HttpClients.custom().build();
				RequestConfig config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(CONNECTION_TIMEOUT)
						.setSocketTimeout(READ_TIMEOUT).build();
				request.setConfig(config);
			}
			StringEntity entity = new StringEntity(messageData, "UTF-8");
			request.setEntity(entity);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			// The status line is only logged; any body that passes the checks below is returned,
			// whatever the status.
			CloseableHttpResponse response = httpclient.execute(request);
			respStr=EntityUtils.toString(response.getEntity());
			log.debug("POST status: "+response.getStatusLine().toString());
			log.debug("POST response: "+respStr);
			
			if (respStr == null) 
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
			if (respStr.matches(".*failed: Bad response from license server: 500.*"))
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
			if (respStr.matches(".*Processing of license message failed.*"))
				throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
		}
		catch (SmartAgentException  e) {
			throw e;
		}
		catch (MalformedURLException  e) {
			log.error(e.getMessage());
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommUnknown);
		}
		catch (ClientProtocolException  e) {
			log.error(e.getMessage());
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommUnknown);
		}
		catch (IOException  e) {
			log.error(e.getMessage());
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
		}
		catch (Exception  e) {
			log.error(e.getMessage());
			throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
		}
		finally {
			// A failure to close is only logged, so it neither hides an exception thrown above nor
			// blocks the return.
			try {
				if (httpclient != null)
					httpclient.close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}

		return respStr;
	} // sendMessage


	public void shutdown() throws SmartAgentException
	{
	}

	//-------------------internal methods ------------------

	protected String getMessageType(MessageType messageType) {
		// ACK is the fallback subtype for null and for any type without a case below.
		String msgType = PDConstants.CH_SL_MSG_SUBTYPE_ACK;
		if(messageType==null) return msgType;
		switch(messageType) {
		case SmartAgentMessageReg:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_REGISTER;
			break;
		case SmartAgentMessageUnReg:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_DEREGISTER;
			break;
		case SmartAgentMessageAUTH:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_ENTITLE;
			break;
		case SmartAgentMessageMETER:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_METER;
			break;
		case SmartAgentMessageACK:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_ACK;
			break;
		case SmartAgentMessageRenew:
			msgType = PDConstants.CH_SL_MSG_SUBTYPE_RENEW;
			break;
		default:
			log.debug("use ACK subtype for unknown message type: " + messageType);
			break;
		}
		return msgType;

	}
	//-------------------basic methods ---------------------

	@XmlElement(name="url")
	public String getURL() {
		return url;
	}
	public void setURL(String url) {
		this.url = url;
		// Properties rejects null values, so setURL(null) throws NullPointerException after url
		// has already been assigned.
		this.callHomeProps.put("devUrl", url);
	}

	public TechSupportInfo.TransportMode getTransportMode() {
		return transportMode;
	}
	public void setTransportMode(TechSupportInfo.TransportMode mode) {
		this.transportMode = mode;

	}

	@XmlTransient
	@Override
	public SmartAgentFactory getAgentFactory() {
		return null;
	}
	@Override
	public void setAgentFactory(SmartAgentFactory agentFactory) {
	}

	public String getDefaultProdURL() {
		return Constants.PRODUCTION_URL;
	}

	public void setDefaultProdURL(String url) {
		// This writes a static field, so it affects every instance and every later reader of
		// Constants.
		Constants.PRODUCTION_URL = url;
	}

	public String getDefaultAlphaURL() {
		return Constants.ALPHA_URL;
	}

	public void setDefaultAlphaURL(String url) {
		Constants.ALPHA_URL = url;
	}
	public DualURL getDualURL () {
		return this.dualUrl;
	}

	public void setDualURL(DualURL dualUrl) {
		this.dualUrl = dualUrl;
	}
	//
	//-------- dual URL resolution code-------------------------------

	protected String getKeystorePath() {
		if(this.tenantImpl!=null && this.tenantImpl.getSmartAgentRequestHandler().getPdImpl()!=null)
			return this.tenantImpl.getSmartAgentRequestHandler().getPdImpl().getTrustedStorePath();
		else return null;
	}

	protected String getEffectiveAuthenticatorURL() {
		// Example: a DualURL that is present but has a null authenticator URL resolves to url.
		if (getDualURL() != null &&  getDualURL().getAuthenticatorURL() != null)
			return getDualURL().getAuthenticatorURL();
		else
			return getURL();
	}

	protected String getEffectiveAuthenticatorProxyAddress() {
		// The proxy has no fallback the way the URL does: without a DualURL there is no proxy.
		if (getDualURL() != null)
			return getDualURL().getAuthenticatorProxyAddress();
		else
			return null;
	}

	protected int getEffectiveAuthenticatorProxyPort() {
		if (getDualURL() != null)
			return getDualURL().getAuthenticatorProxyPort();
		else
			return 0;
	}
	protected String getEffectiveCollectorURL() {
		// Uses the same fallback as the authenticator URL, so with only url set both endpoints
		// resolve to the same address.
		if (getDualURL() != null && getDualURL().getCollectorURL() != null)
			return getDualURL().getCollectorURL();
		else
			return getURL();
	}

	protected String getEffectiveCollectorProxyAddress() {
		if (getDualURL() != null)
			return getDualURL().getCollectorProxyAddress();
		else
			return null;
	}

	protected int getEffectiveCollectorProxyPort() {
		if (getDualURL() != null)
			return getDualURL().getCollectorProxyPort();
		else
			return 0;
	}

	protected void checkHTTPProxy(CallHome gchClient) throws CallHomeException {
		log.debug("System http.proxyHost: " +System.getProperty("http.proxyHost"));
		log.debug("System https.proxyHost: " + System.getProperty("https.proxyHost"));
		// JVM-level proxy properties take precedence, and the client is then left exactly as
		// configured.
		if ((System.getProperty("http.proxyHost") != null) || (System.getProperty("https.proxyHost") != null)) {
			return;
		}
		log.debug("gchClient.isAllProxyTurnOn()): " + gchClient.isAllProxyTurnOn());
		log.debug("gchClient.isHttpProxyTurnOn()): " + gchClient.isHttpProxyTurnOn());
		log.debug("gchClient.isHttpsProxyTurnOn()): " + gchClient.isHttpsProxyTurnOn());
		if (!gchClient.isAllProxyTurnOn() && !gchClient.isHttpProxyTurnOn() && !gchClient.isHttpsProxyTurnOn()) {
			log.debug("getEffectiveAuthenticatorProxyAddress: "+getEffectiveAuthenticatorProxyAddress());
			if (getEffectiveAuthenticatorProxyAddress() != null) {
				log.debug("turnOnAllProxy:" +  getEffectiveAuthenticatorProxyAddress() + " "
						+ String.valueOf(getEffectiveAuthenticatorProxyPort()));
				// The authenticator proxy carries all CallHome traffic; collector proxy settings
				// apply only to the HTTP path.
				gchClient.turnOnAllProxy(getEffectiveAuthenticatorProxyAddress(),String.valueOf(getEffectiveAuthenticatorProxyPort() ));
			} else {
				log.debug("turnOffAllProxy");
				gchClient.turnOffAllProxy();
			}
		} 
	}

	@XmlTransient
	@Override
	public ITenant getTenant() {
		return tenantImpl;
	}

	@Override
	public void setTenant(ITenant tenant) {
		// The cast means an ITenant that is not a TenantImpl throws ClassCastException; null is
		// accepted.
		this.tenantImpl = (TenantImpl) tenant;
	}

	/**
	 * Excluded from JSON and XML binding, so the live client is not serialized with the
	 * configuration.
	 */
	@JsonIgnore
	@XmlTransient
	public CallHome getGCHClient() {
		return gchClient;
	}

	 @Override
	 public String toString() {
	  // Includes each field's own toString, and sendSCHMessage and sendHTTPMessage both log it at
	  // debug on every send.
	  return "EmbeddedGCHCommunication [callHomeProps=" + callHomeProps + ", url=" + url + ", transportMode="
	    + transportMode + ", tenant=" + tenantImpl + ", gchClient=" + gchClient + ", SA_PROFILE=" + SA_PROFILE + ", dualUrl="
	    + dualUrl + "]";
	 }


}
