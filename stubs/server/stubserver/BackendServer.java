/*
 * Stand-in for the ixneren app's backend server, which can't be had.
 *
 * A small working replacement, written on the JDK's com.sun.net.httpserver only. It listens on
 * 127.0.0.1 at a free port and serves what the app calls under Init.initUrl:
 *   service/memberservice.do  action=login, reg
 *   service/picservice.do     action=newPic, uploadPic (multipart, four "photofile" parts),
 *                             searchPic, getRelationPic, getPicDetail, getComments, addComment
 *   service/infoservice.do    action=addComment (user feedback)
 *   img/<id>/<original|preview|mini|thumb>.jpg   the image URLs it hands out, for GET and POST
 * Everything is kept in memory only (members, sessions, photos, files, comments, feedback) and
 * is lost on stop(). Replies are UTF-8 XML of one-line child elements, as the app's SAX parsers
 * read them.
 *
 * Use: BackendServer s = BackendServer.start(); Init.initUrl = s.baseUrl(); ... s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    /** Image kinds, in the order of the four uploaded parts. */
    public static final List<String> KINDS = List.of("original", "preview", "mini", "thumb");

    /** A kept comment on a photo. */
    public record Comment(int id, String content, String aliasname, String createdate) {}

    private record Member(String email, String password, String name, String mobileno, String area) {}

    private static final class Photo {
        final int id;
        final String author;
        final Map<String, String> fields;   // the newPic fields, cleaned up
        final double lat, lon;              // NaN when no usable position was sent
        byte[][] files;                     // null until uploadPic succeeds
        int downloads;
        final List<Comment> comments = new ArrayList<>();

        Photo(int id, String author, Map<String, String> fields, double lat, double lon) {
            this.id = id; this.author = author; this.fields = fields; this.lat = lat; this.lon = lon;
        }
        boolean located() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern IMG = Pattern.compile("/img/(\\d{1,9})/(original|preview|mini|thumb)\\.jpg");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    // In-memory store; every access holds the lock of this object.
    private final Map<String, Member> membersByEmail = new HashMap<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private int nextPicId = 1, nextCommentId = 1;

    private BackendServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static BackendServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            BackendServer server = new BackendServer(http, pool);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            // The dispatcher thread inherits daemon status from the thread that starts it, so a
            // test that forgets stop() cannot keep the JVM alive.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:PORT/", the value for Init.initUrl. Image URLs start with it too. */
    public String baseUrl() { return baseUrl; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- read-only views of what was kept (for tests) ----

    /** Feedback texts received by infoservice addComment, oldest first. */
    public synchronized List<String> feedback() { return List.copyOf(feedback); }

    /** Ids of all photos created by newPic, in creation order (with or without files). */
    public synchronized List<Integer> photoIds() { return List.copyOf(photos.keySet()); }

    /**
     * The kept fields of a photo (createdate, category, latitude, longitude, address, gallery, note,
     * geopoint, picname as stored) plus id, aliasname (uploader), uploaded ("true"/"false") and
     * totalDownload; null for an unknown id.
     */
    public synchronized Map<String, String> photo(int picid) {
        Photo p = photos.get(picid);
        if (p == null) return null;
        Map<String, String> m = new LinkedHashMap<>(p.fields);
        m.put("id", String.valueOf(p.id));
        m.put("aliasname", p.author);
        m.put("uploaded", String.valueOf(p.files != null));
        m.put("totalDownload", String.valueOf(p.downloads));
        return m;
    }

    /** Stored bytes of one uploaded file (kind: original, preview, mini, thumb), or null. */
    public synchronized byte[] file(int picid, String kind) {
        Photo p = photos.get(picid);
        int k = KINDS.indexOf(kind);
        return p == null || p.files == null || k < 0 ? null : p.files[k].clone();
    }

    /** Comments of a photo, oldest first; empty for an unknown id. */
    public synchronized List<Comment> comments(int picid) {
        Photo p = photos.get(picid);
        return p == null ? List.of() : List.copyOf(p.comments);
    }

    // ---- HTTP dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher img = IMG.matcher(path);
            if (img.matches()) {
                serveImage(ex, Integer.parseInt(img.group(1)), img.group(2));
                return;
            }
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/");
            Map<String, String> p = new HashMap<>(q);
            if (!multipart) p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            String action = p.getOrDefault("action", "");
            Xml reply = switch (path + "?" + action) {
                case "/service/memberservice.do?login" -> login(p);
                case "/service/memberservice.do?reg" -> reg(p);
                case "/service/picservice.do?newPic" -> newPic(p);
                case "/service/picservice.do?uploadPic" -> uploadPic(p, ct, body);
                case "/service/picservice.do?searchPic" -> searchPic(p);
                case "/service/picservice.do?getRelationPic" -> getRelationPic(p);
                case "/service/picservice.do?getPicDetail" -> getPicDetail(p);
                case "/service/picservice.do?getComments" -> getComments(p);
                case "/service/picservice.do?addComment" -> addComment(p);
                case "/service/infoservice.do?addComment" -> addFeedback(p);
                default -> null;
            };
            if (reply == null) {
                boolean knownPath = path.matches("/service/(member|pic|info)service\\.do");
                send(ex, knownPath ? 400 : 404, "text/xml; charset=UTF-8", Xml.error(-99).bytes());
            } else {
                send(ex, 200, "text/xml; charset=UTF-8", reply.bytes());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/xml; charset=UTF-8", Xml.error(-99).bytes());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private void serveImage(HttpExchange ex, int id, String kind) throws IOException {
        byte[] data;
        synchronized (this) {
            Photo p = photos.get(id);
            data = p == null || p.files == null ? null : p.files[KINDS.indexOf(kind)];
            if (data != null && kind.equals("original")) p.downloads++;
        }
        if (data == null) send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", data);
    }

    // ---- memberservice ----

    private synchronized Xml login(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (email.isEmpty()) return Xml.error(-2);
        Member m = membersByEmail.get(email.toLowerCase(Locale.ROOT));
        if (m == null || !m.password().equals(p.getOrDefault("password", ""))) return Xml.error(-1);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), m);
        return Xml.error(0).el("sessionid", sid.toString()).el("username", m.name());
    }

    private synchronized Xml reg(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        String name = p.getOrDefault("aliasname", "").trim();
        if (email.isEmpty()) return Xml.error(-2);
        if (!EMAIL.matcher(email).matches()) return Xml.error(-3);
        if (password.isEmpty()) return Xml.error(-4);
        if (name.isEmpty()) return Xml.error(-5);
        String key = email.toLowerCase(Locale.ROOT);
        if (membersByEmail.containsKey(key)) return Xml.error(-1);
        membersByEmail.put(key, new Member(email, password, name,
                p.getOrDefault("mobileno", "").trim(), p.getOrDefault("area", "").trim()));
        return Xml.error(0);
    }

    // ---- picservice ----

    /** errorcode 0 + picid; -1 bad session, -2 category not 0..5. */
    private synchronized Xml newPic(Map<String, String> p) {
        Member m = sessions.get(p.getOrDefault("sessionid", ""));
        if (m == null) return Xml.error(-1);
        String category = p.getOrDefault("category", "").trim();
        if (!category.matches("[0-5]")) return Xml.error(-2);
        int id = nextPicId++;
        Map<String, String> f = new LinkedHashMap<>();
        String date = p.getOrDefault("createdate", "").trim();
        if (!DATE.matcher(date).matches()) date = now();
        else if (date.length() == 10) date += " 00:00:00";
        f.put("createdate", date);
        f.put("category", category);
        double lat = number(p.get("latitude")), lon = number(p.get("longitude"));
        if (lat == 0 && lon == 0 || Math.abs(lat) > 90 || Math.abs(lon) > 180) lat = lon = Double.NaN;
        f.put("latitude", p.getOrDefault("latitude", "").trim());
        f.put("longitude", p.getOrDefault("longitude", "").trim());
        for (String k : List.of("address", "gallery", "note", "geopoint")) f.put(k, p.getOrDefault(k, "").trim());
        String name = p.getOrDefault("picname", "").trim();
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        f.put("picname", name.isEmpty() || name.equals(".") || name.equals("..") ? id + ".jpg" : name);
        photos.put(id, new Photo(id, m.name(), f, lat, lon));
        return Xml.error(0).el("picid", String.valueOf(id));
    }

    /** errorcode 0; -1 bad session or not the uploader, -2 unknown picid, -3 not four non-empty photofile parts. */
    private Xml uploadPic(Map<String, String> p, String contentType, byte[] body) {
        List<byte[]> files = new ArrayList<>();
        String boundary = contentType == null ? null : headerParams(contentType).get("boundary");
        if (boundary != null && !boundary.isEmpty()) {
            for (Part part : multipart(body, boundary)) {
                if ("photofile".equals(part.params.get("name"))) files.add(part.data);
            }
        }
        synchronized (this) {
            Member m = sessions.get(p.getOrDefault("sessionid", ""));
            Photo photo = photos.get(intOr(p.get("picid"), -1));
            if (m == null) return Xml.error(-1);
            if (photo == null) return Xml.error(-2);
            if (!photo.author.equals(m.name())) return Xml.error(-1);
            if (files.size() != 4 || files.stream().anyMatch(f -> f.length == 0)) return Xml.error(-3);
            photo.files = files.toArray(new byte[0][]);
            return Xml.error(0);
        }
    }

    /** Uploaded, located photos within the visible area for the zoom level, nearest first. */
    private synchronized Xml searchPic(Map<String, String> p) {
        double lat = number(p.get("latitude")), lon = number(p.get("longitude"));
        int zoom = Math.max(0, Math.min(22, intOr(p.get("zoomlevel"), 0)));
        // A Web-Mercator map of 256-px tiles shows 360/(256*2^zoom) degrees per pixel; a ~480 px
        // screen each way from the centre keeps pins just off-screen ready while panning.
        double reach = 480 * 360.0 / (256 * Math.pow(2, zoom));
        Xml x = Xml.error(0);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return x;
        List<Photo> hits = new ArrayList<>();
        for (Photo ph : photos.values()) {
            if (ph.files != null && ph.located() && matches(ph, p)
                    && Math.abs(ph.lat - lat) <= reach && lonDiff(ph.lon, lon) <= reach) hits.add(ph);
        }
        hits.sort(Comparator.comparingDouble(ph -> dist(ph, lat, lon)));
        int len = intOr(p.get("len"), Integer.MAX_VALUE);
        for (Photo ph : hits.subList(0, Math.max(0, Math.min(len, hits.size())))) {
            x.open("pics").el("id", String.valueOf(ph.id))
             .el("latitude", plain(ph.lat)).el("longitude", plain(ph.lon)).close("pics");
        }
        return x;
    }

    /** How far (degrees, ~11 km) another photo may be from the tapped one to count as related. */
    private static final double RELATION_REACH = 0.1;

    /** The tapped photo first, then other uploaded photos near it matching the filters, nearest first. */
    private synchronized Xml getRelationPic(Map<String, String> p) {
        Photo tapped = photos.get(intOr(p.get("picid"), -1));
        if (tapped == null || tapped.files == null) return Xml.error(-2);
        int len = intOr(p.get("len"), 20);
        List<Photo> list = new ArrayList<>(List.of(tapped));
        if (tapped.located()) {
            List<Photo> others = new ArrayList<>();
            for (Photo ph : photos.values()) {
                if (ph != tapped && ph.files != null && ph.located() && matches(ph, p)
                        && dist(ph, tapped.lat, tapped.lon) <= RELATION_REACH) others.add(ph);
            }
            others.sort(Comparator.comparingDouble(ph -> dist(ph, tapped.lat, tapped.lon)));
            list.addAll(others);
        }
        Xml x = Xml.error(0);
        for (Photo ph : list.subList(0, Math.max(1, Math.min(len, list.size())))) {
            String img = baseUrl + "img/" + ph.id + "/";
            x.open("pics").el("id", String.valueOf(ph.id)).el("picname", ph.fields.get("picname"))
             .el("thumbnailurl", img + "thumb.jpg").el("miniurl", img + "mini.jpg")
             .el("previewurl", img + "preview.jpg").el("originalurl", img + "original.jpg")
             .el("latitude", plain(ph.located() ? ph.lat : 0)).el("longitude", plain(ph.located() ? ph.lon : 0))
             .close("pics");
        }
        return x;
    }

    /** errorcode "0" and the photo's details; -2 for an unknown picid. */
    private synchronized Xml getPicDetail(Map<String, String> p) {
        Photo ph = photos.get(intOr(p.get("picid"), -1));
        if (ph == null) return Xml.error(-2);
        Map<String, String> f = ph.fields;
        return Xml.error(0).el("id", String.valueOf(ph.id)).el("picname", f.get("picname"))
                .el("piccategory", f.get("category")).el("gallery", f.get("gallery"))
                .el("note", f.get("note")).el("address", f.get("address"))
                .el("totalDownload", String.valueOf(ph.downloads))
                .el("attention", String.valueOf(ph.comments.size()))   // interest = number of comments
                .el("picdate", f.get("createdate")).el("aliasname", ph.author)
                .el("latitude", plain(ph.located() ? ph.lat : 0)).el("longitude", plain(ph.located() ? ph.lon : 0));
    }

    /** The latest len comments (all when len is absent), oldest first; -2 for an unknown picid. */
    private synchronized Xml getComments(Map<String, String> p) {
        Photo ph = photos.get(intOr(p.get("picid"), -1));
        if (ph == null) return Xml.error(-2);
        int len = Math.max(0, intOr(p.get("len"), Integer.MAX_VALUE));
        List<Comment> list = ph.comments.subList(Math.max(0, ph.comments.size() - len), ph.comments.size());
        Xml x = Xml.error(0);
        for (Comment c : list) {
            x.open("comments").el("id", String.valueOf(c.id())).el("content", c.content())
             .el("aliasname", c.aliasname()).el("createdate", c.createdate()).close("comments");
        }
        return x;
    }

    /** errorcode 0; -1 bad session, -2 unknown picid, -3 empty content. */
    private synchronized Xml addComment(Map<String, String> p) {
        Member m = sessions.get(p.getOrDefault("sessionid", ""));
        if (m == null) return Xml.error(-1);
        Photo ph = photos.get(intOr(p.get("picid"), -1));
        if (ph == null) return Xml.error(-2);
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) return Xml.error(-3);
        ph.comments.add(new Comment(nextCommentId++, content, m.name(), now()));
        return Xml.error(0);
    }

    // ---- infoservice ----

    /** errorcode 0; -3 empty content. No login needed. */
    private synchronized Xml addFeedback(Map<String, String> p) {
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) return Xml.error(-3);
        feedback.add(content);
        return Xml.error(0);
    }

    // ---- helpers ----

    /** Filters of searchPic/getRelationPic; customername and gallery arrive URL-encoded twice. */
    private static boolean matches(Photo ph, Map<String, String> p) {
        String author = decode(p.getOrDefault("customername", "")).trim();
        String category = p.getOrDefault("categoryid", "").trim();
        String album = decode(p.getOrDefault("gallery", "")).trim();
        String date = p.getOrDefault("createdate", "").trim();
        return (author.isEmpty() || author.equals(ph.author))
                && (category.isEmpty() || category.equals("6") || category.equals(ph.fields.get("category")))
                && (album.isEmpty() || album.equals(ph.fields.get("gallery")))
                && (date.isEmpty() || ph.fields.get("createdate").startsWith(date));
    }

    private static double lonDiff(double a, double b) {
        double d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    private static double dist(Photo ph, double lat, double lon) {
        return Math.hypot(ph.lat - lat, lonDiff(ph.lon, lon));
    }

    private static double number(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    private static int intOr(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    private static String plain(double d) { return BigDecimal.valueOf(d).toPlainString(); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }   // not encoded after all: keep as is
    }

    /** application/x-www-form-urlencoded (UTF-8) or a raw query string; later keys win. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private record Part(Map<String, String> params, byte[] data) {}

    /** Splits a multipart/form-data body; params are those of each part's Content-Disposition. */
    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, dash, 0);
        while (pos >= 0) {
            pos += dash.length;
            if (pos + 2 > body.length || body[pos] == '-' && body[pos + 1] == '-') break;   // closing delimiter
            int headEnd = indexOf(body, blank, pos);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            Map<String, String> params = Map.of();
            for (String line : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) params = headerParams(line);
            }
            parts.add(new Part(params, Arrays.copyOfRange(body, headEnd + 4, end)));
            pos = end + 2;
        }
        return parts;
    }

    /** The key=value parameters after the first ';' of a header; quoted values may hold ';' and spaces. */
    private static Map<String, String> headerParams(String header) {
        Map<String, String> m = new HashMap<>();
        int i = header.indexOf(';'), n = header.length();
        while (i >= 0 && i < n) {
            i++;
            while (i < n && header.charAt(i) == ' ') i++;
            int eq = header.indexOf('=', i), semi = header.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) { i = semi; continue; }
            String key = header.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            StringBuilder v = new StringBuilder();
            i = eq + 1;
            if (i < n && header.charAt(i) == '"') {
                for (i++; i < n && header.charAt(i) != '"'; i++) {
                    char c = header.charAt(i);
                    if (c == '\\' && i + 1 < n && (header.charAt(i + 1) == '"' || header.charAt(i + 1) == '\\')) c = header.charAt(++i);
                    v.append(c);
                }
                i = header.indexOf(';', i);
            } else {
                int stop = header.indexOf(';', i);
                v.append(header, i, stop < 0 ? n : stop);
                i = stop;
            }
            m.put(key, v.toString().trim());
        }
        return m;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * A reply document: &lt;response&gt; with child elements, all on one line, no whitespace
     * between elements and no line breaks in values. Text holding &amp;, &lt; or &gt; goes in a CDATA section instead of entity references:
     * both are proper XML, but SAX parsers split text at entity references, while a CDATA value
     * arrives in one piece.
     */
    private static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");

        static Xml error(int code) { return new Xml().el("errorcode", String.valueOf(code)); }

        Xml open(String name) { sb.append('<').append(name).append('>'); return this; }

        Xml close(String name) { sb.append("</").append(name).append('>'); return this; }

        Xml el(String name, String value) {
            String v = value == null ? "" : value.replaceAll("\r\n|[\r\n\t]", " ")
                    .replaceAll("[\\x00-\\x1F\\uFFFE\\uFFFF]", "");
            if (v.matches("(?s).*[&<>].*")) v = "<![CDATA[" + v.replace("]]>", "]]]]><![CDATA[>") + "]]>";
            return open(name).text(v).close(name);
        }

        private Xml text(String v) { sb.append(v); return this; }

        byte[] bytes() { return (sb + "</response>\n").getBytes(StandardCharsets.UTF_8); }
    }
}
