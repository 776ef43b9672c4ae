package com.sap.relayserver;

/** The relay servers' common settings: admin credentials and the rs_admin extension's path */
public class RelayServerFarm {
    public String admin_user, admin_password;   // A null user means no credentials
    public String admin_extension;   // Put after scheme://host:port, e.g. "/rs_admin"

    public String generateRSConfig(RelayServer rs) {
        // The http port is written even when off; an off https port leaves its whole line out.
        return "[relay_server]\nhost = " + rs.host + "\nhttp_port = " + rs.http_port + "\n"
            + (rs.https_port.isOn ? "https_port = " + rs.https_port + "\n" : "");
    }
}
