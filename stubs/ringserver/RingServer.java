/*
 * Stand-in for the ringtone web service, which can't be had: a small working server on 127.0.0.1
 * (JDK's com.sun.net.httpserver) that answers the app's requests from a category table and the
 * ringtones uploaded to it, kept in memory.
 */
package ringserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingServer {
    private static final String[] CATEGORIES = {"Pop", "Funny", "Love", "SMS"};
    private final List<Ring> rings = new ArrayList<>();
    private String base;

    private static class Ring {
        int id, view, download;
        String title, singer, cate;
        byte[] data;
    }

    /** Starts a server on the port (0: any free one) and returns its base URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RingServer rs = new RingServer();
        server.createContext("/wp-appservice/", rs::handle);
        server.start();
        rs.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/wp-appservice/";
        return rs.base;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
        }
        String path = ex.getRequestURI().getPath();
        byte[] out;
        try {
            if (path.endsWith("/upload.php")) {
                out = upload(ex, q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/file.php")) {
                Ring ring = ring(q.get("id"));
                ring.download++;
                out = ring.data;
            } else {
                out = index(q).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            out = null;
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private Ring ring(String id) {
        return rings.get(Integer.parseInt(id) - 1);
    }

    private JSONObject index(Map<String, String> q) throws JSONException {
        JSONObject json = new JSONObject().put("valid", true);
        String act = q.getOrDefault("act", "");
        JSONArray list = new JSONArray();
        if (act.equals("cate")) {
            for (int i = 0; i < CATEGORIES.length; i++) {
                list.put(new JSONObject().put("id", i + 1).put("title", CATEGORIES[i]));
            }
            return json.put("list", list);
        } else if (act.equals("list")) {
            String query = q.getOrDefault("query", "").toLowerCase();
            for (Ring r : rings) {
                if (r.title.toLowerCase().contains(query)) {
                    list.put(new JSONObject().put("id", r.id).put("title", r.title).put("view", r.view).put("download", r.download));
                }
            }
            return json.put("list", list);
        } else if (act.equals("single")) {
            Ring r;
            try {
                r = ring(q.get("id"));
            } catch (RuntimeException e) {
                return new JSONObject().put("valid", false);
            }
            r.view++;
            return json.put("id", r.id).put("title", r.title).put("singer", r.singer).put("link", base + "file.php?id=" + r.id);
        }
        return new JSONObject().put("valid", false);
    }

    /** Stores the file part of the multipart body (none for an empty file) with the query's metadata. */
    private JSONObject upload(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Ring r = new Ring();
        r.title = q.get("title");
        r.singer = q.get("singer");
        r.cate = q.get("cate");
        byte[] body = ex.getRequestBody().readAllBytes();
        r.data = body;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"fileToUpload\"")) + 4;
            int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
            r.data = Arrays.copyOfRange(body, start, end);
        }
        rings.add(r);
        r.id = rings.size();
        return new JSONObject().put("valid", true).put("id", r.id);
    }
}
