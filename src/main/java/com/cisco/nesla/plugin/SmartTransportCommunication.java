/*
 * Sends agent messages as JSON in HTTP POST requests, choosing the endpoint and proxy by message
 * type. sendMessage accepts only the HTTP transport mode and hands off to sendHTTPMessage, which
 * uses the collector settings for the RUM message types and the authenticator settings for every
 * other type. Each effective URL comes from the DualURL holder when it has one set, otherwise from
 * the single url field; proxy address, port and credentials come only from DualURL. A new HTTP
 * client is built and closed on every send. Under JAXB the class is a root element exposing url,
 * with the agent factory left out.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.utility.DualURL;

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
 * Communication plugin that sends agent messages over HTTP.
 */
@XmlRootElement
public class SmartTransportCommunication implements ICommunication {
    protected final static Logger log = org.slf4j.LoggerFactory.getLogger(SmartTransportCommunication.class.getName());

    /**
     * Both values are milliseconds, as RequestConfig expects, so 60000 gives one minute to connect
     * and one minute of socket inactivity while waiting for data.
     */
    protected final static Integer CONNECTION_TIMEOUT = 60000;
    protected final static Integer READ_TIMEOUT = 60000;

    /**
     * Starting value of url, which is used whenever DualURL supplies no authenticator or collector
     * URL.
     */
    protected final static String DEFAULT_URL = Constants.RECEIVER_PRODUCTION_URL;

    /**
     * Holds properties for all SmartCall methods
     */
    protected Properties callHomeProps = new Properties();

    protected String url = DEFAULT_URL;

    protected TechSupportInfo.TransportMode transportMode = TechSupportInfo.TransportMode.TransportHTTP;

    /**
     * Parent agent factory
     */
    protected SmartAgentFactory parentFactory;

    /**
     * class holding dual URL information
     */
    protected DualURL dualUrl;

    /**
     * constructor
     */
    public SmartTransportCommunication() {
        // Repeats the field defaults and creates an empty DualURL, so getDualURL is non-null until
        // setDualURL(null) is called; the null checks in the effective getters cover that case.
        url = DEFAULT_URL;
        transportMode = TechSupportInfo.TransportMode.TransportHTTP;
        dualUrl = new DualURL();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cisco.nesla.plugin.ICommunication#init()
     */
    @Override
    public void init() throws SmartAgentException {
        // Nothing to do - defaults are used
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cisco.nesla.plugin.ICommunication#sendMessage(com.cisco.nesla.plugin.ICommunication.MessageType,
     * java.lang.String, java.lang.String)
     */
    @Override
    public String sendMessage(MessageType messageType, String messageData, String idToken) throws SmartAgentException {
        // Any other mode, including null, falls through to the exception, since == on an enum
        // never throws.
        if (transportMode == TechSupportInfo.TransportMode.TransportHTTP) {
            return sendHTTPMessage(messageType, messageData, idToken);
        }

        throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend, "CallHome transport is not supported");
    }

    /**
     * Method to send message over http
     * 
     * Note: idToken is not used.
     */
    public synchronized String sendHTTPMessage(MessageType messageType, String messageData, String idToken)
            throws SmartAgentException {
        String urlStr = null;

        String proxyAddr = null;
        int proxyPort = 0;
        String proxyUsername = null;
        String proxyPasword = null;

        // Bulk, empty bulk, single and status RUM messages go to the collector; every other type
        // goes to the authenticator. Example: a SmartAgentMessageRUM with no collector URL in
        // DualURL is posted to getURL(), the receiver production URL unless setURL changed it. A
        // null messageType makes this switch throw NullPointerException.
        switch (messageType) {
        case SmartAgentMessageBulkRUM:
        case SmartAgentMessageEmptyBulkRUM:
        case SmartAgentMessageRUM:
        case SmartAgentMessageRUMStatus:
            urlStr = getEffectiveCollectorURL();
            proxyAddr = getEffectiveCollectorProxyAddress();
            proxyPort = getEffectiveCollectorProxyPort();
            proxyUsername = getDualURL() != null ? getDualURL().getCollectorProxyUsername() : null;
            proxyPasword = getDualURL() != null ? getDualURL().getCollectorProxyPassword() : null;
            break;
        default:
            urlStr = getEffectiveAuthenticatorURL();
            proxyAddr = getEffectiveAuthenticatorProxyAddress();
            proxyPort = getEffectiveAuthenticatorProxyPort();
            proxyUsername = getDualURL() != null ? getDualURL().getAuthenticatorProxyUsername() : null;
            proxyPasword = getDualURL() != null ? getDualURL().getAuthenticatorProxyPassword() : null;
            break;
        }

        log.debug(toString());
        log.debug("message type:" + messageType);
        log.debug("effective URL: " + urlStr);
        log.debug("effective proxy address: " + proxyAddr);
        log.debug("effective proxy port: " + proxyPort);
        log.debug("effective proxy username: " + proxyUsername);
        // Only whether a password is set is logged, as "****" or null; the value itself is not
        // written.
        log.debug("effective proxy password: " + (proxyPasword != null ? "****" : null));

        // Checked before any client is built, so a missing URL fails with ErrorCommSend rather
        // than as an I/O error.
        if (urlStr == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend, "URL is not set");
        }

