// Stand-in for the app's PHP backend (kahayapi), which can't be had: a loopback HTTP server over a fresh in-memory H2 database.
package kahayapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class KahayServer {
    private static final AtomicInteger DBS = new AtomicInteger();
    private static final Map<String, Call.Endpoint> ENDPOINTS = new HashMap<>();
    private static final Set<String> STATIC = Set.of("assets", "gallery", "info", "musik");

    static {
        Home.into(ENDPOINTS);
        Duty.into(ENDPOINTS);
        Songs.into(ENDPOINTS);
        GalleryInfo.into(ENDPOINTS);
        Events.into(ENDPOINTS);
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final String jdbc;
    private final Connection keep; // holds the in-memory database open
    private final Path data;

    private KahayServer(int port, Path data) throws IOException, SQLException {
        this.data = data.toAbsolutePath().normalize();
        jdbc = "jdbc:h2:mem:kahay" + DBS.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
        keep = DriverManager.getConnection(jdbc);
        script("/schema.sql");
        script("/seed.sql");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with a fresh database on a loopback port (0 = any free port). */
    public static KahayServer start(int port) { return start(port, defaultData()); }

    /** As {@link #start(int)}, serving static files from (and storing uploads in) the given folder. */
    public static KahayServer start(int port, Path data) {
        try {
            return new KahayServer(port, data);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("kahayapi stand-in failed to start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Statement st = keep.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    /** Runs an INSERT/UPDATE/DELETE (or DDL) with the given parameters; returns the update count. */
    public int update(String sql, Object... params) {
        try (Connection db = DriverManager.getConnection(jdbc); PreparedStatement ps = Call.prepare(db, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query; each row maps column label to value as text ("" for NULL). */
    public List<Map<String, String>> query(String sql, Object... params) {
        try (Connection db = DriverManager.getConnection(jdbc); PreparedStatement ps = Call.prepare(db, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<Map<String, String>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), Objects.toString(rs.getString(i), ""));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        KahayServer s = start(Integer.getInteger("kahayapi.port", 8765));
        System.out.println("kahayapi stand-in at " + s.url() + " (static files from " + s.data + ")");
        Thread.currentThread().join();
    }

    static Path defaultData() {
        String p = System.getProperty("kahayapi.data");
        if (p != null) return Paths.get(p);
        Path fromRepo = Paths.get("stubs/kahayapi/data");
        return Files.isDirectory(fromRepo) ? fromRepo : Paths.get("data");
    }

    private void script(String resource) throws IOException, SQLException {
        String text;
        try (InputStream in = KahayServer.class.getResourceAsStream(resource)) {
            if (in == null) throw new FileNotFoundException(resource + " not on the class path");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = keep.createStatement()) {
            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)"))
                if (!sql.isBlank()) st.execute(sql);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
                upload(ex, type);
                return;
            }
            if (path.startsWith("/kahayapi/") && path.endsWith(".php")) {
                String name = path.substring(10, path.length() - 4);
                send(ex, 200, "application/json; charset=utf-8", endpoint(name, ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = path.startsWith("/kahayapi/") ? path.substring(10) : path.substring(1);
            Path file = data.resolve(rel).normalize();
            int slash = rel.indexOf('/');
            if (slash > 0 && STATIC.contains(rel.substring(0, slash)) && file.startsWith(data) && Files.isRegularFile(file))
                send(ex, 200, contentType(file.toString()), Files.readAllBytes(file));
            else
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Every endpoint answers a JSON array: "[]" where nothing matches, the reply is ignored, or the call fails. */
    private String endpoint(String name, String rawQuery) {
        Call.Endpoint e = ENDPOINTS.get(name);
        if (e == null) {
            System.err.println("kahayapi: unknown endpoint " + name);
            return "[]";
        }
        try (Connection db = DriverManager.getConnection(jdbc)) {
            Call c = new Call(parse(rawQuery), db);
            e.run(c);
            return c.reply();
        } catch (SQLException | RuntimeException ex) {
            System.err.println("kahayapi: " + name + " failed: " + ex);
            return "[]";
        }
    }

    /** Query parameters; "+" is a space except in password, which is raw Base64 ciphertext. */
    static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            // Only the password value keeps '+' as it was sent; every other value turns '+' into a
            // space. PHP's own $_GET decoding turns '+' into a space in every value, the password
            // included.
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), !k.equals("password"));
            // Every value of a repeated name is kept in arrival order, and Call.p reads the first.
            // PHP's $_GET keeps only the last value of a name that is repeated without [].
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    /** Lenient %xx decoding (UTF-8); a stray '%' stays as it is. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (ch == '+' && plusIsSpace) {
                b.write(' ');
            } else {
                b.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** The app's photo upload (Retrofit multipart, part "uploaded_file"), stored as assets/<file name>; any path is accepted. */
    private void upload(HttpExchange ex, String type) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String boundary = type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
        String stored = "";
        for (int at = text.indexOf("--" + boundary); at >= 0; ) {
            int head = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n--" + boundary, head + 4);
            if (head < 0 || next < 0) break;
            String headers = text.substring(at, head);
            String name = headers.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1");
            if (headers.contains("name=\"uploaded_file\"") && !name.equals(headers)) {
                String file = Paths.get(name.replace('\\', '/')).getFileName().toString();
                Path target = data.resolve("assets").resolve(file).normalize();
                if (target.startsWith(data.resolve("assets")) && !file.isEmpty()) {
                    Files.createDirectories(target.getParent());
                    Files.write(target, Arrays.copyOfRange(body, head + 4, next));
                    stored = file;
                }
            }
            at = next + 2;
        }
        // Retrofit reads the reply as a String and ignores it; a JSON string suits a scalars or a Gson converter.
        send(ex, 200, "application/json; charset=utf-8", Call.str(stored.isEmpty() ? "NO FILE" : "OK").getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String f) {
        String n = f.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
