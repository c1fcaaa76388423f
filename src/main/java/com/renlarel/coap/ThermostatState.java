/*
 * Holds the desired temperature, starting at 20, and derives simulated readings from it.
 */
package com.renlarel.coap;

import java.util.Random;

public class ThermostatState {

    /**
     * Volatile, so a value written by a POST thread is seen by GET threads.
     */
    private volatile int temperature = 20;
    private Random random = new Random();

    Measurements getMeasurements() {
        int delta = random.nextInt(4);
        // Random sign for the deviation
        if (random.nextInt(2) == 0) {
            delta *= -1;
        }
        // Humidity falls in 35..44, and temperature stays within ±3 of the setting, so 20 gives
        // 17..23.
        return new Measurements(35 + random.nextInt(10), temperature + delta);
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

}
