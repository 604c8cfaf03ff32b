package couponserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the coupon server behind "base_url", which can't be had here. It answers the two
 * Config paths (do=tmall_search_coupons, do=create_share) from a catalogue file: the posted uid must
 * hold the posted user_token and the item must be listed, else the reply is errno 1. A GET serves the
 * file of that path from the catalogue's folder: the item pictures, which replies name by URL.
 * Run: java couponserver.CouponServer [port] [catalogue], by default 8090 and items.json here.
 */
public class CouponServer {
    private final JSONObject catalogue;
    private final File folder;
    private String base;

    public CouponServer(File catalogueFile) throws IOException {
        catalogue = JSONObject.parseObject(new String(Files.readAllBytes(catalogueFile.toPath()), UTF_8));
        folder = catalogueFile.getAbsoluteFile().getParentFile();
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the base_url that reaches it. */
    public String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            body = answer(query.get("do"), form).toJSONString().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String action, Map<String, String> form) {
        JSONObject reply = new JSONObject();
        String token = catalogue.getJSONObject("users").getString(form.get("uid"));
        boolean coupons = "tmall_search_coupons".equals(action);
        JSONObject item = catalogue.getJSONObject("items").getJSONObject(form.get(coupons ? "goods_id" : "itemid"));
        if (token == null || !token.equals(form.get("user_token"))) {
            reply.put("errno", 1);
            reply.put("errmsg", "unknown user or token");
        } else if (item == null || !(coupons || "create_share".equals(action))) {
            reply.put("errno", 1);
            reply.put("errmsg", "no such item");
        } else {
            JSONObject data = (JSONObject) item.getJSONObject(coupons ? "coupon" : "share").clone();
            if (!coupons) {
                JSONArray pictures = new JSONArray();
                for (Object name : data.getJSONArray("itempic")) {
                    pictures.add(base + "/" + name);
                }
                data.put("itempic", pictures);
            }
            reply.put("errno", 0);
            reply.put("data", data);
        }
        return reply;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            pairs.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return pairs;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/couponserver/items.json");
        System.out.println("base_url " + new CouponServer(catalogue).start(port));
    }
}
