/*
 * Serves /measurements: on each GET, it converts a fresh reading from the shared ThermostatState
 * to JSON and returns it.
 */
package com.renlarel.coap;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.server.resources.CoapExchange;

@SuppressWarnings("checkstyle:DesignForExtension")
public class MeasurementsResource extends CoapResource {

    public static final String MEASUREMENTS_RESOURCE_IDENTIFIER = "measurements";

    private final ThermostatState thermostatState;
    /**
     * One mapper per resource is reused for every request instead of being built per call.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public MeasurementsResource(ThermostatState thermostatState) {
        super(MEASUREMENTS_RESOURCE_IDENTIFIER);
        // These content types only feed the ct attribute shown in resource discovery. handleGET
        // never reads the request's Accept option and always replies with JSON.
        this.getAttributes().addContentType(MediaTypeRegistry.TEXT_PLAIN);
        this.getAttributes().addContentType(MediaTypeRegistry.APPLICATION_JSON);
        this.thermostatState = thermostatState;


    }

    @Override
    @SneakyThrows
    public void handleGET(CoapExchange exchange) {
        // Each GET produces a new random snapshot and answers 2.05 CONTENT. Jackson's checked
        // exception escapes unchecked through @SneakyThrows.
        exchange.respond(CoAP.ResponseCode.CONTENT, mapper.writeValueAsString(thermostatState.getMeasurements()),
                MediaTypeRegistry.APPLICATION_JSON);

    }



}
