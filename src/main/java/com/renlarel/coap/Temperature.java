package com.renlarel.coap;

/**
 * Body of a POST to /temperature, which Jackson reads into the field behind its getter. A body
 * without the key "temperature" leaves it at 0.
 */
public class Temperature {


    private int temperature;


    public int getTemperature() {
        return temperature;
    }

}
