/*
 * Serves /temperature, which accepts a POST of JSON such as {"temperature": 22} and writes the
 * value into the shared ThermostatState. Every rejected request resets the desired temperature to
 * 0 before replying with an error code. The constructor publishes a resource type, an interface
 * description and a free-text description, so clients can find the resource through discovery.
 */
package com.renlarel.coap;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.server.resources.CoapExchange;

@SuppressWarnings("checkstyle:DesignForExtension")
public class TemperatureResource extends CoapResource {

    public static final String CONTROL_RESOURCE_IDENTIFIER = "temperature";

    /**
     * Advertised as the rt attribute in discovery.
     */
    public static final String RESOURCE_TYPE_TEMPERATURE = "oic.r.temperature";

    private final ThermostatState thermostatState;
    private final ObjectMapper mapper = new ObjectMapper();

    public TemperatureResource(ThermostatState thermostatState) {
        super(CONTROL_RESOURCE_IDENTIFIER);

        this.getAttributes().addContentType(MediaTypeRegistry.APPLICATION_JSON);
        this.getAttributes().addContentType(MediaTypeRegistry.APPLICATION_XML);

        this.getAttributes().addResourceType(RESOURCE_TYPE_TEMPERATURE);
        this.getAttributes().addInterfaceDescription("actuator");
        // Published verbatim as a link attribute in /.well-known/core.
        this.getAttributes().addAttribute("description",
                      "resource /temperature"
                    + " sets desired temperature of the thermostat,"
                    + " expected value is nonzero integer under key 'temperature',"
                    + " otherwise desired temperature is set to 0");
        this.thermostatState = thermostatState;

    }

    @Override
    public void handlePOST(CoapExchange exchange) {
        // A request with no Content-Format option, or with any other format, takes the else
        // branch.
        boolean isJson = exchange.getRequestOptions().isContentFormat(MediaTypeRegistry.APPLICATION_JSON);
        if (isJson) {
            String request = exchange.getRequestText();
            try {
                // Malformed JSON, or a body that cannot bind to Temperature, raises an IOException
                // subclass, which is caught below. For example, {"temperature":22} sets the state
                // to 22 and the reply is 2.01 Created.
                Temperature temperature = mapper.readValue(request, Temperature.class);
                thermostatState.setTemperature(temperature.getTemperature());
                exchange.respond(CoAP.ResponseCode.CREATED);
            } catch (IOException e) {
                // A rejected body still changes state: the setting drops to 0 and the reply is
                // 4.00.
                thermostatState.setTemperature(0);
                exchange.respond(CoAP.ResponseCode.BAD_REQUEST);
            }
        } else {
            // For example, a text/plain POST resets the setting to 0 and answers 4.15.
            thermostatState.setTemperature(0);
            exchange.respond(CoAP.ResponseCode.UNSUPPORTED_CONTENT_FORMAT);
        }
    }

}
