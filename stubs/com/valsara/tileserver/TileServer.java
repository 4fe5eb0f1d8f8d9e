// Stand-in for the map tile servers named in TileSources (openstreetmap.org and the others), which
// these machines cannot reach. It answers GET .../{z}/{x}/{y}.png and .jpg on 127.0.0.1 with a
// 256 px tile it draws for that z / x / y: a plain grid and the tile's coordinates, sent with an
// Expires header. The system property geotrack.tileHost (read by TileSource) points the tile
// sources at it: System.setProperty(TileServer.HOST_PROPERTY, server.baseUrl()).
package com.valsara.tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer implements AutoCloseable {
    public static final String HOST_PROPERTY = "geotrack.tileHost";
    public static final int TILE_SIZE = 256;

    private static final Pattern TILE_PATH = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.(png|jpg)");
    // 3x5 pixel glyphs of 0-9 and '/', one row of three bits per line
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {1, 1, 2, 4, 4}};

    private final HttpServer server;
    private final AtomicInteger served = new AtomicInteger();
    private volatile long expiresIn = 60L * 60 * 1000;

    /** Starts serving on 127.0.0.1 at a free port. */
    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base to give the tile sources, e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Tiles answered so far. */
    public int served() {
        return served.get();
    }

    /** Time from now given in the Expires header of the next tiles. */
    public void setExpiresIn(long millis) {
        expiresIn = millis;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher m = TILE_PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = draw(m.group(1) + "/" + m.group(2) + "/" + m.group(3), m.group(4));
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().add("Content-Type", "jpg".equals(m.group(4)) ? "image/jpeg" : "image/png");
        exchange.getResponseHeaders().add("Expires", http.format(new Date(System.currentTimeMillis() + expiresIn)));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.incrementAndGet();
    }

    /** A light tile with a grid every 32 px, a dark border and the text z/x/y. */
    static byte[] draw(String text, String format) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
        g.setColor(new Color(0xC8C8C8));
        for (int i = 32; i < TILE_SIZE; i += 32) {
            g.drawLine(i, 0, i, TILE_SIZE);
            g.drawLine(0, i, TILE_SIZE, i);
        }
        g.setColor(new Color(0x404040));
        g.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1);
        int x = 8;
        for (char c : text.toCharArray()) {
            int[] glyph = GLYPHS[c == '/' ? 10 : c - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph[row] & (4 >> col)) != 0) g.fillRect(x + col * 4, 8 + row * 4, 4, 4);
                }
            }
            x += 16;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg".equals(format) ? "jpeg" : "png", out);
        return out.toByteArray();
    }
}
