/*
 * Tests the program's own classes, both in process and as child JVMs run by Child from
 * target/classes, so those classes must be compiled first. One test traces log extraction over a
 * temporary folder holding archives and a current log. Another feeds hand-built byte arrays to
 * Unpacker to check the end-of-response case and cut packets.
 */
package com.sap.relayserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The commands that need no relay server, and the packet rules the remote commands rest on */
public class AdminChannelLocalTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void buildNumPrintsTheBuildNumber() throws Exception {
        assertEquals("17.0.10.6175" + System.lineSeparator(), Child.run(0, "com.sap.relayserver.BuildNum"));
    }

    /**
     * Exit code 1 covers no arguments, /h and an unknown switch alike; the unknown switch is also
     * named in the output.
     */
    @Test public void usageAndWrongSwitchesExitOne() throws Exception {
        String usage = "Command line usage: java com.sap.relayserver.AdminChannel";
        assertTrue(Child.run(1, "com.sap.relayserver.AdminChannel").contains(usage));
        assertTrue(Child.run(1, "com.sap.relayserver.AdminChannel", "/h").contains(usage));
        String wrong = Child.run(1, "com.sap.relayserver.AdminChannel", "-bogus");
        assertTrue(wrong.contains("Invalid switch -bogus") && wrong.contains(usage));
    }

    @Test public void localOELogExtractionKeepsTheMatchingLinesInTheWindow() throws Exception {
        File folder = tmp.getRoot();
        // This archive's day, 2026-12-10, ends at 2026-12-11 00:00, which is not after the 09:30
        // begin, so isNrlNameTooOld skips it and its error line must not appear.
        write(folder, "26121001.nrl", "2026-12-10 10:00:00 error in a skipped archive\n");
        // 09:00 is before the begin, 10:00:00.123 keeps its milliseconds in the output, and 10:01
        // matches no pattern.
        write(folder, "26121101.nrl", "2026-12-11 09:00:00 error too early\n2026-12-11 10:00:00.123 error in range\n2026-12-11 10:01:00 fine\n");
        // This name is not eight digits, so isNrlName rejects it and its in-window error line
        // stays out.
        write(folder, "notes.nrl", "2026-12-11 10:00:00 error in no archive\n");
        // The untimed first line matches no pattern. The indented line takes the 08:00 time from
        // the line above it and matches error. Grüße shows the file is read as UTF-8. The 11:00
        // line is past the end, and the in-window 09:30 error after it is absent, so reading stops
        // at the first line that is too new.
        write(folder, "rsoe.log", "Character encoding: UTF-8\n2026-12-12 08:00:00 Grüße\n  error of a continuation\n"
            + "2026-12-12 09:00:00 fine\n2026-12-12 11:00:00 error too late\n2026-12-12 09:30:00 error after the stop\n");
        LogFilter lf = new LogFilter();
        lf.excludeEarlierEvents(Timestamp.valueOf("2026-12-11 09:30:00"));
        lf.excludeLaterEvents(Timestamp.valueOf("2026-12-12 10:00:00"));
        lf.includePattern(Pattern.compile("error")); lf.includePattern(Pattern.compile("Grüße"));
        StringWriter out = new StringWriter();
        AdminChannel.getLocalOELog(new File(folder, "rsoe.log").getPath(), lf, out);
        String nl = System.lineSeparator();
        assertEquals("2026-12-11 10:00:00.123 error in range" + nl + "2026-12-12 08:00:00 Grüße" + nl + "  error of a continuation" + nl, out.toString());
        // The command line takes local times in the usage text's format
        File xol = new File(folder, "xol.txt");
        // Only the pattern error is given here, so unlike the in-process call the Grüße line is
        // left out of the file.
        Child.run(0, "com.sap.relayserver.AdminChannel", "-xol", xol.getPath(), new File(folder, "rsoe.log").getPath(),
            "2026-12-11 09:30:00.000", "2026-12-12 10:00:00.000", "1", "error");
        assertEquals("2026-12-11 10:00:00.123 error in range" + nl + "  error of a continuation" + nl, Files.readString(xol.toPath()));
    }

    @Test public void unpackerReadsTheEndAndRejectsCutPackets() throws Exception {
        Unpacker u = new Unpacker();
        // One packet: length 4 covers opcode 3 and the value 2. The second read then meets the end
        // of the stream and gives opcode 0.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0, 4, 0, 3, 0, 2 });
        u.readNextPacket(in);
        assertEquals(3, u.getOpcode()); assertEquals(2, u.scanUint16()); assertEquals(0, u.lenRemain());
        u.readNextPacket(in);
        assertEquals(0, u.getOpcode());
        // Length 6 promises six bytes but only three follow, so the fill loop meets -1.
        assertBadProtocol(u, new byte[] { 0, 6, 0, 3, 0 });
        // A length of 1 is below the 2 bytes the opcode needs.
        assertBadProtocol(u, new byte[] { 0, 1, 0 });
        // Opcode 1 leaves only two payload bytes, so the four-byte scanUint32 overruns.
        u.readNextPacket(new ByteArrayInputStream(new byte[] { 0, 4, 0, 1, 0, 0 }));
        try { u.scanUint32(); fail(); } catch (RSException e) { assertTrue(e.getMessage().startsWith("BAD_PROTOCOL")); }
    }

    private static void assertBadProtocol(Unpacker u, byte[] packet) {
        try { u.readNextPacket(new ByteArrayInputStream(packet)); fail(); }
        catch (RSException e) { assertTrue(e.getMessage().startsWith("BAD_PROTOCOL")); }
    }
    private static void write(File folder, String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
