/*
 * Speaks a packet protocol over HTTP POST to the rs_admin extension to ping, negotiate a protocol
 * version, stop, fetch or apply configuration, archive logs and extract remote log lines, and also
 * filters local OE log files on disk. An instance runs in this order: connect(), then one request
 * method that writes packets with a Packer, then beginReceive(), which sends the request and
 * checks the HTTP status, then hasDataPacket(), which reads reply packets with an Unpacker until
 * an end packet. Each connection carries one request and one reply, so a second operation on the
 * same instance needs next(). Static wrappers run that sequence once per call and print timings to
 * a shared stream, and main() maps command-line switches onto them.
 */
package com.sap.relayserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Client for the Relay Server rs_admin web server extension */
public class AdminChannel {
    /**
     * Set only by the farm constructor; applyRSConfig() without arguments reads both to generate
     * the configuration, so on instances built from a URL they stay null.
     */
    private RelayServerFarm rsf;
    private RelayServer rs;

    private URL url;
    /**
     * Replaced on every connect(); out carries the request packets and is closed by
     * beginReceive(), and in carries the reply.
     */
    private HttpURLConnection conn;
    private OutputStream out;
    private InputStream in;
    /**
     * The packer exists from connect() until beginReceive() drops it, and the unpacker from a 200
     * reply until disconnect(), so request writing and reply reading never overlap.
     */
    private Packer packer;
    private Unpacker unpacker;
    /**
     * System.nanoTime() marks taken at connect, at the start of request writing, at the start of
     * reply reading and at disconnect; the *MS() getters turn their differences into milliseconds.
     */
    private long connectBegin, requestBegin, responseBegin, disconnectBegin;
    /**
     * Zero until hello() stores the server's reply; stop() and getRSLog() compare against it, and
     * next() keeps it.
     */
    private int negotiatedProtocol;
    /**
     * Minutes used both for the socket read timeout and for the timeout header sent with each
     * request.
     */
    private int timeoutMinute = 1;
    
    /**
     * While null, the static wrappers print no success report; internalMain() sets it to
     * System.out.
     */
    private static PrintStream print = null;
    /**
     * Static, so every instance and every MyAuthenticator share the last credentials that any
     * constructor stored.
     */
    private static String uid, pwd;
    static {
        // Runs once when the class loads, before the placeholder credentials are stored.
        Resource.loadDefault();
        uid = "uid";  // Default credentials until real ones are supplied
        pwd = "pwd";
    }
    
