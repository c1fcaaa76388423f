/*
 * Starts a CoAP server that listens on the standard CoAP port twice, through two endpoints sharing
 * one NetworkConfig. One endpoint joins the IPv4 CoAP multicast group through the interface named
 * by args[0]. The other is bound directly to that address. args[0] is required, so running with no
 * argument throws ArrayIndexOutOfBoundsException before anything starts. Three resources are
 * registered before start().
 */
package com.renlarel.coap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.elements.Connector;
import org.eclipse.californium.elements.UdpMulticastConnector;

public class Main {
    public static void main(final String[] args) throws IOException {
        // Set before any socket is created, so that the JVM opens IPv4 sockets to match the IPv4
        // multicast group.
        System.setProperty("java.net.preferIPv4Stack", "true");

        NetworkConfig config = NetworkConfig.getStandard();

        final CoapEndpoint multicast = createMulticastEndpoint(args[0], config);
        CoapServer server = new CoapServer(config);
        server.addEndpoint(multicast);

        CoapEndpoint.Builder builder = new CoapEndpoint.Builder();
        builder.setInetSocketAddress(new InetSocketAddress(InetAddress.getByName(args[0]),
                config.getInt(NetworkConfig.Keys.COAP_PORT)));
        builder.setNetworkConfig(config);
        server.addEndpoint(builder.build());

        // The one instance is shared, so a temperature POSTed to /temperature becomes the base of
        // later /measurements readings.
        ThermostatState thermostatState = new ThermostatState();

        server.add(new MeasurementsResource(thermostatState));
        server.add(new TemperatureResource(thermostatState));
        server.add(new SettingsResource());

        server.start();
    }

    private static CoapEndpoint createMulticastEndpoint(String hostname, NetworkConfig config)
            throws UnknownHostException {

        // This is needed for multicast discovery.
        int port = config.getInt(NetworkConfig.Keys.COAP_PORT);
        // Binding to the group address rather than a local one lets this socket receive datagrams
        // sent to the group.
        InetSocketAddress localAddress = new InetSocketAddress(CoAP.MULTICAST_IPV4, port);

        // The hostname resolves to the local interface used to join the group.
        Connector connector = new UdpMulticastConnector(InetAddress.getByName(hostname), localAddress, CoAP.MULTICAST_IPV4);

        return new CoapEndpoint.Builder()
                .setNetworkConfig(config)
                .setConnector(connector)
                .build();
    }
}
