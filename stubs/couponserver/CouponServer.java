package couponserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Replacement for the coupon server behind "base_url", which can't be had here. It needs only the
 * JDK and works out every reply from the request and its data file (coupons.properties beside it):
 * the posted uid must hold the posted user_token, else errno 1 with a msg. do=tmall_search_coupons
 * (goods_id) answers the item's coupon amount, its coupon link and the earnings on the price after
 * the coupon at the item's rate; do=create_share (itemid) answers title, prices, a share code made
 * from the item, the coupon link for the QR code and the picture URLs. A GET of /picture/RRGGBB.png
 * answers a small plain image of that colour, which it makes.
 * Run from the project folder: java stubs/couponserver/CouponServer.java [port] [data file].
 */
public class CouponServer {
    private final Properties data = new Properties();
    private String base;

    public CouponServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), UTF_8)) {
            data.load(reader);
        }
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
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            body = answer(query.get("do"), form).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path.matches("/picture/[0-9a-fA-F]{6}\\.png")) {
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(Integer.parseInt(path.substring(9, 15), 16)));
            graphics.fillRect(0, 0, 200, 200);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String action, Map<String, String> form) {
        String token = data.getProperty("user." + form.get("uid"));
        boolean coupons = "tmall_search_coupons".equals(action);
        String id = form.get(coupons ? "goods_id" : "itemid");
        String item = "item." + id + ".";
        if (token == null || !token.equals(form.get("user_token"))) {
            return "{\"errno\":1,\"msg\":\"unknown user or wrong token\"}";
        }
        if (data.getProperty(item + "price") == null || !(coupons || "create_share".equals(action))) {
            return "{\"errno\":1,\"msg\":\"no such item\"}";
        }
        BigDecimal price = new BigDecimal(data.getProperty(item + "price"));
        BigDecimal coupon = new BigDecimal(data.getProperty(item + "coupon", "0"));
        BigDecimal endPrice = price.subtract(coupon).setScale(2, RoundingMode.HALF_UP);
        String couponUrl = data.getProperty(item + "couponurl", "");
        Map<String, String> reply = new LinkedHashMap<>();
        if (coupons) {
            reply.put("couponmoney", coupon.signum() == 0 ? "" : coupon.stripTrailingZeros().toPlainString());
            reply.put("forecast_earnings", endPrice.multiply(new BigDecimal(data.getProperty(item + "rate", "0")))
                    .movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString());
            reply.put("couponurl", couponUrl);
            return "{\"errno\":0,\"data\":{" + json(reply) + "}}";
        }
        String title = data.getProperty(item + "title", "");
        reply.put("itemtitle", title);
        reply.put("itemprice", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
        reply.put("itemendprice", endPrice.toPlainString());
        reply.put("tkl", "￥" + Integer.toUnsignedString((id + title).hashCode(), 36).toUpperCase() + "￥");
        reply.put("qrcode", couponUrl);
        StringBuilder pictures = new StringBuilder();
        for (String colour : data.getProperty(item + "pictures", "").split(",")) {
            if (!colour.trim().isEmpty()) {
                pictures.append(pictures.length() == 0 ? "" : ",").append('"').append(base).append("/picture/")
                        .append(colour.trim()).append(".png\"");
            }
        }
        return "{\"errno\":0,\"data\":{" + json(reply) + ",\"itempic\":[" + pictures + "]}}";
    }

    /** The pairs as JSON members, each value a string. */
    private static String json(Map<String, String> pairs) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            out.append(out.length() == 0 ? "\"" : ",\"").append(pair.getKey()).append("\":\"");
            for (char c : pair.getValue().toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            out.append('"');
        }
        return out.toString();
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
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/couponserver/coupons.properties");
        System.out.println("base_url " + new CouponServer(dataFile).start(port));
    }
}
