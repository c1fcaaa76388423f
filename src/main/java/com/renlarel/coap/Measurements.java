/*
 * Immutable humidity and temperature pair built by ThermostatState; Jackson serializes it through
 * its getters as JSON fields humidity and temperature.
 */
package com.renlarel.coap;

public class Measurements {


    private final int humidity;
    private final int temperature;


    public Measurements(int humidity, int temperature) {
        this.humidity = humidity;
        this.temperature = temperature;
    }

    public static Measurements of(int humidity, int temperature) {
        return new Measurements(humidity, temperature);
    }

    public int getHumidity() {
        return humidity;
    }

    public int getTemperature() {
        return temperature;
    }

}
