/*
 * Sends Smart Licensing messages either through a local Call Home service over IPC or as a direct
 * JSON POST, choosing the path from the transport mode on each call. Besides creating and starting
 * the Call Home client, init creates a Call Home profile, points it at the current URL and marks
 * it as the Smart Licensing profile, so setURL has to be called before init. sendMessage
 * dispatches, getMessageType maps the agent's message enum to a Call Home subtype, and the setters
 * hold the configuration both paths use. The IPC port and the default URLs are static and
 * therefore shared across all instances.
 */
package com.cisco.nesla.plugin;

import ch_config_pubEvent.ChMsgFormat;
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

/**
 * Communication plugin that sends messages through the Call Home client
 *
 */
@XmlRootElement
public class GCHCommunication implements ICommunication {
    protected static final Logger log = LoggerFactory.getLogger(GCHCommunication.class.getName());
    protected Properties callHomeProps = new Properties();
    protected String url;
    /**
     * Defaults to Call Home; only setTransportMode with TransportHTTP moves sends onto the direct
     * POST path.
     */
    protected TechSupportInfo.TransportMode transportMode = TechSupportInfo.TransportMode.TransportCallHome;
    protected SmartAgentFactory parentFactory;
    protected int gchServerPort = 9090;

    /**
     * init overwrites this with the name of the profile it creates, so after init the field holds
     * that name, not this initial value.
     */
    protected String SA_PROFILE = "sa_profile_1";
    /**
     * Null until init succeeds, so a Call Home send before init fails inside the try.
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

    public GCHCommunication() {
        log.debug("DefaultCommunication instance created");
    }

    @Override
    public void init() throws SmartAgentException {
        try {

            // The port is static on the proxy class, so whichever instance wrote it last decides
            // the port that newInstance sees.
            CallHomeClientProxy.ch_ipc_server_port = gchServerPort;
            this.callHomeClient = CallHomeClientProxy.newInstance();

            this.callHomeClient.initCallHomeService();
            log.debug("callHomeAgent.initialize() done.");

            this.callHomeClient.turnOnCallHomeService();
            log.debug("callHomeAgent.turnOnCallHomeService() done.");

            // set up the profile used for Smart Licensing messages
            SA_PROFILE = "test_profile_1";
            // Each later call names the profile, so addProfile has to come first; the profile is
            // marked as the Smart Licensing profile only after all its settings are applied.
            this.callHomeClient.addProfile(SA_PROFILE);
            this.callHomeClient.setProfileStatus(SA_PROFILE, true);
            this.callHomeClient.setProfileHttpTransFlg(SA_PROFILE, true);
            this.callHomeClient.setProfileMsgFormat(SA_PROFILE, ChMsgFormat.CH_MSG_FORMAT_XML);
            this.callHomeClient.setProfileReportingSLFlag(SA_PROFILE, true);
            // The URL is read once, at init; a later setURL changes this.url but not the address
            // already added to the profile, and a null URL is passed on as null.
            this.callHomeClient.addProfileHttpAddr(SA_PROFILE, this.getURL());
            this.callHomeClient.setProfileEmailTransportFlag(SA_PROFILE, true);
            this.callHomeClient.setProfileToSLProfile(SA_PROFILE);
        } catch (Exception e) {
            log.error("GCH2Communication init error: " + e.getMessage());
            throw new SmartAgentException(e.getMessage());
        }
    }

    @Override
    public String sendMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {

        if (this.transportMode == TechSupportInfo.TransportMode.TransportHTTP) {
            return sendHTTPMessage(messageType, messageData, idToken);
        } else {
            return sendSCHMessage(messageType, messageData, idToken);
        }
    }

    /**
     * Returns the Call Home reply text. Because the single catch takes every Exception, each
     * failure reaches the caller as ErrorCommSend. This includes the error-text and ResponseError
     * exceptions thrown inside the try, a null reply (which fails at matches), and a call made
     * before init.
     */
    protected String sendSCHMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
        log.trace("messageData:" + messageData);
        String respStr       = null;

        try {
            log.debug("in sendMessage(), input messageType="+messageType);

            // The type is always the Smart Licensing type; only the subtype comes from
            // messageType.
            ReturnRlt returnRlt = callHomeClient.chSendClientMsg(PDConstants.CH_SL_MSG_TYPE,
                    this.getMessageType(messageType),
                    messageData);

            if (!returnRlt.isSucFlg()) {
                log.error("chSendClientMsg error: " + returnRlt.getError_msg());
                throw new SmartAgentException(returnRlt.getError_msg());
            }

            respStr = returnRlt.getRltMsg();
            log.debug("in sendMessage(), message in CallHomeResponse:"+ respStr);

            // matches needs the whole reply to match, hence the surrounding .*; a reply such as
            // "send failed: Bad response from license server: 500" matches, but any reply
            // containing a line break matches neither pattern.
            if (respStr.matches(".*failed: Bad response from license server: 500.*")) {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
            }
            if (respStr.matches(".*Processing of license message failed.*")) {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError);
            }
        } catch (Exception e){
            log.debug(e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
        }

        return respStr;
    }

    protected String sendHTTPMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {

        String urlStr = this.url;
        log.debug("send message to URL: " + urlStr);
        // One client per call: the response is closed in the inner finally and the client in the
        // outer one, whether the post succeeds or throws.
        Client client = ClientBuilder.newClient();
        try {
            WebTarget target = client.target(urlStr);
            Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
                                        .post(Entity.entity(messageData, MediaType.APPLICATION_JSON_TYPE));
            try {
                // Any status other than 200, including 201 or 204, raises ErrorCommResponse
                // without reading the body.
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
        // ACK is the fallback, so enum values with no case below, such as SmartAgentMessageRUM, go
        // out as ACK messages.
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
        this.url = url;
        // The URL is also recorded under the key devUrl in callHomeProps; init reads it through
        // getURL when adding the profile address.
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
     * Writes a static Constants field, shared by every instance and every other reader in the
     * process; setDefaultAlphaURL does the same for the alpha URL.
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
        return "GCHCommunication [url=" + url + ", transportMode=" + transportMode + ", keystorePath="
                + getKeystorePath() + "]";
    }

    public int getGCHServerPort() {
        return gchServerPort;
    }

    /**
     * Also updates the static proxy port at once, so later proxy creation by any instance uses it;
     * an existing client is not recreated.
     */
    public void setGCHServerPort(int gchServerPort) {
        this.gchServerPort = gchServerPort;
        CallHomeClientProxy.ch_ipc_server_port = gchServerPort;
    }

    /**
     * Null when either the factory or its platform object is missing, which keeps toString from
     * failing.
     */
    protected String getKeystorePath() {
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
