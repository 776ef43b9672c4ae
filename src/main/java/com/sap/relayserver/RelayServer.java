/*
 * Holds a relay server's host and ports, by default HTTP on at 80 and HTTPS off at 443; a Port
 * prints as its bare number, as generated config needs.
 */
package com.sap.relayserver;

/** One relay server of a RelayServerFarm */
public class RelayServer {
    public static class Port {
        public int number;
        public boolean isOn;
        public Port(int number, boolean isOn) { this.number = number; this.isOn = isOn; }
        public String toString() { return String.valueOf(number); }
    }

    public String host;
    public Port http_port = new Port(80, true), https_port = new Port(443, false);

    public RelayServer(String host) { this.host = host; }
}