    /**
     * Reads the static uid and pwd when a challenge arrives, not when it was installed, so a later
     * constructor's credentials take effect at once.
     */
    static class MyAuthenticator extends Authenticator {
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(uid, pwd.toCharArray());
        }
    }

    /**
     * Takes effect at the next connect(), which reads it for both the read timeout and the header.
     */
    public void setTimeoutMinute(int value) { timeoutMinute = value; }

    public static void SetPrint(PrintStream print) { AdminChannel.print = print; }
    /**
     * Nanosecond differences divided by 1,000,000; for example, connectBegin 0 and requestBegin
     * 5,000,000 give 5 ms. The values are complete only after disconnect() has set the last mark.
     */
    public long connectMS() { return (requestBegin - connectBegin) / 1000000L; }
    public long requestMS() { return (responseBegin - requestBegin) / 1000000L; }
    public long responseMS() { return (disconnectBegin - responseBegin) / 1000000L; }
    public long totalMS() { return (disconnectBegin - connectBegin) / 1000000L; }

    /**
     * Builds the admin URL from the farm and server settings: https with the HTTPS port when that
     * port is on, otherwise http with the HTTP port, then the host, the port and the farm's
     * admin_extension path. A farm admin user replaces the static credentials and installs a
     * default Authenticator for the whole JVM.
     */
    public AdminChannel(RelayServerFarm rsf, RelayServer rs) throws RSException {
        this.rsf = rsf; this.rs = rs;
        if (rsf.admin_user != null) { uid = rsf.admin_user; pwd = rsf.admin_password; Authenticator.setDefault(new MyAuthenticator()); }
        try {
            String scheme, port;
            if (rs.https_port.isOn) {
                scheme = "https";
                port = rs.https_port.toString();
            } else {
                scheme = "http";
                port = rs.http_port.toString();
            }
            url = new URL(scheme + "://" + rs.host + ":" + port + rsf.admin_extension);
        } catch (MalformedURLException e) { throw new RSException(RSException.RSE.BAD_URL); }
    }
    /**
     * Leaves the static credentials and the default Authenticator as they are, so credentials
     * stored earlier still apply; rsf and rs stay null.
     */
    public AdminChannel(String adminUrl) throws RSException {   // No user name and password required.
        try { url = new URL(adminUrl); }
        catch (MalformedURLException e) { throw new RSException(RSException.RSE.BAD_URL); }
    }
    /**
     * A null user changes nothing, which is what the static wrappers do when called without
     * credentials; otherwise the credentials are stored statically and the default Authenticator
     * is installed JVM-wide.
     */
    public AdminChannel(String adminUrl, String user, String password) throws RSException {   // Passes user name and password.
        if (user != null) {
            AdminChannel.uid = user; AdminChannel.pwd = password;
            Authenticator.setDefault(new MyAuthenticator());
        }
        try { url = new URL(adminUrl); }
        catch (MalformedURLException e) { throw new RSException(RSException.RSE.BAD_URL); }
    }

    // A connection can transmit packets to and receive multiple packets from RS
    public synchronized void connect() throws IOException {
        connectBegin = System.nanoTime();
        
        conn = (HttpURLConnection)url.openConnection();
        // Minutes to milliseconds: the default of 1 gives 60,000 ms.
        conn.setReadTimeout(timeoutMinute * 60 * 1000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "com.sap.relayserver.AdminChannel");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("IAS-RS-App-Timeout-Minute", String.valueOf(timeoutMinute));
        
        // Getting the output stream opens the request body, so the request methods can write
        // packets straight away.
        out = conn.getOutputStream();
        // The request methods append their first packet without calling reset(), relying on this
        // packer being new.
        packer = new Packer();
        requestBegin = System.nanoTime();
    }
    /**
     * Gives the next operation its own connection, because beginReceive() closes the output stream
     * and drops the packer; the static wrappers call it between hello() and stop() or getRSLog().
     */
    public synchronized void next() throws IOException { disconnect(); connect(); }
    /**
     * Closing the output stream completes the POST body, and getResponseCode() waits for the reply
     * status. A 200 opens the reply stream and a new unpacker, a 401 becomes BAD_AUTH, and any
     * other status is reported with its code and message.
     */
    private void beginReceive() throws RSException, IOException {
        final int OK = 200, UNAUTHORIZED = 401;

        responseBegin = System.nanoTime();
        // Dropped so that no packet can be added once the body is closed.
        packer = null;
        out.flush(); out.close();
        
        int code = conn.getResponseCode();
        switch (code) {
        case OK:
            in = conn.getInputStream();
            unpacker = new Unpacker();
            return;
        case UNAUTHORIZED:
            throw new RSException(RSException.RSE.BAD_AUTH);
        default:
            throw new RSException(RSException.RSE.BAD_HTTP_RESPONSE, String.valueOf(code), conn.getResponseMessage());
        }
    }
    /**
     * Reads one packet. Opcode 0 ends the reply and gives false. Opcode 1 carries an error id and
     * a feature word; ids 0, 1 and 3 map to distinct exceptions and any other id gives
     * UNKNOWN_ERROR_ID. Any other opcode is data, which the caller inspects through unpacker.
     */
    private boolean hasDataPacket() throws RSException {   // Returns false if reaches EOF/EOM
        unpacker.readNextPacket(in);
        switch (unpacker.getOpcode()) {
        case 0:
            return false;
        case 1:
            int errorId = (int)unpacker.scanUint32(), protocolFeatures = unpacker.scanUint16();
            switch (errorId) {
            case 0: throw new RSException(RSException.RSE.OUT_OF_SHM);
            case 1: throw new RSException(RSException.RSE.BAD_CONFIG);
            case 3: throw new RSException(RSException.RSE.ARCHIVE_LOG_FAILED);
            default: throw new RSException(RSException.RSE.UNKNOWN_ERROR_ID);
            }
        default:
            return true;
        }
    }
    /**
     * Each stream and the connection is closed only if present, so this also runs when connect()
     * failed partway; the disconnect mark ends the timing window.
     */
    public synchronized void disconnect() throws IOException {
        disconnectBegin = System.nanoTime();
        
        if (out != null) out.close();
        if (in != null) in.close();
        if (conn != null) conn.disconnect();
        unpacker = null;
    }

    // Check point, negotiate communication protocol version, and ping
    public synchronized int hello() throws RSException, IOException {
        final int FEATURE_PROVIDE_RS_LOG = 2;
        
        packer.putUint16(0xa00a); packer.putUint16(FEATURE_PROVIDE_RS_LOG); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        // reset() clears the first packet before the second is built in the same packer.
        packer.reset(); packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();
        if (!hasDataPacket()) throw new RSException(RSException.RSE.BAD_PROTOCOL);   // Data needs to begin with OPCODE_PROTOCOL_VERSION
        if (unpacker.getOpcode() != 3) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        negotiatedProtocol = unpacker.scanUint16();
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        return negotiatedProtocol;
    }
    /**
     * Sends only the 0xa007 packet; success means the reply holds neither a data packet nor an
     * error packet before its end.
     */
    public synchronized void ping() throws RSException, IOException {
        packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
    }
    /**
     * Needs hello() on an earlier connection of this instance: a negotiatedProtocol below 2,
     * including the initial zero, is refused before anything is written.
     */
    public synchronized void stop() throws RSException, IOException {
        final int FEATURE_PROVIDE_RS_LOG = 2;
        
        if (negotiatedProtocol < FEATURE_PROVIDE_RS_LOG) throw new RSException(RSException.RSE.RS_NOT_SUPPORT_OPERATION, "stop");
        packer.putUint16(0xa00d); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        packer.reset(); packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
    }
    /**
     * One 0xa008 packet plus the closing 0xa007. The reply must be empty, and an error packet with
     * id 3 surfaces as ARCHIVE_LOG_FAILED.
     */
    public synchronized void archiveLog() throws RSException, IOException {
        packer.putUint16(0xa008); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        packer.reset(); packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
    }
    /**
     * Works only on instances built from a farm and a server, since it asks the farm to generate
     * the text for rs; getBytes() encodes it in the platform default charset.
     */
    public synchronized void applyRSConfig() throws RSException, IOException {   // Generate config based on constructor
        applyRSConfig(rsf.generateRSConfig(rs).getBytes());
    }
    /**
     * Splits config into packets carrying at most 0xfffc (65,532) bytes each, the first tagged
     * 0xa003 and the rest 0xa004, then sends 0xa006 and 0xa007. A 70,000-byte config goes as
     * 65,532 bytes and then 4,468; an empty array sends no fragment, only the two closing packets.
     */
    public synchronized void applyRSConfig(byte[] config) throws RSException, IOException {
        final int OPCODE_APPLY_CONFIG_BEGIN = 0xa003, OPCODE_APPLY_CONFIG_CONTINUE = 0xa004,
            MAX_PACKET_SIZE = 0xfffc;
        
        for (int totalLen = 0; totalLen < config.length; ) {
            int fragLen = Math.min(config.length - totalLen, MAX_PACKET_SIZE);
            packer.reset();
            // totalLen is zero only before the first fragment, so at most one BEGIN packet is sent
            // and it comes before every CONTINUE packet.
            if (totalLen == 0) packer.putUint16(OPCODE_APPLY_CONFIG_BEGIN);
            else packer.putUint16(OPCODE_APPLY_CONFIG_CONTINUE);
            packer.putRest(config, totalLen, fragLen);
            packer.theEnd();
            out.write(packer.getRawPacket(), 0, packer.getRawSize());
            totalLen += fragLen;
        }
        packer.reset(); packer.putUint16(0xa006); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        packer.reset(); packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
    }
    /**
     * The reply is a run of opcode 2 packets whose payloads are appended in order, and an opcode 2
     * packet with no payload marks completion. Reaching the end before that empty packet, or any
     * other opcode, is BAD_PROTOCOL; a data packet after it is UNEXPECTED_RESPONSE_PACKET.
     */
    public synchronized byte[] getRSConfig() throws RSException, IOException {
        packer.putUint16(0xa009); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        packer.reset(); packer.putUint16(0xa007); packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        boolean isIncomplete = true;
        while (hasDataPacket()) {
            if (unpacker.getOpcode() != 2) throw new RSException(RSException.RSE.BAD_PROTOCOL);
            if (unpacker.lenRemain() != 0) unpacker.scanTheRest(config);
            else { isIncomplete = false; break; }
        }
        if (isIncomplete) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        if (hasDataPacket()) throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        return config.toByteArray();
    }
    /**
     * The writer parameter shadows the out field, so the HTTP request stream is written through
     * this.out. The first packet carries the begin and end bounds as millisecond times, with 0 and
     * Long.MAX_VALUE standing for an open bound, plus the pattern count. One 0xa00c packet per
     * pattern text follows in list order. The writer is closed when the reply ends.
     */
    public synchronized void getRSLog(LogFilter lf, Writer out) throws RSException, IOException {
        final int FEATURE_PROVIDE_RS_LOG = 1;

        // Refused while negotiatedProtocol is zero, which holds until hello() has run.
        if (negotiatedProtocol < FEATURE_PROVIDE_RS_LOG) throw new RSException(RSException.RSE.RS_NOT_SUPPORT_OPERATION, "getRSLog");
        packer.putUint16(0xa00b); packer.putUint64(lf._begin == null ? 0 : lf._begin.getTime());
        packer.putUint64(lf._end == null ? Long.MAX_VALUE : lf._end.getTime());
        packer.putUint16(lf._includePatterns.size()); packer.theEnd();
        this.out.write(packer.getRawPacket(), 0, packer.getRawSize());
        packer.reset();
        for (Pattern regex : lf._includePatterns) {
            packer.putUint16(0xa00c); packer.putString2k(regex.pattern()); packer.theEnd();
            this.out.write(packer.getRawPacket(), 0, packer.getRawSize());
            packer.reset();
        }
        packer.putUint16(0xa007); packer.theEnd();
        this.out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        // Text packets are decoded as US-ASCII until an opcode 4 packet names another charset,
        // which then applies to every later opcode 5 packet.
        String charsetName = "US-ASCII";
        while (hasDataPacket()) {
            int opcode = unpacker.getOpcode();
            switch (opcode) {
            case 4: charsetName = unpacker.scanString2k("US-ASCII"); break;
            // Flushing after each chunk keeps the writer up to date with what has been received.
            case 5: unpacker.scanTheRest(charsetName, out); out.flush(); break;
            default: throw new RSException(RSException.RSE.BAD_PROTOCOL);
            }
        }
        out.close();
    }

    // Static convenience wrappers
    public static void getRSLog(String adminUrl, LogFilter lf, Writer out) throws RSException, IOException { getRSLog(adminUrl, null, null, lf, out); }
    /**
     * Runs hello() on one connection and the log request on a second; disconnect runs even when
     * either fails. The printed timings cover only the second connection, because next() restarts
     * connectBegin.
     */
    public static void getRSLog(String adminUrl, String user, String password, LogFilter lf, Writer out) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        int version; try { ac.connect(); version = ac.hello(); ac.next(); ac.getRSLog(lf, out); } finally { ac.disconnect(); }
        if (print != null) print.println("Remote RS log extraction succeed.\n\tNegotiated protocol version: "+version+"\n\tConnect time: "+ac.connectMS()+" ms\n\tRequest time: "+ac.requestMS()+" ms\n\tResponse time: "+ac.responseMS()+" ms\n\tTotal time: "+ac.totalMS()+" ms");
    }
    /**
     * Filters the OE log and its .nrl files through an OELogMatcher built from the filter and
     * writes each matching line plus the platform line separator to out. The .nrl files in the
     * log's folder are read in sorted name order, keeping those whose names the matcher accepts
     * and does not judge too old, and the live log is read last. Once any line is judged newer
     * than the range, no further lines or files are read. The writer is left open.
     */
    public static void getLocalOELog(String oeLog, LogFilter lf, Writer out) throws RSException, IOException {
        List<String> files = new ArrayList<String>(); OELogMatcher m = new OELogMatcher(lf);
        OELogMatcher.MatchResult oeStoppedAt = OELogMatcher.MatchResult.NO_MATCH;
        
        // Old NRLs
        boolean newerLineFound = false; String oeLogFolder = (new File(Resource.cleanseForFortify(oeLog))).getParent();
        File nrlFolder = new File(oeLogFolder);
        // Filters by extension only; OELogMatcher.isNrlName() below does the stricter name check.
        String nrlNames[] = nrlFolder.list(new FilenameFilter() { public boolean accept(File dir, String name) { return name.endsWith(".nrl"); }});
        Arrays.sort(nrlNames);
        for (int i = 0; i < nrlNames.length; ++i) {
            String name = nrlNames[i];
            if (OELogMatcher.isNrlName(name) && !m.isNrlNameTooOld(name)) files.add(nrlFolder.getAbsolutePath() + File.separator + name);
        }
        
        // OE log
        files.add(oeLog);
        
        // Copy; a first line carrying the charset tag makes the file be reread in that charset
        FileReader oeLogIn = null; BufferedReader oeIn = null; FileInputStream charsetFileIn = null; InputStreamReader charsetReader = null;
        String line, logFile, charsetTag = "Character encoding: "; int charsetTagStart = -1;
        for (int i = 0; i < files.size() && !newerLineFound; ++i) {
            logFile = files.get(i);
            try {
                oeLogIn = new FileReader(Resource.cleanseForFortify(logFile)); oeIn = new BufferedReader(oeLogIn);
                line = oeIn.readLine();
                // An empty file is skipped; the finally block still closes its reader.
                if (line == null) continue;
                charsetTagStart = line.indexOf(charsetTag);
                // A line such as "Character encoding: UTF-8" yields UTF-8. The file is then
                // reopened from the start in that charset, so the tag line is matched again by the
                // loop below rather than here.
                if (charsetTagStart != -1) {
                    String guessedCharset = line.substring(charsetTagStart + charsetTag.length()).trim();
                    try { oeIn.close(); } catch (IOException e) { /* Ignore */ } oeIn = null;
                    charsetFileIn = new FileInputStream(Resource.cleanseForFortify(logFile)); charsetReader = new InputStreamReader(charsetFileIn, guessedCharset); oeIn = new BufferedReader(charsetReader);
                } else if (m.match(line) == OELogMatcher.MatchResult.MATCH_FOUND) {
                    out.write(line + System.getProperty("line.separator")); out.flush();
                }
                while ((line = oeIn.readLine()) != null) {
                    // Lines that are neither a match nor newer are skipped, and reading goes on.
                    oeStoppedAt = m.match(line);
                    if (oeStoppedAt == OELogMatcher.MatchResult.MATCH_FOUND) {
                        out.write(line + System.getProperty("line.separator")); out.flush();
                    } else if (oeStoppedAt == OELogMatcher.MatchResult.LINE_NEWER) { newerLineFound = true; break; }
                }
            } finally {
                // Each reader is closed separately and errors on close are ignored, so all four
                // handles are released before the next file is opened or an exception leaves.
                if (oeIn != null) { try { oeIn.close(); } catch (IOException e) { /* Ignore */ } oeIn = null; }
                if (charsetReader != null) { try { charsetReader.close(); } catch (IOException e) { /* Ignore */ } charsetReader = null; }
                if (charsetFileIn != null) { try { charsetFileIn.close(); } catch (IOException e) { /* Ignore */ } charsetFileIn = null; }
                if (oeLogIn != null) { try { oeLogIn.close(); } catch (IOException e) { /* Ignore */ } oeLogIn = null; }
            }
        }
        if (print != null) print.println("Local OE log extraction succeed.");
    }
    
    public static int hello(String adminUrl) throws RSException, IOException { return hello(adminUrl, null, null); }
    /**
     * Uses one connection only for the version exchange and returns the negotiated version after
     * disconnecting.
     */
    public static int hello(String adminUrl, String user, String password) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        int version; try { ac.connect(); version = ac.hello(); } finally { ac.disconnect(); }
        if (print != null) print.println("Hello succeed.\n\tNegotiated protocol version: "+version+"\n\tConnect time: "+ac.connectMS()+" ms\n\tRequest time: "+ac.requestMS()+" ms\n\tResponse time: "+ac.responseMS()+" ms\n\tTotal time: "+ac.totalMS()+" ms");
        return version;
    }
    public static void ping(String adminUrl) throws RSException, IOException { ping(adminUrl, null, null); }
    /**
     * One connection carrying a single ping request.
     */
    public static void ping(String adminUrl, String user, String password) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        try { ac.connect(); ac.ping(); } finally { ac.disconnect(); }
        if (print != null) print.println("Ping succeed.\n\tConnect time: "+ac.connectMS()+" ms\n\tRequest time: "+ac.requestMS()+" ms\n\tResponse time: "+ac.responseMS()+" ms\n\tTotal time: "+ac.totalMS()+" ms");
    }
    public static void stop(String adminUrl) throws RSException, IOException { stop(adminUrl, null, null); }
    /**
     * stop() needs the negotiated version, so hello() runs first and next() gives the stop request
     * its own connection.
     */
    public static void stop(String adminUrl, String user, String password) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        int version; try { ac.connect(); version = ac.hello(); ac.next(); ac.stop(); } finally { ac.disconnect(); }
        if (print != null) print.println("Stop succeed.\n\tNegotiated protocol version: "+version+"\n\tConnect time: "+ac.connectMS()+" ms\n\tRequest time: "+ac.requestMS()+" ms\n\tResponse time: "+ac.responseMS()+" ms\n\tTotal time: "+ac.totalMS()+" ms");
    }
    public static void applyRSConfig(String adminUrl, byte[] config) throws RSException, IOException { applyRSConfig(adminUrl, null, null, config); }
    /**
     * Sends the bytes as given on a single connection and prints no report.
     */
    public static void applyRSConfig(String adminUrl, String user, String password, byte[] config) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        try { ac.connect(); ac.applyRSConfig(config); } finally { ac.disconnect(); }
    }
    public static byte[] getRSConfig(String adminUrl) throws RSException, IOException { return getRSConfig(adminUrl, null, null); }
    /**
     * Returns the reply bytes as collected; internalMain() prints them one byte at a time.
     */
    public static byte[] getRSConfig(String adminUrl, String user, String password) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        byte[] result; try { ac.connect(); result = ac.getRSConfig(); } finally { ac.disconnect(); }
        return result;
    }
    public static void archiveLog(String adminUrl) throws RSException, IOException { archiveLog(adminUrl, null, null); }
    /**
     * One connection carrying a single archive request; a report is printed only after the reply
     * has ended without error.
     */
    public static void archiveLog(String adminUrl, String user, String password) throws RSException, IOException {
        AdminChannel ac = new AdminChannel(adminUrl, user, password);
        try { ac.connect(); ac.archiveLog(); } finally { ac.disconnect(); }
        if (print != null) print.println("Archive RS log succeed.");
    }

    // Command-Line shell
    private static void usage() {
        // Printed when there are no arguments, for the help switches, and after any failure that
        // is not an RSException.
        System.out.println(
            "\nCommand line usage: java com.sap.relayserver.AdminChannel [{options}]...\n\n  {options} :\n    -url {rsAdminUrl}\n        // Points to the rs_admin web server extension extension.\n\n    -uid {user} -pwd {password}\n        // Provides credentials for HTTP authentication to access the rs_admin\n        // web server extension.\n\n    -ping\n        // Ping the rs_admin extension.\n\n    -hello\n        // Negotiate administration protocol version and ping the rs_admin web\n        // server extension.\n\n    -stop\n        // Stop processing requests and unload configuration.\n\n    -getRSConfig\n        // Retrieve the Relay Server configuration.\n\n    -setRSConfig {file}\n        // Online update and backup of Relay Server configuration.\n\n    -archiveRSLog\n        // Truncate and archive the current online Relay Server log file.\n\n    -xol {outFile} {fullyQualifiedOELogFile} none|{beginTime} none|{endTime} {nRegex} \"{regex}\"...\n        // Extracts log lines from the archived and/or online local Outbound\n        // Enabler logs. The Relay Server does not need to be running and this\n        // function provides local extraction only.\n\n    -xrl {outFile} none|{beginTime} none|{endTime} {nRegex} \"{regex}\"...\n        // Extracts log lines from the archived and/or online Relay\n        // Server logs remotely.\n\n    ? | -? | /? | -h | /h\n        // To output this usage description.\n\n\n  {*Time} : Local timestamp in yyyy-MM-dd HH:mm:ss.SSS format.\n  {nRegex} : Number of regular expressions to follow.\n\n");
    }
    /**
     * Exit status 2 marks an RSException; any other exception also prints the usage text and exits
     * with 1.
     */
    public static void main(String[] args) {   // See usage() for examples
        try {
            internalMain(args);
        } catch (Exception e) {
            System.out.println("********************"); e.printStackTrace(); System.out.println("********************");
            if (e instanceof RSException) System.exit(2);
            else { usage(); System.exit(1); }
        }
    }
    /**
     * i starts at the begin time. The method consumes the begin time, the end time, the count n
     * and n patterns, and returns the index of the last argument consumed, so the caller's loop
     * increment moves past it. For "-xrl out.txt none none 2 a b" with i at the first none, it
     * returns the index of b. Both -xol and -xrl add to this same filter.
     */
    private static int setLogFilter(LogFilter lf, String[] args, int i) throws Exception /* i->starting time */ {
        // Timestamps are local times in the usage text's format. The word "none" leaves that bound
        // open.
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String s = args[i];
        if (!s.equals("none")) lf.excludeEarlierEvents(new Timestamp(ts.parse(s).getTime()));
        ++i; s = args[i];
        if (!s.equals("none")) lf.excludeLaterEvents(new Timestamp(ts.parse(s).getTime()));
        // A pattern count larger than the remaining arguments runs off the end of args and throws.
        ++i; int n = Integer.parseInt(args[i]);
        for (int k = 0; k < n; ++k) {
            ++i; lf.includePattern(Pattern.compile(Resource.cleanseForFortify(args[i])));
        }
        return i;
    }
    /**
     * Collects every switch first, then runs the requested actions in a fixed order whatever their
     * command-line order: hello, ping, getRSConfig, archive, setRSConfig, local then remote log
     * extraction, and stop last. The first exception ends the run, so later actions do not happen.
     */
    private static void internalMain(String[] args) throws Exception {   // See usage() for examples
        String adminUrl = null, user = null; String password = null;
        boolean ping = false, getRSConfig = false, hello = false, archiveRSLog = false, stop = false; String setRSConfig = null;
        // Turns on the static wrappers' success reports.
        SetPrint(System.out);
        String xolLog = null; LogFilter logFilter = new LogFilter(); String xrlOut = null, xolOut = null;
        if (args.length == 0) { usage(); System.exit(1); }
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-url")) {
                ++i; if (i >= args.length) throw new Exception("Missing -url value");
                adminUrl = args[i];
            } else if (args[i].equals("-uid")) {
                ++i; if (i >= args.length) throw new Exception("Missing -uid value");
                user = args[i];
            } else if (args[i].equals("-pwd")) {
                ++i; if (i >= args.length) throw new Exception("Missing -pwd value");
                password = args[i];
            } else if (args[i].equals("-ping")) ping = true;
            else if (args[i].equals("-getRSConfig")) getRSConfig = true;
            else if (args[i].equals("-hello")) hello = true;
            else if (args[i].equals("-archiveLog") || args[i].equals("-archiveRSLog")) archiveRSLog = true;
            else if (args[i].equals("-config") || args[i].equals("-setRSConfig")) { ++i; setRSConfig = args[i]; }
            else if (args[i].equals("-stop")) stop = true;
            else if (args[i].equals("-xol")) {
                // After the output and log paths, i is moved to the begin time, and setLogFilter()
                // leaves it on the last pattern.
                ++i; xolOut = args[i]; ++i; xolLog = args[i]; ++i; i = setLogFilter(logFilter, args, i);
            } else if (args[i].equals("-xrl")) {
                ++i; xrlOut = args[i]; ++i; i = setLogFilter(logFilter, args, i);
            } else if (args[i].equals("?") || args[i].equals("-?") || args[i].equals("/?") || args[i].equals("-h") || args[i].equals("/h")) { usage(); System.exit(1); }
            else throw new Exception("Invalid switch " + args[i]);
        }

        // Without -url, adminUrl stays null and the URL constructor rejects it, which becomes
        // BAD_URL.
        if (hello) hello(adminUrl, user, password);
        if (ping) ping(adminUrl, user, password);
        // Each byte is cast to char and printed without any charset decoding.
        if (getRSConfig) { byte[] config = getRSConfig(adminUrl, user, password); for (int i = 0; i < config.length; ++i) print.print((char)config[i]); }
        if (archiveRSLog) archiveLog(adminUrl, user, password);
        if (setRSConfig != null) {
        	String rsConfigFile = Resource.cleanseForFortify(setRSConfig);
            // The file is read whole into an array sized by its length; the loop stops when the
            // array is full or read() reports end of file.
            File f = new File(rsConfigFile); int size = (int)f.length();
            FileInputStream fis = null; byte[] b = new byte[size]; int bytesRead = 0;
            try {
                fis = new FileInputStream(f);
                for (int offset = 0; offset < size && (bytesRead = fis.read(b, offset, size - offset)) != -1; offset += bytesRead) ;
                applyRSConfig(adminUrl, user, password, b);
            } finally {
                if (fis != null) { try { fis.close(); } catch (IOException e) { /* Ignore */ } fis = null; }
            }
        }
        // Both writers are closed in the finally block even if extraction fails; getRSLog() also
        // closes its writer itself.
        FileWriter xolOutFile = null, xrlOutFile = null;
        try {
            if (xolOut != null) {
                xolOutFile = new FileWriter(Resource.cleanseForFortify(xolOut));
                getLocalOELog(xolLog, logFilter, xolOutFile);
            }
            if (xrlOut != null) {
                xrlOutFile = new FileWriter(Resource.cleanseForFortify(xrlOut));
                getRSLog(adminUrl, user, password, logFilter, xrlOutFile);
            }
        } finally {
            if (xolOutFile != null) { try { xolOutFile.close(); } catch (IOException e) { /* Ignore */ } xolOutFile = null; }
            if (xrlOutFile != null) { try { xrlOutFile.close(); } catch (IOException e) { /* Ignore */ } xrlOutFile = null; }
        }
        // Runs after every other requested action.
        if (stop) AdminChannel.stop(adminUrl, user, password);
    }
}
