/*
 * Holds a status snapshot of the version, the status and the JVM uptime. get() builds a new one on
 * each call, so the uptime reflects that moment.
 */
package com.renlarel.coap;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class Settings {
    /**
     * Field initializers run at construction, so this is the number of milliseconds since JVM
     * start at the moment get() is called.
     */
    private final long uptime = rb.getUptime();
    private final String version;
    private final String status;

    /**
     * Static fields are initialized at class load, before any instance, so rb is set when the
     * uptime initializer runs.
     */
    private static RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();

    public Settings(String version, String status) {
        this.status = status;
        this.version = version;

    }

    public static Settings get() {
        return new Settings("2.24", "UP");
    }

    public long getUptime() {
        return uptime;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

}
