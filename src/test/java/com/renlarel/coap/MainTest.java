/*
 * Tests the CoAP server by starting it once through Main, then sending real requests with
 * CoapClient, or as a raw multicast datagram, and checking response codes, content formats, link
 * attributes and JSON bodies. Every test talks to the same running server, so a target temperature
 * posted by one test is still in place for the next. Only the first test, pinned with @Order(1),
 * can rely on the starting target of 20. The other tests post their own value before checking and
 * run after it.
 */
package com.renlarel.coap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.core.network.serialization.UdpDataParser;
import org.eclipse.californium.core.network.serialization.UdpDataSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the server once through Main on 127.0.0.1, at a port other than the default 5683, and
 * runs each job against it over CoAP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    private static final int PORT = 5690;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void startServer() throws Exception {
        // The port goes into Californium's standard config before Main.main runs, and the client
        // URIs are built from the same PORT.
        NetworkConfig.getStandard().setInt(NetworkConfig.Keys.COAP_PORT, PORT);
        Main.main(new String[] {"127.0.0.1"});
    }

    private static CoapClient client(String path) {
        CoapClient client = new CoapClient("coap://127.0.0.1:" + PORT + "/" + path);
        // Ten seconds leaves room for the settings resource, which answers only after five.
        client.setTimeout(10000L);
        return client;
    }

    /** Checks one GET /measurements against the ranges around the given target. */
    private static void assertMeasurements(int target) throws Exception {
        CoapResponse response = client("measurements").get();
        assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
        assertEquals(MediaTypeRegistry.APPLICATION_JSON, response.getOptions().getContentFormat());
        JsonNode json = MAPPER.readTree(response.getResponseText());
        int humidity = json.get("humidity").asInt();
        int temperature = json.get("temperature").asInt();
        // Humidity must fall in 35 to 44 inclusive. Temperature may be off by at most 3, so a
        // target of 30 accepts 27 through 33.
        assertTrue(humidity >= 35 && humidity <= 44, "humidity " + humidity);
        assertTrue(Math.abs(temperature - target) <= 3, "temperature " + temperature + " for " + target);
    }

    private static void assertListsResources(String links) {
        // Content formats 0 and 50 are text/plain and application/json. On /temperature, 41 is
        // application/xml.
        assertTrue(links.contains("</measurements>;ct=\"0 50\""), links);
        assertTrue(links.contains("</settings>"), links);
        assertTrue(links.contains("</temperature>;ct=\"50 41\""), links);
        assertTrue(links.contains("if=\"actuator\""), links);
        assertTrue(links.contains("rt=\"oic.r.temperature\""), links);
    }

    @Test
    @Order(1)
    void measurementsStartAroundTwenty() throws Exception {
        assertMeasurements(20);
    }

    @Test
    void postedTemperatureBecomesTheTarget() throws Exception {
        CoapResponse response = client("temperature").post("{\"temperature\":30}", MediaTypeRegistry.APPLICATION_JSON);
        assertEquals(CoAP.ResponseCode.CREATED, response.getCode());
        assertMeasurements(30);
    }

    @Test
    void rejectedPostsResetTheTargetToZero() throws Exception {
        CoapClient client = client("temperature");
        // Posting 30 first means a later reading near 0 can only come from the rejected request
        // resetting the target.
        client.post("{\"temperature\":30}", MediaTypeRegistry.APPLICATION_JSON);
        assertEquals(CoAP.ResponseCode.BAD_REQUEST,
                client.post("{temperature", MediaTypeRegistry.APPLICATION_JSON).getCode());
        // A target of 0 accepts readings from -3 to 3.
        assertMeasurements(0);

        // The target is raised to 30 again, so the second rejection, a wrong content format rather
        // than bad JSON, is shown to reset it too.
        client.post("{\"temperature\":30}", MediaTypeRegistry.APPLICATION_JSON);
        assertEquals(CoAP.ResponseCode.UNSUPPORTED_CONTENT_FORMAT,
                client.post("{\"temperature\":30}", MediaTypeRegistry.TEXT_PLAIN).getCode());
        assertMeasurements(0);
    }

    @Test
    void settingsComeAsASeparateResponseAfterFiveSeconds() throws Exception {
        long start = System.currentTimeMillis();
        CoapResponse response = client("settings").get();
        // The timer wraps the blocking get, so the whole wait for the separate response is
        // measured.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
        // A piggybacked answer would come in the ACK; a separate one is a new CON message.
        assertEquals(CoAP.Type.CON, response.advanced().getType());
        JsonNode json = MAPPER.readTree(response.getResponseText());
        assertEquals("2.24", json.get("version").asText());
        assertEquals("UP", json.get("status").asText());
        // The only check on uptime is that it is positive.
        assertTrue(json.get("uptime").asLong() > 0);
    }

    @Test
    void discoveryListsTheResources() throws Exception {
        CoapResponse response = client(".well-known/core").get();
        assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
        assertListsResources(response.getResponseText());
    }

    @Test
    void multicastDiscoveryIsAnswered() throws Exception {
        // Multicast requests must be non-confirmable in CoAP. The message ID and one-byte token
        // are set by hand because no CoapClient endpoint fills them in.
        Request request = Request.newGet();
        request.setType(CoAP.Type.NON);
        request.setMID(1);
        request.setToken(new byte[] {1});
        request.getOptions().setUriPath(".well-known/core");
        // The request is serialized by hand because it goes out through a plain socket, not a
        // Californium endpoint.
        byte[] bytes = new UdpDataSerializer().getByteArray(request);

        try (MulticastSocket socket = new MulticastSocket()) {
            // Only through loopback, and a time-to-live of 0, so that nothing leaves the machine.
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
            socket.setTimeToLive(0);
            socket.setSoTimeout(10000);
            // CoAP.MULTICAST_IPV4 is the all-CoAP-nodes group address. It is sent to PORT because
            // that is where the server listens, not 5683.
            socket.send(new DatagramPacket(bytes, bytes.length, CoAP.MULTICAST_IPV4, PORT));

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            // The 2048-byte buffer is cut to the received length before parsing. The cast assumes
            // the single reply is a response.
            Response response = (Response) new UdpDataParser()
                    .parseMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
            assertEquals(CoAP.ResponseCode.CONTENT, response.getCode());
            assertListsResources(response.getPayloadString());
        }
    }
}
