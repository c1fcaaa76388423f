/*
 * Serves /settings: a GET is acknowledged at once, then answered with Settings JSON after a fixed
 * pause.
 */
package com.renlarel.coap;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.server.resources.CoapExchange;

@SuppressWarnings("checkstyle:DesignForExtension")
public class SettingsResource extends CoapResource {

    public static final String SETTINGS_RESOURCE_IDENTIFIER = "settings";

    private final ObjectMapper mapper = new ObjectMapper();

    public SettingsResource() {
        super(SETTINGS_RESOURCE_IDENTIFIER);
    }

    @Override
    @SneakyThrows
    public void handleGET(CoapExchange exchange) {
        // Sends the empty ACK for a confirmable request straight away, so the client stops
        // retransmitting during the pause; the answer then arrives as a separate response.
        exchange.accept();
        // Blocks the handling thread for 5000 ms; an InterruptedException escapes unchecked
        // through @SneakyThrows.
        Thread.sleep(5000);
        exchange.respond(CoAP.ResponseCode.CONTENT, mapper.writeValueAsString(Settings.get()),
                MediaTypeRegistry.APPLICATION_JSON);

    }

}
