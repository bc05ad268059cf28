/*
 * Each method starts a local HTTP server that answers every request with "reply to " followed by
 * the request body. It then sends one message through a communication plugin and expects that
 * reply. assertBothModesReply sends once in the mode init left and once after switching to direct
 * HTTP. The last method stops the server before sending, to check the failure code.
 */
package com.cisco.nesla.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo.TransportMode;
import com.cisco.nesla.plugin.ICommunication.MessageType;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each call-home plugin delivers a message to a local endpoint, through the call-home client and
 * by direct HTTP, and returns that endpoint's reply.
 */
class CallHomeTransportTest {

  // JSON text outside Latin-1 arrives unchanged
  private static final String MSG = "{\"request\":\"r\u20ac\u4e16\"}";
  private static final String REPLY = "reply to " + MSG;

  private HttpServer server;
  private String url;

  @BeforeEach
  void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and the chosen port is read back into url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The body is decoded and re-encoded as UTF-8, so the reply equals REPLY only if the plugin
      // sent the message in UTF-8.
      byte[] reply = ("reply to " + new String(ex.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      // The length is a byte count, not a character count, because the euro and CJK characters
      // take three bytes each in UTF-8.
      ex.sendResponseHeaders(200, reply.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/licservice/license";
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private static void assertBothModesReply(ICommunication comm) throws Exception {
    assertEquals(REPLY, comm.sendMessage(MessageType.SmartAgentMessageReg, MSG, null));
    comm.setTransportMode(TransportMode.TransportHTTP);
    assertEquals(REPLY, comm.sendMessage(MessageType.SmartAgentMessageReg, MSG, null));
  }

  @Test
  void embeddedClientPluginsDeliverInBothModes() throws Exception {
    for (ICommunication comm : new ICommunication[] {new DefaultCommunication(),
        new DefaultMTCommunication()}) {
      comm.setURL(url);
      // with no dual URL the plain URL serves
      comm.setDualURL(null);
      comm.init();
      assertBothModesReply(comm);
    }
  }

  @Test
  void callHomeServicePluginsDeliverInBothModes() throws Exception {
    GCHCommunication gch = new GCHCommunication();
    gch.setURL(url);
    gch.init();
    assertBothModesReply(gch);

    // GCH2 sets up no profile: the service's own address setting points it here
    System.setProperty("callhome.sl.url", url);
    try {
      GCH2Communication gch2 = new GCH2Communication();
      gch2.setURL(url);
      gch2.init();
      assertBothModesReply(gch2);
    } finally {
      System.clearProperty("callhome.sl.url");
    }
  }

  @Test
  void smartTransportPluginDeliversOverHttp() throws Exception {
    SmartTransportCommunication comm = new SmartTransportCommunication();
    comm.setURL(url);
    comm.setDualURL(null);
    comm.init();
    assertEquals(REPLY, comm.sendMessage(MessageType.SmartAgentMessageReg, MSG, null));
  }

  @Test
  void callHomeTransportFailureIsCommSendError() throws Exception {
    DefaultCommunication comm = new DefaultCommunication();
    comm.setURL(url);
    comm.init();
    // The server is stopped after init, so the send fails at the connection, and the plugin
    // reports that as ErrorCommSend.
    server.stop(0);

    SmartAgentException e = assertThrows(SmartAgentException.class,
        () -> comm.sendMessage(MessageType.SmartAgentMessageReg, MSG, null));
    assertEquals(SmartAgentStatusCode.ErrorCommSend, e.getStatusCode());
  }
}
