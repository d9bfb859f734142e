/*
 * Stand-in for the stations' streaming server (a SHOUTcast-style server that cannot be had here).
 * It plays one audio file, by default the app's placeholder MP3, on any mount, on 127.0.0.1:
 *   GET /<mount>/             the live stream: the file's audio frames, looped at its bitrate
 *   GET /<mount>/listen.pls   a .pls playlist naming that stream
 *   GET /<mount>/listen.m3u   an .m3u playlist naming that stream
 *   GET /<mount>/7.html       the mount's status: current listeners, stream status, peak
 *                             listeners, max listeners, unique listeners, bitrate, song title
 *   GET /<path>.mp3           the file itself, once
 * The bitrate comes from the first MPEG frame header, the song title from the file's ID3 title.
 * Start it from the project root (the station arrays name port 18034):
 *   java stubs/java/stationserver/StationServer.java [port] [audio file] [max listeners]
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    public static final int DEFAULT_PORT = 18034;
    public static final String DEFAULT_AUDIO = "src/main/assets/Radio40341/placeholder.mp3";

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] file;
    private final byte[] frames;
    private final int bitrate;
    private final String title;
    private final int maxListeners;
    private final Map<String, Mount> mounts = new HashMap<>();

    /** The listeners of one mount. */
    private static final class Mount {
        final Map<String, Integer> listenersByAddress = new HashMap<>();
        int current;
        int peak;

        synchronized boolean join(String address, int max) {
            if (current >= max) {
                return false;
            }
            current++;
            peak = Math.max(peak, current);
            listenersByAddress.merge(address, 1, Integer::sum);
            return true;
        }

        synchronized void leave(String address) {
            current--;
            listenersByAddress.computeIfPresent(address, (a, n) -> (n > 1) ? n - 1 : null);
        }
    }

    private StationServer(int port, byte[] file, int maxListeners) throws IOException {
        this.file = file;
        this.maxListeners = maxListeners;
        int start = 0;
        int end = file.length;
        if ((end >= 10) && (file[0] == 'I') && (file[1] == 'D') && (file[2] == '3')) {
            start = 10 + syncsafe(file, 6);
        }
        if ((end - start >= 128) && (file[end - 128] == 'T') && (file[end - 127] == 'A') && (file[end - 126] == 'G')) {
            end -= 128;
        }
        frames = Arrays.copyOfRange(file, start, end);
        bitrate = bitrateKbps(frames);
        title = id3Title(file, start);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StationServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port, waiting up to 30 s for the port to come free. */
    public static StationServer start(int port, Path audio, int maxListeners) throws IOException, InterruptedException {
        byte[] file = Files.readAllBytes(audio);
        for (int attempt = 0; ; attempt++) {
            try {
                return new StationServer(port, file, maxListeners);
            }
            catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public static StationServer start() throws IOException, InterruptedException {
        return start(DEFAULT_PORT, Paths.get(DEFAULT_AUDIO), 32);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String mountPath = path.substring(0, path.lastIndexOf('/') + 1);
        String base = "http://127.0.0.1:" + getPort() + mountPath;
        try {
            if (path.endsWith("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + status(mount(mountPath)) + "</body></html>");
            }
            else if (path.endsWith(".pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "\nTitle1=" + title
                        + "\nLength1=-1\nVersion=2\n");
            }
            else if (path.endsWith(".m3u")) {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title + "\n" + base + "\n");
            }
            else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            }
            else if (path.endsWith("/")) {
                stream(exchange, mount(mountPath));
            }
            else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        }
        finally {
            exchange.close();
        }
    }

    private synchronized Mount mount(String mountPath) {
        return mounts.computeIfAbsent(mountPath, p -> new Mount());
    }

    /** The seven values of a SHOUTcast 7.html page. */
    private String status(Mount mount) {
        synchronized (mount) {
            // The stream status field is always 1 here, even with no listeners. A real SHOUTcast
            // server reports 1 only while a source is connected and 0 otherwise.
            return mount.current + ",1," + mount.peak + "," + maxListeners + "," + mount.listenersByAddress.size() + ","
                    + bitrate + "," + title;
        }
    }

    /** Sends the audio frames again and again at the bitrate, until the listener goes. */
    private void stream(HttpExchange exchange, Mount mount) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!mount.join(address, maxListeners)) {
            send(exchange, 503, "text/plain", "Server full\n");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", title);
            // The answer is a plain HTTP 200 with no icy-metaint header, and any Icy-MetaData
            // request header is ignored. So no title blocks are mixed into the audio, unlike a
            // real SHOUTcast server, which inserts metadata blocks into the stream when the client
            // asks for them.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            for (int offset = 0; ; offset = (offset + chunk >= frames.length) ? 0 : offset + chunk) {
                out.write(frames, offset, Math.min(chunk, frames.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException e) {
            // the listener went, or the server stops
        }
        finally {
            mount.leave(address);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static int syncsafe(byte[] b, int at) {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    /** The bitrate in kbit/s of the first MPEG layer III frame, 0 if there is none. */
    private static int bitrateKbps(byte[] frames) {
        for (int i = 0; i + 2 < frames.length; i++) {
            if (((frames[i] & 0xff) == 0xff) && ((frames[i + 1] & 0xe6) == 0xe2)) {
                int index = (frames[i + 2] >> 4) & 0x0f;
                boolean mpeg1 = (frames[i + 1] & 0x18) == 0x18;
                return (index < 15) ? (mpeg1 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index] : 0;
            }
        }
        return 0;
    }

    /** The TIT2 frame of an ID3v2.3/2.4 tag that ends at tagEnd, or "Unknown". */
    private static String id3Title(byte[] file, int tagEnd) {
        boolean v24 = (tagEnd > 0) && (file[3] == 4);
        for (int at = 10; at + 10 < tagEnd && file[at] != 0; ) {
            int size = v24 ? syncsafe(file, at + 4)
                    : ((file[at + 4] & 0xff) << 24) | ((file[at + 5] & 0xff) << 16) | ((file[at + 6] & 0xff) << 8) | (file[at + 7] & 0xff);
            if (new String(file, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && (size > 1)) {
                String charset = new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[file[at + 10] & 3];
                return new String(file, at + 11, size - 1, java.nio.charset.Charset.forName(charset)).replace("\0", "").trim();
            }
            at += 10 + size;
        }
        return "Unknown";
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path audio = Paths.get((args.length > 1) ? args[1] : DEFAULT_AUDIO);
        int max = (args.length > 2) ? Integer.parseInt(args[2]) : 32;
        StationServer server = start(port, audio, max);
        System.out.println("StationServer on http://127.0.0.1:" + server.getPort() + "/ playing " + audio);
        Thread.currentThread().join();
    }
}