        CloseableHttpClient httpclient = null;
        String respStr = null;
        try {
            HttpPost request = new HttpPost(urlStr);

            // Whether a proxy is used depends only on the address; with a null address the port
            // and credentials are ignored.
            if (proxyAddr == null) {
                httpclient = HttpClients.createDefault();
                request.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT)
                        .setSocketTimeout(READ_TIMEOUT).build());
            } else {
                // proxy is needed
                HttpHost proxy = new HttpHost(proxyAddr, proxyPort);
                // AuthScope built from the proxy host limits these credentials to that host and
                // port, so they are offered to the proxy and not to the target server.
                if (proxyUsername != null) {
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(new AuthScope(proxy),
                            new UsernamePasswordCredentials(proxyUsername, proxyPasword));

                    httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
                } else {
                    httpclient = HttpClients.createDefault();
                }

                // Proxy and timeouts are set on the request through RequestConfig, not on the
                // client, so both client variants share the same per-request settings.
                RequestConfig config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(CONNECTION_TIMEOUT)
                        .setSocketTimeout(READ_TIMEOUT).build();
                request.setConfig(config);
            }

            // The body is encoded as UTF-8, the encoding used for JSON. The
            // Content-type header set below takes the place of the entity's text/plain type.
            StringEntity entity = new StringEntity(messageData, "UTF-8");
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            // HTTP error statuses are not exceptions here: the body is returned whatever the
            // status code. Connection failures and timeouts throw IOException, which the catches
            // below log, and the method then returns null instead of throwing.
            CloseableHttpResponse response = httpclient.execute(request);
            try {
                // Reads the whole body into a String, consuming the entity before the response is
                // closed.
                respStr = EntityUtils.toString(response.getEntity());

                log.debug("POST status: " + response.getStatusLine().toString());
                log.debug("POST response: " + respStr);
            } finally {
                // Closing the response in its own finally releases the connection even when
                // reading the body fails.
                response.close();
            }
            // The finally block closes the client. A failure while closing it still returns the
            // response body that was already read.
            return respStr;
        } catch (MalformedURLException mue) {
            // MalformedURLException and ClientProtocolException are both IOException subclasses,
            // so they must be caught before IOException; each branch only logs, leaving respStr as
            // it was.
            log.error(mue.getMessage());
        } catch (ClientProtocolException cpe) {
            log.error(cpe.getMessage());
        } catch (IOException ioe) {
            log.error(ioe.getMessage());
        } finally {
            // The client is null when the failure happened before it was built.
            if (httpclient != null) {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    log.debug(e.getMessage());
                }
            }
        }

        // Reached only after a caught exception; respStr is null unless the body was read and
        // closing the response then failed.
        log.debug("respStr is " + respStr);
        return respStr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cisco.nesla.plugin.ICommunication#shutdown()
     */
    @Override
    public void shutdown() throws SmartAgentException {
        // Nothing to do - defaults are used
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#getURL()
     */
    @Override
    @XmlElement(name = "url")
    public String getURL() {
        return url;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#setURL(java.lang.String)
     */
    @Override
    public void setURL(String url) {
        this.url = url;
        // Also records the URL under the key devUrl in callHomeProps, which toString prints.
        callHomeProps.put("devUrl", url);
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#getTransportMode()
     */
    @Override
    public TechSupportInfo.TransportMode getTransportMode() {
        return transportMode;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#setTransportMode(com.cisco.nesla.agent.TechSupportInfo.TransportMode)
     */
    @Override
    public void setTransportMode(TechSupportInfo.TransportMode mode) {
        // No check is made; any mode other than TransportHTTP makes every later sendMessage throw
        // ErrorCommSend.
        transportMode = mode;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.IPluginBase#getAgentFactory()
     */
    @Override
    @XmlTransient
    public SmartAgentFactory getAgentFactory() {
        // Marked XmlTransient so JAXB does not serialise the factory along with the plugin.
        return parentFactory;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.IPluginBase#setAgentFactory(com.cisco.nesla.agent.SmartAgentFactory)
     */
    @Override
    public void setAgentFactory(SmartAgentFactory agentFactory) {
        this.parentFactory = agentFactory;
    }

    /**
     * These four accessors read and write static fields of Constants, so a change affects
     * everything that reads those fields, not just this instance; sendHTTPMessage itself uses the
     * url field, whose default comes from RECEIVER_PRODUCTION_URL.
     */
    @Override
    public String getDefaultProdURL() {
        return Constants.PRODUCTION_URL;
    }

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

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#getDualURL()
     */
    @Override
    public DualURL getDualURL() {
        return dualUrl;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.ICommunication#setDualURL(com.cisco.nesla.agent.impl.utility.DualURL)
     */
    @Override
    public void setDualURL(DualURL dualUrl) {
        // Setting null makes every effective URL fall back to getURL and removes all proxy
        // settings.
        this.dualUrl = dualUrl;
    }

    /**
     * get authenticator URL
     */
    protected String getEffectiveAuthenticatorURL() {
        // The fallback is per field: a DualURL with only a collector URL still sends authenticator
        // traffic to url.
        if (getDualURL() != null && getDualURL().getAuthenticatorURL() != null)
            return getDualURL().getAuthenticatorURL();
        else
            return getURL();
    }

    /**
     * get authenticator proxy address
     */
    protected String getEffectiveAuthenticatorProxyAddress() {
        // Unlike the URL there is no fallback; when DualURL exists its authenticator proxy address
        // is returned as is, and null means a direct connection.
        if (getDualURL() != null) {
            return getDualURL().getAuthenticatorProxyAddress();
        }

        return null;
    }

    /**
     * The 0 applies only when DualURL is absent, where the address is null too, so this port is
     * never used to build a proxy.
     */
    protected int getEffectiveAuthenticatorProxyPort() {
        if (getDualURL() != null) {
            return getDualURL().getAuthenticatorProxyPort();
        }
        return 0;
    }

    /**
     * Same per-field fallback as the authenticator URL, applied to the collector URL used for RUM
     * messages.
     */
    protected String getEffectiveCollectorURL() {
        if (getDualURL() != null && getDualURL().getCollectorURL() != null)
            return getDualURL().getCollectorURL();
        else
            return getURL();
    }

    protected String getEffectiveCollectorProxyAddress() {
        if (getDualURL() != null) {
            return getDualURL().getCollectorProxyAddress();
        }

        return null;
    }

    /**
     * Mirrors the authenticator port: 0 only without a DualURL, when no proxy is built.
     */
    protected int getEffectiveCollectorProxyPort() {
        if (getDualURL() != null) {
            return getDualURL().getCollectorProxyPort();
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // sendHTTPMessage logs this text at debug level before each send, including dualUrl's own
        // toString.
        return "SmartTransportCommunication [callHomeProps=" + callHomeProps + ", url=" + url + ", transportMode="
                + transportMode + ", parentFactory=" + parentFactory + ", dualUrl=" + dualUrl + "]";
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.IPluginBase#getTenant()
     */
    @Override
    public ITenant getTenant() {
        // Always returns null; setTenant below stores nothing.
        return null;
    }

    /* (non-Javadoc)
     * @see com.cisco.nesla.plugin.IPluginBase#setTenant(com.cisco.nesla.agent.ITenant)
     */
    @Override
    public void setTenant(ITenant tenant) {
    }

}
