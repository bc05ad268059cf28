/*
 * Sends Smart Licensing messages either through a local Call Home service reached over IPC or as a
 * direct JSON POST to a configured URL, choosing the path from the transport mode on each call.
 * init must run before any Call Home send, because it creates the client proxy, starts the service
 * and sets its timeouts. sendMessage picks the path, getMessageType turns the agent's message enum
 * into a Call Home subtype, and the setters hold the configuration that both paths read. The IPC
 * port and the default URLs live in static fields, so every instance in the process shares them.
 */
package com.cisco.nesla.plugin;

import ch_config_pubEvent.ReturnRlt;

import com.dalvalio.ipc.CallHomeClientProxy;
import com.dalvalio.ipc.GCHClientIface;
import com.dalvalio.util.PDConstants;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.utility.DualURL;

import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class GCH2Communication implements ICommunication {
    protected static final Logger log = LoggerFactory.getLogger(GCH2Communication.class.getName());
    protected Properties callHomeProps = new Properties();
    protected String url;
    /**
     * Defaults to Call Home, so sendMessage uses the IPC path unless setTransportMode switches
     * this to TransportHTTP.
     */
    protected TechSupportInfo.TransportMode transportMode = TechSupportInfo.TransportMode.TransportCallHome;
    protected SmartAgentFactory parentFactory;
    /**
     * Copied into the static proxy port by both init and setGCHServerPort; it stays 9090 unless
     * changed before init.
     */
    protected int gchServerPort = 9090;

    /**
     * Null until init succeeds; sendSCHMessage and getGCHClient read it.
     */
    protected GCHClientIface callHomeClient;
    protected DualURL dualUrl;

    @Override
    public DualURL getDualURL() {
        return dualUrl;
    }

    @Override
    public void setDualURL(DualURL dualUrl) {
        this.dualUrl = dualUrl;
    }

    public GCH2Communication() {
        log.debug("DefaultCommunication instance created");
    }

    @Override
    public void init() throws SmartAgentException {
        try {

            // The port is a static field of the proxy class, so the value written last by any
            // instance is the one in place when newInstance runs.
            CallHomeClientProxy.ch_ipc_server_port = gchServerPort;
            this.callHomeClient = CallHomeClientProxy.newInstance();

            this.callHomeClient.initCallHomeService();
            log.debug("callHomeAgent.initialize() done.");

            this.callHomeClient.turnOnCallHomeService();
            log.debug("callHomeAgent.turnOnCallHomeService() done.");

            // set explicit connection timeouts instead of the SDK defaults
            callHomeClient.setConnectReadTimeOut("120");
            callHomeClient.setConnectTimeOut("60");

        } catch (Exception e) {
            log.error("GCH2Communication init error: " + e.getMessage());
            throw new SmartAgentException(e.getMessage());
        }
    }

    @Override
    public String sendMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {

        // Only TransportHTTP takes the direct POST; every other mode, including the default
        // TransportCallHome, goes through the Call Home client.
        if (this.transportMode == TechSupportInfo.TransportMode.TransportHTTP) {
            return sendHTTPMessage(messageType, messageData, idToken);
        } else {
            return sendSCHMessage(messageType, messageData, idToken);
        }
    }

    /**
     * Returns the Call Home reply text. A false success flag raises ErrorCommSend with the
     * client's error text, and a null reply or a known failure text raises ResponseError. Any
     * other failure inside the try, such as a call made before init, raises ErrorCommSend.
     */
    protected String sendSCHMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
        log.trace("messageData:" + messageData);
        String respStr       = null;

        try {
            log.debug("in sendMessage(), input messageType="+messageType);

            // The top-level type is always the Smart Licensing type; only the subtype varies with
            // messageType.
            ReturnRlt returnRlt = callHomeClient.chSendClientMsg(PDConstants.CH_SL_MSG_TYPE,
                    this.getMessageType(messageType),
                    messageData);

            log.debug("Response from sendMessage(): ");
            if (!returnRlt.isSucFlg()) {
                log.error("ResultEntity.getError_msg(): " + returnRlt.getError_msg());
                throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend, returnRlt.getError_msg());
            }
            log.debug("ResultEntity.getRltMsg(): " + returnRlt.getRltMsg());

            respStr = returnRlt.getRltMsg();
            if (respStr == null) {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
            }
            log.debug("in sendMessage(), message in CallHomeResponse:"+ respStr);

            // String.matches must match the whole reply, hence the leading and trailing .*; for
            // example, a reply ending in "failed: Bad response from license server: 500" matches.
            // Because . does not match line breaks, a reply that contains a line break matches
            // neither pattern.
            if (respStr.matches(".*failed: Bad response from license server: 500.*")) {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
            }
            if (respStr.matches(".*Processing of license message failed.*")) {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
            }
        } catch (SmartAgentException e) {
            throw e;
        } catch (Exception e){
            log.debug(e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
        }

        return respStr;
    }

    protected String sendHTTPMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {

        String urlStr = this.url;
        log.debug("send message to URL: " + urlStr);
        // A new JAX-RS client is built for each call and closed in the outer finally; the response
        // is closed first, in the inner finally, on both the success path and the error path.
        Client client = ClientBuilder.newClient();
        try {
            WebTarget target = client.target(urlStr);
            Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
                                        .post(Entity.entity(messageData, MediaType.APPLICATION_JSON_TYPE));
            try {
                // Only status 200 counts as success, so a 201 or 204 reply also raises
                // ErrorCommResponse and its body is never read.
                if (response.getStatus() != 200) {
                    log.error("Fialed to post to " + urlStr);
                    log.error("Response code: " + response.getStatus());
                    throw new SmartAgentException(SmartAgentStatusCode.ErrorCommResponse);
                }

                String resp = response.readEntity(String.class);
                log.debug("resp: " + resp);
                return resp;
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }

    @Override
    public void shutdown() throws SmartAgentException {
    }

    protected String getMessageType(MessageType messageType) {
        // Starts as the ACK subtype, so any enum value without a case here, for example
        // SmartAgentMessageRUM or SmartAgentMessagePOLL, is sent as an ACK after the debug log.
        String msgType = PDConstants.CH_SL_MSG_SUBTYPE_ACK;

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
                log.debug("unknow message type");
                break;
        }

        return msgType;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void setURL(String url) {
        // Besides the field that sendHTTPMessage reads, the URL is also stored under the key
        // devUrl in callHomeProps.
        this.url = url;
        callHomeProps.put("devUrl",url);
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
     * Both default-URL setters write static fields in Constants, so a new default reaches every
     * instance and every other reader of those constants in the process.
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
    public String toString() {
        return "GCH2Communication [url=" + url + ", transportMode=" + transportMode + ", keystorePath="
                + getKeystorePath() + "]";
    }

    public int getGCHServerPort() {
        return gchServerPort;
    }

    /**
     * Also writes the static proxy port at once, so any proxy created later, even by another
     * instance, uses this value; a client that already exists is not recreated here.
     */
    public void setGCHServerPort(int gchServerPort) {
        this.gchServerPort = gchServerPort;
        CallHomeClientProxy.ch_ipc_server_port = gchServerPort;
    }

    /**
     * Returns null until init has created the client.
     */
    public GCHClientIface getGCHClient() {
        return this.callHomeClient;
    }

    protected String getKeystorePath() {
        // Yields null when no factory is set or the factory has no platform object, which lets
        // toString print without failing.
        return this.parentFactory == null || this.parentFactory.getPdImpl() == null
                ? null : this.parentFactory.getPdImpl().getTrustedStorePath();
    }

    @Override
    @XmlTransient
    public ITenant getTenant() {
        return null;
    }

    @Override
    public void setTenant(ITenant tenant) {

    }
}
