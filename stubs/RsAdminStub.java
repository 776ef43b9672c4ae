// A stand-in for the rs_admin web server extension of a relay server, not part of the program.
// It serves the rs_admin packets on 127.0.0.1 and keeps its configuration and log in a folder.
// Start: java stubs/RsAdminStub.java PORT FOLDER [USER PASSWORD]
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class RsAdminStub {
    static final int PROTOCOL = 2, MAX_PAYLOAD = 0xfffc, ERROR_BAD_CONFIG = 1, ERROR_ARCHIVE_LOG = 3;
    static final String TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    static Path folder, log;
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        folder = Files.createDirectories(Path.of(args[1]));
        log = folder.resolve("rs.log");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        var context = server.createContext("/", RsAdminStub::handle);
        if (args.length > 3) context.setAuthenticator(new BasicAuthenticator("rs_admin") {
            public boolean checkCredentials(String user, String password) { return user.equals(args[2]) && password.equals(args[3]); }
        });
        server.start();
        System.out.println("RsAdminStub listening on 127.0.0.1:" + args[0]);
    }

    static class Failure extends Exception { final int errorId; Failure(int errorId) { this.errorId = errorId; } }

    // Reads the request's packets up to 0xa007, answers each, then sends the end packet (opcode 0).
    static void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(response);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        boolean stop = false;
        try {
            for (int opcode = 0; opcode != 0xa007; ) {
                byte[] payload = new byte[in.readUnsignedShort() - 2];
                opcode = in.readUnsignedShort(); in.readFully(payload);
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
                switch (opcode) {
                case 0xa00a:
                    int version = Math.min(p.readUnsignedShort(), PROTOCOL);
                    log("hello, protocol " + version);
                    packet(out, 3, new byte[] { (byte)(version >> 8), (byte)version });
                    break;
                case 0xa007: log("ping"); break;
                case 0xa003: config.reset();   // The first fragment, then as 0xa004
                case 0xa004: log("config fragment of " + payload.length + " bytes"); config.write(payload); break;
                case 0xa006: log("apply config of " + config.size() + " bytes"); applyConfig(config.toByteArray()); break;
                case 0xa009: log("get config"); getConfig(out); break;
                case 0xa008: log("archive log"); archiveLog(); break;
                case 0xa00b: getLog(p, in, out); break;
                case 0xa00d: log("stop"); stop = true; break;
                default: log("unknown opcode " + Integer.toHexString(opcode)); throw new Failure(2);
                }
            }
        } catch (Failure f) {
            out.writeShort(8); out.writeShort(1); out.writeInt(f.errorId); out.writeShort(PROTOCOL);
        }
        out.writeShort(2); out.writeShort(0);
        exchange.sendResponseHeaders(200, response.size());
        exchange.getResponseBody().write(response.toByteArray());
        exchange.close();
        if (stop) new Thread(() -> server.stop(0)).start();
    }

    static void packet(DataOutputStream out, int opcode, byte[] payload) throws IOException {
        out.writeShort(payload.length + 2); out.writeShort(opcode); out.write(payload);
    }

    static void log(String what) throws IOException {
        String line = new SimpleDateFormat(TIME).format(new Date()) + " " + what + "\n";
        Files.writeString(log, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // Every non-blank line must be a [section], a # comment or key = value, else nothing changes.
    static void applyConfig(byte[] config) throws IOException, Failure {
        for (String line : new String(config, StandardCharsets.UTF_8).split("\r?\n")) {
            String l = line.trim();
            if (!(l.isEmpty() || l.matches("\\[.+\\]") || l.startsWith("#") || l.matches("[^=]+=.*"))) throw new Failure(ERROR_BAD_CONFIG);
        }
        Path current = folder.resolve("rs.config");
        if (Files.exists(current)) Files.move(current, folder.resolve("rs.config.bak"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(current, config);
    }

    static void getConfig(DataOutputStream out) throws IOException {
        Path current = folder.resolve("rs.config");
        byte[] config = Files.exists(current) ? Files.readAllBytes(current) : new byte[0];
        for (int offset = 0; offset < config.length; offset += MAX_PAYLOAD)
            packet(out, 2, Arrays.copyOfRange(config, offset, Math.min(config.length, offset + MAX_PAYLOAD)));
        packet(out, 2, new byte[0]);
    }

    // The archive is named by the time, so that its name sorts it among the older ones.
    static void archiveLog() throws Failure {
        String name = "rs-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".log";
        try { Files.move(log, folder.resolve(name)); } catch (IOException e) { throw new Failure(ERROR_ARCHIVE_LOG); }
    }

    // 0xa00b: uint64 begin, uint64 end, uint16 n, followed by n 0xa00c packets of a string2k regex.
    static void getLog(DataInputStream p, DataInputStream in, DataOutputStream out) throws IOException {
        long begin = p.readLong(), end = p.readLong(); int n = p.readUnsignedShort();
        List<Pattern> patterns = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            in.readUnsignedShort(); in.readUnsignedShort();   // Length, then opcode 0xa00c
            byte[] regex = new byte[in.readUnsignedShort()]; in.readFully(regex);
            patterns.add(Pattern.compile(new String(regex, StandardCharsets.UTF_8)));
        }
        log("extract log with " + n + " patterns");
        byte[] charset = "UTF-8".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        new DataOutputStream(name).writeShort(charset.length); name.write(charset);
        packet(out, 4, name.toByteArray());
        List<Path> files;
        try (Stream<Path> archives = Files.list(folder)) {
            files = new ArrayList<>(archives.filter(f -> f.getFileName().toString().matches("rs-.*\\.log")).sorted().toList());
        }
        files.add(log);
        for (Path file : files) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                long time;
                try { time = new SimpleDateFormat(TIME).parse(line.substring(0, TIME.length())).getTime(); }
                catch (ParseException | IndexOutOfBoundsException e) { continue; }
                if (time < begin || time > end) continue;
                if (n == 0 || patterns.stream().anyMatch(r -> r.matcher(line).find()))
                    packet(out, 5, (line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
