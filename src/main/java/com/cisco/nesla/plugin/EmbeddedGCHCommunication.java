/*
 * Sends licensing messages either through an embedded call-home client or as a direct HTTP POST,
 * chosen by the transport mode on each send. init must run before the call-home path is used,
 * because it creates the client that sendSCHMessage and checkHTTPProxy work through; before that,
 * gchClient is null and a call-home send ends as ErrorCommSend. A DualURL can give separate
 * authenticator and collector endpoints and proxies, and the endpoints fall back to the single url
 * field. Both send paths return the raw response text and turn known failure phrases in it into
 * ResponseError exceptions.
 */
package com.cisco.nesla.plugin;

import com.dalvalio.DafaultPDInfoCollector;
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

/**
 * Marked as an XML root, so the annotated getters decide what is serialized: url is an element,
 * while the factory, tenant and call-home client are kept out.
 */
@XmlRootElement
public class EmbeddedGCHCommunication implements ICommunication {

  protected final static Logger log = LoggerFactory
      .getLogger(EmbeddedGCHCommunication.class
          .getName());

  /**
   * In milliseconds as used by RequestConfig, so connect and read each wait up to 60 seconds; they
   * apply only to the direct HTTP path, while call-home timeouts are set separately in init.
   */
  protected final static Integer CONNECTION_TIMEOUT = new Integer(
      60000);
  protected final static Integer READ_TIMEOUT = new Integer(
      60000);

  /**
   * Copied from Constants.PRODUCTION_URL once, when the class is initialized, so a later
   * setDefaultProdURL call does not change this value.
   */
  protected final static String DEFAULT_URL = Constants.PRODUCTION_URL;

  /**
   * In the shown code it is only written by setURL and read by toString.
   */
  protected Properties callHomeProps = new Properties();

  protected String url = DEFAULT_URL;
  protected TechSupportInfo.TransportMode transportMode = TechSupportInfo.TransportMode.TransportCallHome;

  protected SmartAgentFactory parentFactory = null; 
  protected CallHome gchClient = null;
  protected String SA_PROFILE = null;
  /**
   * When non-null, its authenticator and collector values take precedence over url; setDualURL may
   * set it to null, and every effective getter then falls back.
   */
  protected DualURL dualUrl = null;

  /**
   * An empty DualURL is created here so the effective getters consult it rather than treating the
   * override as absent.
   */
  public EmbeddedGCHCommunication() {
    url = DEFAULT_URL;
    transportMode = TechSupportInfo.TransportMode.TransportCallHome;
    this.dualUrl = new DualURL();
  }

  /**
   * Never throws in practice, despite the signature: every step catches its own exceptions and
   * logs them at debug level.
   */
  @Override
  public void init() throws SmartAgentException {
    // update tp_persistent_path
    if ((parentFactory != null) && (parentFactory.getPdImpl() != null) && (parentFactory.getPdImpl().getTrustedStorePath() != null)) {
      // Set before the client is created, so the property is already in place when the client
      // steps below run.
      System.setProperty("tp_persistent_path", parentFactory.getPdImpl().getTrustedStorePath());
    }
    
    // Each call replaces any earlier client, so init should run once before sends begin.
    gchClient = new CallHome();
    
      // Each setup step has its own try block, so a failure is logged and the later steps still
      // run.
      try {
        gchClient.chSetDefaultAllConfig();
      } catch (CallHomeException e1) {
        log.debug("chSetDefaultAllConfig exception: " + e1.getMessage());
      }
      
      try {
        gchClient.setPlatformInfoCollectClass(
            "com.dalvalio.DafaultPDInfoCollector");
        gchClient.setTPImplClass(
            "com.dalvalio.trustpool.TrustPool");
        // This static hand-off is skipped if either setter above throws, because it shares their
        // try block; it also runs when parentFactory is null.
        DafaultPDInfoCollector.setAgentFactory(parentFactory);
      } catch (Exception e) {
        log.debug("init() setPlatformInfoCollectClass exception: " + e.getMessage());
      }
      
      try {
        GCHMain.loadInfoFromProp();
      } catch (Exception e) {
        log.debug("init() loadInfoFromProp exception: " + e.getMessage());
      }
    // Starting the service, the timeouts and the proxy check share one try block, so a failure in
    // any of them skips the rest.
    try {
      gchClient
          .initCallHomeService();
      gchClient.turnOnCallHomeService();

      // Optional Connection Timeout
      gchClient.setConnectReadTimeOut("120");
      gchClient.setConnectTimeOut("60");

      // check if GCH is already configured proxy
      this.checkHTTPProxy(gchClient);
    }
    catch (Exception e) {
      log.debug("init() exception: " + e.getMessage());
    }

  }

