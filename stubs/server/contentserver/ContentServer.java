/*
 * Stand-in for the app's content server, which can't be had. An HTTPS server on localhost that
 * answers the app's form posts (api-categories, api-dictionary, api-category-quiz, api-search,
 * api-dictionary-quiz, api-all-quiz.php) with JSON built from the data files beside it
 * (categories.tsv, dictionary.tsv, quizzes.tsv), and serves the icons (PNG, one solid shape
 * each) and audio clips (WAV tones) the data points at. Paths in the data get the server's own
 * https://localhost:<port>/ prefix.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    static final int PAGE = 10;
    static final String[] CATEGORY_KEYS = {"id", "parent_id", "name", "icon", "paid", "position", "status"};
    static final String[] DICTIONARY_KEYS = {"no", "id", "d_type", "category", "english", "chinese", "pinyin",
            "ephrase", "cphrase", "pphrase", "audio", "status", "position"};
    static final String[] SEARCHED_KEYS = {"english", "chinese", "pinyin", "ephrase", "cphrase", "pphrase"};
    static final String[] QUIZ_KEYS = {"qno", "qid", "qdic", "qtype", "qanswer", "qinst", "qquestion",
            "qoa", "soa", "aoa", "qob", "sob", "aob", "qoc", "soc", "aoc", "qod", "sod", "aod", "qstatus"};

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Map<String, String>> categories, dictionary, quizzes = new ArrayList<>();
    private final Map<String, Map<String, String>> icons = new HashMap<>();
    private final Map<String, Double> tones = new HashMap<>();

    private ContentServer(int port) throws Exception {
        char[] password = System.getProperty("stubs.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/localhost.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        String base = "https://localhost:" + server.getAddress().getPort() + "/";

        categories = read("categories.tsv");
        for (Map<String, String> category : categories) {
            icons.put("/" + category.get("icon"), category);
            category.put("icon", base + category.get("icon"));
        }
        dictionary = read("dictionary.tsv");
        dictionary.sort(Comparator.comparingInt(entry -> number(entry.get("no"))));
        Map<String, Map<String, String>> entries = new HashMap<>();
        for (Map<String, String> entry : dictionary) {
            entries.put(entry.get("id"), entry);
            if (!entry.get("audio").equalsIgnoreCase("no audio")) {
                // a pitch per entry, in semitone steps over two octaves from 220 Hz
                tones.put("/" + entry.get("audio"), 220 * Math.pow(2, (tones.size() % 24) / 12.0));
                entry.put("audio", base + entry.get("audio"));
            }
        }
        // Each question asks for its entry among four options: the entry itself at qanswer and
        // three others. A vocabulary option is a Chinese word, a phrase option an English meaning.
        for (Map<String, String> row : read("quizzes.tsv")) {
            Map<String, String> entry = entries.get(row.get("qdic"));
            boolean phrase = entry.get("d_type").equals("phrase");
            List<Map<String, String>> options = new ArrayList<>();
            for (String other : new String[]{"other1", "other2", "other3"}) options.add(entries.get(row.get(other)));
            options.add(row.get("qanswer").charAt(0) - 'a', entry);

            Map<String, String> quiz = new LinkedHashMap<>(row);
            quiz.put("category", entry.get("category"));
            quiz.put("qtype", entry.get("d_type"));
            quiz.put("qinst", phrase ? "Choose the meaning of the Chinese phrase" : "Choose the Chinese for the English word");
            quiz.put("qquestion", phrase ? entry.get("cphrase") : entry.get("english"));
            for (int i = 0; i < 4; i++) {
                Map<String, String> option = options.get(i);
                char letter = "abcd".charAt(i);
                quiz.put("qo" + letter, phrase ? option.get("ephrase") : option.get("chinese"));
                quiz.put("so" + letter, phrase ? option.get("pphrase") : option.get("pinyin"));
                quiz.put("ao" + letter, option.get("audio"));
            }
            quizzes.add(quiz);
        }
    }

    /** Starts the server on localhost:port (0 picks a free port). */
    public static ContentServer start(int port) throws Exception {
        ContentServer contentServer = new ContentServer(port);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ContentServer contentServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Content server stand-in on https://localhost:" + contentServer.server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String type = "application/json; charset=utf-8";
            byte[] body;
            if (path.startsWith("/icons/")) {
                Map<String, String> category = icons.get(path);
                body = category == null ? null : png(Integer.parseInt(category.get("colour"), 16), category.get("shape"));
                type = "image/png";
            } else if (path.startsWith("/audio/")) {
                Double tone = tones.get(path);
                body = tone == null ? null : wav(tone);
                type = "audio/wav";
            } else {
                String json = api(path.substring(1), form(exchange));
                body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(type.equals("text/plain") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** The JSON reply to one API call, or null for an unknown path. */
    String api(String name, Map<String, String> form) {
        switch (name) {
            case "api-categories":
                return reply("categories", CATEGORY_KEYS, categories, "Categories", "No categories");
            case "api-dictionary": {
                int after = number(form.get("no"));
                String category = form.getOrDefault("category", "");
                return reply("dictionary", DICTIONARY_KEYS, select(dictionary, entry -> number(entry.get("no")) > after
                        && (category.isEmpty() || category.equals(entry.get("category")))).stream().limit(PAGE)
                        .collect(Collectors.toList()), "Dictionary", "No more content");
            }
            case "api-search": {
                String key = form.getOrDefault("key", "").toLowerCase();
                return reply("dictionary", DICTIONARY_KEYS, select(dictionary, entry -> !key.isEmpty()
                        && List.of(SEARCHED_KEYS).stream().anyMatch(field -> entry.get(field).toLowerCase().contains(key))),
                        "Search", "No results");
            }
            case "api-category-quiz":
            case "api-all-quiz.php": {
                String category = form.getOrDefault("category", "");
                return reply("quizzes", QUIZ_KEYS, select(quizzes, quiz -> quiz.get("category").equals(category)),
                        "Quizzes", "This category has no quizzes");
            }
            case "api-dictionary-quiz": {
                String entry = form.getOrDefault("dictionary", "");
                return reply("quizzes", QUIZ_KEYS, select(quizzes, quiz -> quiz.get("qdic").equals(entry)),
                        "Quizzes", "This entry has no quizzes");
            }
            default:
                return null;
        }
    }

    static List<Map<String, String>> select(List<Map<String, String>> rows, Predicate<Map<String, String>> test) {
        return rows.stream().filter(test).collect(Collectors.toList());
    }

    /** success 1 with the rows under the array's name, or success 0 with the message when none. */
    static String reply(String array, String[] keys, List<Map<String, String>> rows, String title, String none) {
        StringBuilder json = new StringBuilder("{\"success\":").append(rows.isEmpty() ? 0 : 1)
                .append(",\"title\":").append(quote(title))
                .append(",\"message\":").append(quote(rows.isEmpty() ? none : rows.size() + " found"));
        if (!rows.isEmpty()) {
            json.append(",").append(quote(array)).append(":[");
            for (int i = 0; i < rows.size(); i++) {
                json.append(i == 0 ? "{" : ",{");
                for (int k = 0; k < keys.length; k++) {
                    String value = rows.get(i).getOrDefault(keys[k], "");
                    json.append(k == 0 ? "" : ",").append(quote(keys[k])).append(":").append(quote(value.isEmpty() ? "N/A" : value));
                }
                json.append("}");
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    /** A JSON string in plain ASCII: whatever charset the client reads with, the text survives. */
    static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Rows of a tab-separated data file: lines starting with # are comments, the first other line names the columns. */
    static List<Map<String, String>> read(String file) throws IOException {
        InputStream resource = ContentServer.class.getResourceAsStream(file);
        List<Map<String, String>> rows = new ArrayList<>();
        String[] columns = null;
        try (InputStream in = resource != null ? resource
                : new FileInputStream(new File(System.getProperty("stubs.data", "stubs/server/contentserver"), file))) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                if (columns == null) {
                    columns = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) row.put(columns[i], i < cells.length ? cells[i].trim() : "");
                rows.add(row);
            }
        }
        return rows;
    }

    /** A 64 x 64 PNG: one solid shape in the colour on a clear ground. */
    static byte[] png(int rgb, String shape) throws IOException {
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                double dx = (x + 0.5 - size / 2.0) / 28, dy = (y + 0.5 - size / 2.0) / 28;
                boolean inside;
                switch (shape) {
                    case "square": inside = Math.abs(dx) <= 0.85 && Math.abs(dy) <= 0.85; break;
                    case "diamond": inside = Math.abs(dx) + Math.abs(dy) <= 1; break;
                    case "triangle": inside = dy <= 0.8 && Math.abs(dx) <= (dy + 1) / 1.8; break;
                    default: inside = dx * dx + dy * dy <= 1;
                }
                pixels.write(rgb >> 16 & 255);
                pixels.write(rgb >> 8 & 255);
                pixels.write(rgb & 255);
                pixels.write(inside ? 255 : 0);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            pixels.writeTo(deflater);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 6, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Half a second of a sine tone, 16 kHz mono 16-bit PCM, faded in and out. */
    static byte[] wav(double hertz) {
        int rate = 16000, samples = rate / 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / 800.0);
            wav.putShort((short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000 * fade));
        }
        return wav.array();
    }
}
