/*
 * Declares the communication plugin contract. An implementation is configured with a URL, a dual
 * URL, a transport mode and shared default production and alpha URLs, then initialised with init.
 * After that, sendMessage exchanges messages and returns the reply text, and shutdown ends use of
 * the plugin, with failures raised as SmartAgentException.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.utility.DualURL;

public interface ICommunication extends IPluginBase {

    /**
     * On the Call Home path, the two implementations in this package give their own subtypes only
     * to Reg, UnReg, AUTH, METER, ACK and Renew; every other value is sent with the ACK subtype.
     */
    enum MessageType {
        SmartAgentMessageInvalid,
        SmartAgentMessageReg,
        SmartAgentMessageUnReg,
        SmartAgentMessageAUTH,
        SmartAgentMessageMETER,
        SmartAgentMessageACK,
        SmartAgentMessageRenew,
        SmartAgentMessageGETRESPONSE,
        SmartAgentMessageCONVERT,
        SmartAgentMessagePOLL,
        SmartAgentMessageRUM,
        SmartAgentMessageBulkRUM,
        SmartAgentMessageRUMStatus,
        SmartAgentMessageEmptyBulkRUM,
        SmartAgentMessageExportAuthRequest,
        SmartAgentMessageExportAuthReturn,
        SmartAgentMessagePolling,
        SmartAgentMessageVoluntaryBulkRUM
    }

    void init() throws SmartAgentException;

    void shutdown() throws SmartAgentException;

    String sendMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException;

    String getURL();

    void setURL(String url);

    DualURL getDualURL();

    void setDualURL(DualURL dualUrl);

    TechSupportInfo.TransportMode getTransportMode();

    void setTransportMode(TechSupportInfo.TransportMode mode);

    String getDefaultProdURL();

    void setDefaultProdURL(String url);

    String getDefaultAlphaURL();

    void setDefaultAlphaURL(String url);
}