  /**
   * Only TransportHTTP selects the direct POST; any other mode, including null, uses the call-home
   * client.
   */
  @Override
  public String sendMessage(ICommunication.MessageType message,
      String jsonText, String idToken)
      throws SmartAgentException {

    if (transportMode == TechSupportInfo.TransportMode.TransportHTTP) {
      return sendHTTPMessage(message, jsonText, idToken);
    }
    else {
      return sendSCHMessage(message, jsonText, idToken);
    }
  }

  /**
   * Re-targets the call-home profile, sends through the client and checks the result flag and then
   * the response text; every failure leaves as a SmartAgentException.
   */
  public String sendSCHMessage(ICommunication.MessageType message,
      String jsonText, String idToken)
      throws SmartAgentException {
    log.trace("messageData:" + jsonText);

    String respStr = null;
    ResultEntity rlt;
    
    try {
      log.debug("in sendMessage(), resetProfileHttpAddr to: "
          + getEffectiveAuthenticatorURL());
      
      log.debug(toString());
      log.debug("effective Authenticator URL: "
          + getEffectiveAuthenticatorURL());

      // The default TAC profile is pointed at the effective authenticator URL on every send, so a
      // URL set after init takes effect without re-running init.
      String svcProfileName = gchClient.getDefaultTacProfileName();
      
      gchClient.resetProfileHttpAddr(svcProfileName,
          getEffectiveAuthenticatorURL());
      
      // check if GCH is already configured proxy
      this.checkHTTPProxy(gchClient);

      log.debug("in sendMessage(), input messageType=" + message);

      // The subtype comes from getMessageType; for example SmartAgentMessageReg goes out as the
      // register subtype, and unmapped types go as ACK.
      rlt = gchClient.chSendClientMsg(
          PDConstants.CH_SL_MSG_TYPE,
          getMessageType(message),
          jsonText);
      
      log.debug("Response from sendMessage(): ");

      {
        // A false success flag becomes ErrorCommSend carrying the client's error text, and the
        // rethrow below keeps that text.
        if (!rlt.isSucFlg()) {
          log.error("ResultEntity.getError_msg(): "
              + rlt.getError_msg());
          throw new SmartAgentException(
              SmartAgentStatusCode.ErrorCommSend,
              rlt.getError_msg());
        }

        log.debug("ResultEntity.getRltMsg(): "
            + rlt.getRltMsg());

        respStr = rlt.getRltMsg();
        
      }
      // A response counts as success only if it is non-null and contains neither license-server
      // failure phrase, because each pattern is wrapped in ".*".
      if (respStr == null) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }
      else if (respStr.matches(".*failed: Bad response from license server: 500.*")) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }
      else if (respStr.matches(".*Processing of license message failed.*")) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }

    }
    catch (Exception e) {
      log.debug("chSendClientMsg throws exception: " + e);
      log.debug("chSendClientMsg exception message: " + e.getMessage());

      // Rethrowing as is keeps the specific codes raised above (ResponseError, or ErrorCommSend
      // with its message); anything else, such as a null client, becomes a plain ErrorCommSend.
      if (e instanceof SmartAgentException) {
        throw (SmartAgentException) e;
      }
      // Any other failure in the try block is reported as ErrorCommSend.
      throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
    }
    
    return respStr;
  }

  /**
   * SLP HTTP communication.
   */
  public synchronized String sendHTTPMessage(ICommunication.MessageType message,
      String jsonText, String idToken)
      throws SmartAgentException {

    String urlStr = null;
    String proxyAddr = null;
    int proxyPort = 0;
    String proxyUsername = null;
    String proxyPasword = null;

    // The four RUM types go to the collector endpoint and proxy, and all others go to the
    // authenticator; a null message makes the enum switch throw NullPointerException here, before
    // the try block.
    switch (message) {
    case SmartAgentMessageRUM:
    case SmartAgentMessageRUMStatus:
    case SmartAgentMessageBulkRUM:
    case SmartAgentMessageEmptyBulkRUM:
      urlStr = this.getEffectiveCollectorURL();
      proxyAddr = this.getEffectiveCollectorProxyAddress();
      proxyPort = this.getEffectiveCollectorProxyPort();
      proxyUsername = (this.dualUrl != null) ? this.dualUrl.getCollectorProxyUsername() : null;
      proxyPasword = (this.dualUrl != null) ? this.dualUrl.getCollectorProxyPassword() : null;
      break;

    default:
      urlStr = this.getEffectiveAuthenticatorURL();
      proxyAddr = this.getEffectiveAuthenticatorProxyAddress();
      proxyPort = this.getEffectiveAuthenticatorProxyPort();
      proxyUsername = (this.dualUrl != null) ? this.dualUrl.getAuthenticatorProxyUsername() : null;
      proxyPasword = (this.dualUrl != null) ? this.dualUrl.getAuthenticatorProxyPassword() : null;
      break;
    }
    
    log.debug(toString());
    log.debug("message type:" + message);
    log.debug("effective URL: " + urlStr);
    log.debug("effective proxy address: " + proxyAddr);
    log.debug("effective proxy port: " + proxyPort);
    log.debug("effective proxy username: " + proxyUsername);

    // The URL is only null when the DualURL override is missing and url itself was set to null.
    if (urlStr == null) {
      throw new SmartAgentException(
          SmartAgentStatusCode.ErrorCommSend, "URL is not set");    	  
    }

    CloseableHttpClient httpclient = null;
    String respStr = null;

    try {
      HttpPost request = new HttpPost(urlStr);  
      // A null proxy address means a direct connection; otherwise the proxy is set per request
      // through RequestConfig.
      if (proxyAddr == null) {
        httpclient = HttpClients.createDefault();
        request.setConfig(RequestConfig.custom()
            .setConnectTimeout(CONNECTION_TIMEOUT)
            .setSocketTimeout(READ_TIMEOUT)
            .build());
      }
      else {
        // The port comes straight from DualURL, with no default applied here.
        HttpHost proxy = new HttpHost(proxyAddr, proxyPort);
        // Credentials are added only when a username exists, and AuthScope(proxy) limits them to
        // that proxy's host and port; the password may be null.
        if (proxyUsername != null) {
          CredentialsProvider credsProvider = new BasicCredentialsProvider();
          credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUsername, proxyPasword));
          httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
        }
        else  {
          httpclient = HttpClients.custom().build();
        } 
        RequestConfig config = RequestConfig.custom()
            .setProxy(proxy)
            .setConnectTimeout(CONNECTION_TIMEOUT)
            .setSocketTimeout(READ_TIMEOUT)
            .build();
        request.setConfig(config);
      }

      // Request parameters and other properties.
      StringEntity entity = new StringEntity(jsonText, "UTF-8");
      request.setEntity(entity);

      request.setHeader("Accept", "application/json");
      request.setHeader("Content-type", "application/json");

      CloseableHttpResponse response = httpclient.execute(request);
      // The body is read whatever the HTTP status, and only the text checks below turn it into an
      // error, so a non-2xx status with a normal body is returned as success.
      respStr = EntityUtils.toString(response.getEntity());
      log.debug("POST status: " + response.getStatusLine().toString());
      log.debug("POST response: " + respStr);
      
      if (respStr == null) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }
      if (respStr.matches(".*failed: Bad response from license server: 500.*")) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }
      if (respStr.matches(".*Processing of license message failed.*")) {
        throw new SmartAgentException(
            SmartAgentStatusCode.ResponseError);
      }
    }
    catch (MalformedURLException e) {
      log.error(e.getMessage());
      throw new SmartAgentException(
          SmartAgentStatusCode.ErrorCommUnknown);
    }
    catch (ClientProtocolException e) {
      log.error(e.getMessage());
      throw new SmartAgentException(
          SmartAgentStatusCode.ErrorCommUnknown);
    }
    catch (IOException e) {
      log.error(e.getMessage());
      throw new SmartAgentException(
          SmartAgentStatusCode.ErrorCommSend);
    }
    catch (SmartAgentException e) {
      throw e;
    }
    catch (Exception e) {
      log.error(e.getMessage());
      throw new SmartAgentException(
          SmartAgentStatusCode.ErrorCommSend);
    } 
    finally {
      // Closing failures are only logged, so they never replace the response or the exception
      // already produced.
      try {
        if (httpclient != null) {
          httpclient.close();
        }
      }
      catch (IOException e) {
        log.debug(e.getMessage());
      }
    } // End try-finally

    return respStr;
  }

  /**
   * Does nothing; the call-home service turned on in init is left running.
   */
  @Override
  public void shutdown() throws SmartAgentException {
  }

  /**
   * Maps message types to call-home subtypes, with null and unlisted types falling back to ACK.
   */
  protected String getMessageType(ICommunication.MessageType message) {
    String msgType = PDConstants.CH_SL_MSG_SUBTYPE_ACK; // default

    if (message == null) {
      return msgType;
    }

    switch (message) {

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
      log.debug("use ACK subtype for unknown message type: "
          + message);
      break;
    }

    return msgType;
  }

  //
  // class properties
  //

  @Override
  @XmlElement(name = "url")
  public String getURL() {
    return this.url;
  }

  /**
   * Also records the URL in callHomeProps under "devUrl"; Properties rejects null values, so a
   * null url throws NullPointerException after the field is already updated.
   */
  @Override
  public void setURL(String url) {
    this.url = url;

    this.callHomeProps.put("devUrl", url);
  }

  @Override
  public TechSupportInfo.TransportMode getTransportMode() {

    return this.transportMode;
  }

  @Override
  public void setTransportMode(TechSupportInfo.TransportMode mode) {
    this.transportMode = mode;
  }

  @Override
  @XmlTransient
  public SmartAgentFactory getAgentFactory() {
    return this.parentFactory;
  }

  @Override
  public void setAgentFactory(SmartAgentFactory agentFactory) {
    this.parentFactory = agentFactory;
  }

  @Override
  public String getDefaultProdURL() {
    return Constants.PRODUCTION_URL;
  }

  /**
   * Writes a static shared by every instance; it changes neither DEFAULT_URL nor the url of
   * existing instances.
   */
  @Override
  public void setDefaultProdURL(String url) {
    Constants.PRODUCTION_URL = url;
  }

  @Override
  public String getDefaultAlphaURL() {
    return Constants.ALPHA_URL;
  }

  @Override
  public void setDefaultAlphaURL(String url) {
    Constants.ALPHA_URL = url;
  }

  @Override
  public DualURL getDualURL() {
    return this.dualUrl;
  }

  @Override
  public void setDualURL(DualURL dualUrl) {
    this.dualUrl = dualUrl;
  }

  /**
   * Reads the same trusted store path that init copies into the tp_persistent_path system
   * property.
   */
  protected String getKeystorePath() {
    if ((parentFactory != null) && (parentFactory.getPdImpl() != null)) {
      return parentFactory.getPdImpl().getTrustedStorePath();
    } 
    return null;
  }

  /**
   * With a DualURL whose authenticator URL is null, this returns url, which stays DEFAULT_URL
   * unless setURL was called.
   */
  protected String getEffectiveAuthenticatorURL() {
    if ((getDualURL() != null) && (getDualURL().getAuthenticatorURL() != null)) {
        return getDualURL().getAuthenticatorURL(); 
    }
    return getURL();
  }
  
  /**
   * No fallback to any other source: null means a direct connection on the HTTP path and
   * turnOffAllProxy on the call-home path.
   */
  protected String getEffectiveAuthenticatorProxyAddress() {
    if (getDualURL() != null) {
        return getDualURL().getAuthenticatorProxyAddress(); 
    }
    return null;
  }
  
  /**
   * 0 when there is no DualURL; it is only used when a proxy address is present.
   */
  protected int getEffectiveAuthenticatorProxyPort() {
    if (getDualURL() != null) {
        return getDualURL().getAuthenticatorProxyPort(); 
    }
    return 0;
  }
  
  /**
   * Falls back to url in the same way as the authenticator URL, so with no collector URL both
   * message groups go to one endpoint.
   */
  protected String getEffectiveCollectorURL() {
    if ((getDualURL() != null) && (getDualURL().getCollectorURL() != null)) {
        return getDualURL().getCollectorURL(); 
    }
    return getURL();
  }
  
  protected String getEffectiveCollectorProxyAddress() {
    if (getDualURL() != null) {
        return getDualURL().getCollectorProxyAddress(); 
    }
    return null;
  }
  
  protected int getEffectiveCollectorProxyPort() {
    if (getDualURL() != null) {
        return getDualURL().getCollectorProxyPort(); 
    }
    return 0;
  }
  
  /**
   * Configures the GCH HTTP proxy from the authenticator proxy settings,
   * unless a system proxy or a GCH proxy is already configured.
   */
  protected void checkHTTPProxy(CallHome gchClient) 
      throws CallHomeException {
    log.debug("System http.proxyHost: " + System.getProperty("http.proxyHost"));
    log.debug("System https.proxyHost: " + System.getProperty("https.proxyHost")); 
    // if system variable is defined, don't need to update gchClient
    if ((System.getProperty("http.proxyHost") != null) ||
        (System.getProperty("https.proxyHost") != null)) {
      return;
    }
    
    log.debug("gchClient.isAllProxyTurnOn()): " + gchClient.isAllProxyTurnOn());
    log.debug("gchClient.isHttpProxyTurnOn()): " + gchClient.isHttpProxyTurnOn());
    log.debug("gchClient.isHttpsProxyTurnOn()): " + gchClient.isHttpsProxyTurnOn());
    // A proxy already configured in the client is kept as it is, even when DualURL names a
    // different one.
    if (gchClient.isAllProxyTurnOn() || gchClient.isHttpProxyTurnOn() || gchClient.isHttpsProxyTurnOn()) {
      return;      
    }

    log.debug("getEffectiveAuthenticatorProxyAddress: " + getEffectiveAuthenticatorProxyAddress()); 
    if (getEffectiveAuthenticatorProxyAddress() != null) {
      log.debug("turnOnAllProxy:" + getEffectiveAuthenticatorProxyAddress() + " " + 
            String.valueOf(getEffectiveAuthenticatorProxyPort()));
      // The port is passed as text, so a port of 8080 is sent as "8080".
      gchClient.turnOnAllProxy(getEffectiveAuthenticatorProxyAddress(), 
            String.valueOf(getEffectiveAuthenticatorProxyPort()));
    } else {
      log.debug("turnOffAllProxy");
      // Reached when no authenticator proxy is set, so the client ends up with no proxy rather
      // than keeping an unknown state.
      gchClient.turnOffAllProxy();
    }
  }
  
  /**
   * No tenant is supported: this always returns null, and setTenant ignores its argument.
   */
  @Override
  @XmlTransient
  public ITenant getTenant() {
    return null; 
  }

  @Override
  public void setTenant(ITenant tenant) {
  }
  
  /**
   * Null until init runs; it is kept out of both JSON and XML output.
   */
  @JsonIgnore
  @XmlTransient
  public CallHome getGCHClient() {
    return this.gchClient;
  }

  /**
   * Logged at debug level on every send; it includes the nested objects through their own toString
   * methods.
   */
  @Override
  public String toString() {
    return "EmbeddedGCHCommunication [callHomeProps=" + callHomeProps + ", url=" + url + ", transportMode="
        + transportMode + ", parentFactory=" + parentFactory + ", gchClient=" + gchClient + ", SA_PROFILE="
        + SA_PROFILE + ", dualUrl=" + dualUrl + "]";
  }
}
