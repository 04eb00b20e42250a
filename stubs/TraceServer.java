// Stand-in for the trace server (an outside server that cannot be had here). Run with
// `java stubs/TraceServer.java 8082`; it listens on 127.0.0.1 only. It takes
// POST /api/traces/batch with {"userId": ..., "traces": [...]}, checks the batch (a userId; a
// non-empty traces list; each trace with numeric latitude and longitude, a loc_time and a
// coord_type_input), keeps the points of each user, prints each batch it takes with the user's
// running total, and answers {"status":0,...} for a batch it took, a non-zero status with the
// reason otherwise.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TraceServer {
    private static final Map<String, List<Map<String, Object>>> POINTS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/traces/batch", TraceServer::handle);
        server.start();
        System.out.println("TraceServer listening on http://127.0.0.1:" + port + "/api/traces/batch");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, 1, "POST only");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object parsed;
        try {
            parsed = new Json(body).parseDocument();
        } catch (IllegalArgumentException e) {
            answer(exchange, 200, 2, "malformed JSON: " + e.getMessage());
            return;
        }
        String reason = check(parsed);
        if (reason != null) {
            System.out.println("rejected batch: " + reason);
            answer(exchange, 200, 1, reason);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> batch = (Map<String, Object>) parsed;
        String userId = (String) batch.get("userId");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> traces = (List<Map<String, Object>>) batch.get("traces");
        int total;
        synchronized (POINTS) {
            List<Map<String, Object>> kept = POINTS.computeIfAbsent(userId, k -> new ArrayList<>());
            kept.addAll(traces);
            total = kept.size();
        }
        System.out.println("batch from " + userId + ": " + traces.size() + " points, " + total + " in all");
        for (Map<String, Object> trace : traces) {
            System.out.println("  " + trace.get("loc_time") + " " + trace.get("latitude") + "," + trace.get("longitude")
                    + " " + trace.get("coord_type_input"));
        }
        answer(exchange, 200, 0, "took " + traces.size() + " points");
    }

    /** The reason a batch is refused, or null when it is valid. */
    private static String check(Object parsed) {
        if (!(parsed instanceof Map)) {
            return "body is not an object";
        }
        Map<?, ?> batch = (Map<?, ?>) parsed;
        Object userId = batch.get("userId");
        if (!(userId instanceof String) || ((String) userId).isEmpty()) {
            return "userId missing";
        }
        Object traces = batch.get("traces");
        if (!(traces instanceof List) || ((List<?>) traces).isEmpty()) {
            return "traces missing or empty";
        }
        int index = 0;
        for (Object item : (List<?>) traces) {
            if (!(item instanceof Map)) {
                return "trace " + index + " is not an object";
            }
            Map<?, ?> trace = (Map<?, ?>) item;
            if (!(trace.get("latitude") instanceof Double) || !(trace.get("longitude") instanceof Double)) {
                return "trace " + index + " lacks numeric latitude/longitude";
            }
            if (trace.get("loc_time") == null || trace.get("coord_type_input") == null) {
                return "trace " + index + " lacks loc_time or coord_type_input";
            }
            index++;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, int status, String message) throws IOException {
        String json = "{\"status\":" + status + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers (as Double), true, false, null. */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parseDocument() {
            Object value = parseValue();
            skipSpace();
            if (pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + pos);
            }
            return value;
        }

        private Object parseValue() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                return parseObject();
            }
            if (c == '[') {
                return parseArray();
            }
            if (c == '"') {
                return parseString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw new IllegalArgumentException("expected a key at " + pos);
                }
                String key = parseString();
                skipSpace();
                expect(':');
                map.put(key, parseValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> parseArray() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(parseValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String parseString() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            }
            pos++;
        }
    }
}
