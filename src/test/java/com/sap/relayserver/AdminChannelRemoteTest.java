/*
 * Starts an HTTP server process from stubs/RsAdminStub.java on a free port before each test and
 * kills it after, so each test gets its own empty temporary folder. Each test drives AdminChannel,
 * through its static calls or an instance, and then checks what landed in that folder: rs.config,
 * rs.config.bak and the rs-*.log archives. The server accepts only admin / secret.
 */
package com.sap.relayserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The remote commands, against the rs_admin stand-in of stubs/ asking for admin / secret */
public class AdminChannelRemoteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Process stub;
    private int port;
    private String url;

    @Before public void startStub() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released again before the
        // server binds it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        url = "http://localhost:" + port + "/rs_admin";
        stub = Child.start("stubs/RsAdminStub.java", String.valueOf(port), tmp.getRoot().getPath(), "admin", "secret");
        // Waiting for the server's first line means no call is made before it listens, and since
        // Child merges stderr into this stream, a startup error shows in the assertion message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line, line.contains("listening"));
    }
    @After public void stopStub() { stub.destroy(); }

    @Test public void helloNegotiatesAndPingPasses() throws Exception {
        assertEquals(2, AdminChannel.hello(url, "admin", "secret"));
        AdminChannel.ping(url, "admin", "secret");
    }

    @Test public void configIsAppliedInFragmentsAndReadBack() throws Exception {
        AdminChannel.applyRSConfig(url, "admin", "secret", "[relay_server]\nhost = old\n".getBytes());
        StringBuilder config = new StringBuilder("[relay_server]\n");
        // The loop grows the config past twice 0xfffc bytes, the server's largest reply payload.
        // The upload then cannot fit in one packet, and the readback spans at least three data
        // packets.
        for (int i = 0; config.length() <= 2 * 0xfffc; ++i) config.append("# comment line ").append(i).append('\n');
        AdminChannel.applyRSConfig(url, "admin", "secret", config.toString().getBytes());
        assertArrayEquals(config.toString().getBytes(), AdminChannel.getRSConfig(url, "admin", "secret"));
        // The first config was moved to rs.config.bak when the second arrived, which shows the
        // large config replaced it.
        assertEquals("[relay_server]\nhost = old\n", Files.readString(new File(tmp.getRoot(), "rs.config.bak").toPath()));
    }

    @Test public void logIsArchivedAndExtractedInTheWindow() throws Exception {
        AdminChannel.hello(url, "admin", "secret");
        // The pause and a begin time taken after the first hello leave that hello before the
        // window.
        Thread.sleep(20);
        LogFilter lf = new LogFilter();
        lf.excludeEarlierEvents(new Timestamp(System.currentTimeMillis()));
        lf.includePattern(Pattern.compile("hello"));
        AdminChannel.hello(url, "admin", "secret");
        AdminChannel.archiveLog(url, "admin", "secret");
        // Because the folder starts empty, one rs-*.log means the single archive call moved rs.log
        // aside.
        assertEquals(1, tmp.getRoot().list((dir, name) -> name.matches("rs-.*\\.log")).length);
        StringWriter out = new StringWriter();
        AdminChannel.getRSLog(url, "admin", "secret", lf, out);
        String[] lines = out.toString().split("\n");
        assertEquals(out.toString(), 2, lines.length);   // The archive's second hello, the extraction's own
        for (String line : lines) assertTrue(line, line.endsWith(" hello, protocol 2"));
    }

    @Test public void stopEndsTheServer() throws Exception {
        AdminChannel.stop(url, "admin", "secret");
        // The server stops only after sending its reply, so the test waits up to ten seconds for
        // the process to exit.
        assertTrue(stub.waitFor(10, TimeUnit.SECONDS));
        try { AdminChannel.ping(url, "admin", "secret"); fail(); } catch (IOException e) { /* Nothing listens */ }
    }

    @Test public void farmChannelAppliesTheGeneratedConfig() throws Exception {
        // With no default Authenticator, the login can come only from the farm's admin_user and
        // admin_password.
        Authenticator.setDefault(null);   // As in a program that uses the farm channel alone
        RelayServerFarm farm = new RelayServerFarm();
        farm.admin_user = "admin"; farm.admin_password = "secret"; farm.admin_extension = "/rs_admin";
        RelayServer rs = new RelayServer("localhost");
        // Only the HTTP port changes; HTTPS stays off, so generateRSConfig writes this port and no
        // https_port line.
        rs.http_port.number = port;
        AdminChannel ac = new AdminChannel(farm, rs);
        ac.connect(); ac.applyRSConfig(); ac.disconnect();
        assertEquals(farm.generateRSConfig(rs), Files.readString(new File(tmp.getRoot(), "rs.config").toPath()));
    }

    @Test public void serverSideErrorsAreReported() throws Exception {
        // A wrong password fails authentication: the command line exits 2 and prints the BAD_AUTH
        // name.
        String wrong = Child.run(2, "com.sap.relayserver.AdminChannel", "-url", url, "-uid", "admin", "-pwd", "wrong", "-ping");
        assertTrue(wrong, wrong.contains("BAD_AUTH"));
        // "not a setting" has no = and is neither a section nor a comment, so the server rejects
        // the whole config.
        assertRSE("BAD_CONFIG", () -> AdminChannel.applyRSConfig(url, "admin", "secret", "[relay_server]\nnot a setting\n".getBytes()));
        AdminChannel ac = new AdminChannel(url, "admin", "secret");
        ac.connect();
        // Unlike the static stop, stop on an instance built from a URL reports the operation as
        // unsupported, naming stop in the message.
        assertRSE("RS_NOT_SUPPORT_OPERATION: The Relay Server does not support the operation stop", ac::stop);
    }

    interface Call { void run() throws Exception; }
    /**
     * Passes only if the call throws an RSException whose message starts with messageStart. Any
     * other exception escapes and fails the test, and no exception reaches fail().
     */
    private static void assertRSE(String messageStart, Call call) throws Exception {
        try { call.run(); fail(); } catch (RSException e) { assertTrue(e.getMessage(), e.getMessage().startsWith(messageStart)); }
    }
}
