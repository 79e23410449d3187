// Stand-in for the remote sound host and the live stream's SHOUTcast server: a small HTTP server on 127.0.0.1 that
// serves the remote sound file, an endless live stream and the stream's SHOUTcast v1 style /7.html status page,
// computed from its own state (the listeners are the open stream connections). Used by the start and the tests.
package com.mivorio.dev230101.app308857.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalSoundServer {
    public static final int PORT = 18230;

    static final int STREAM_BITRATE = 128;
    static final int STREAM_MAX_LISTENERS = 32;
    static final String STREAM_SONG_TITLE = "Localhost Ensemble - Evening Chimes";

    private static LocalSoundServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean stopped;

    private LocalSoundServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 16);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalSoundServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts the server on 127.0.0.1:PORT, or returns the one already running in this JVM. */
    public static synchronized LocalSoundServer start() throws IOException {
        if (running == null) {
            LocalSoundServer localSoundServer = new LocalSoundServer();
            localSoundServer.server.start();
            running = localSoundServer;
        }
        return running;
    }

    public void stop() {
        synchronized (LocalSoundServer.class) {
            if (running == this) {
                running = null;
            }
        }
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/sounds/gong.wav")) {
            send(exchange, 200, "audio/wav", makeWav(440, 2000, "Gong", "Localhost Ensemble", "Stub Sounds", "2023"));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html",
                    "<html><body><p>Not a sound.</p></body></html>".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(body);
            }
        }
    }

    /** SHOUTcast v1 status line: CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    synchronized String statusPage() {
        Set<InetAddress> unique = new HashSet<>(listeners);
        // The status field is always 1 here, whether or not any stream is being sent; a SHOUTcast
        // v1 server reports 0 when no source is connected.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + STREAM_MAX_LISTENERS + ","
                + unique.size() + "," + STREAM_BITRATE + "," + STREAM_SONG_TITLE + "</body></html>";
    }

    private synchronized void addListener(InetAddress address) {
        listeners.add(address);
        peakListeners = Math.max(peakListeners, listeners.size());
    }

    private synchronized void removeListener(InetAddress address) {
        listeners.remove(address);
    }

    /** Sends silent MPEG-1 Layer III frames at the stream's bitrate until the client goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        addListener(address);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Localhost Live");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(STREAM_BITRATE));
            exchange.sendResponseHeaders(200, 0);
            // 128 kbit/s at 44.1 kHz: 417-byte frames, 38 a second; four every 100 ms.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            OutputStream outputStream = exchange.getResponseBody();
            // A client's Icy-MetaData request header is ignored and no icy-metaint header is sent,
            // so the stream never carries title blocks, unlike a SHOUTcast server, which inserts
            // them when asked.
            while (!stopped) {
                for (int i = 0; i < 4; i++) {
                    outputStream.write(frame);
                }
                outputStream.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up or the server stops.
        } finally {
            removeListener(address);
        }
    }

    /** A mono 8-bit 8 kHz PCM WAV holding a decaying tone, with a RIFF LIST/INFO chunk for its tags. */
    static byte[] makeWav(int frequency, int millis, String title, String artist, String album, String year) {
        int sampleRate = 8000;
        int samples = sampleRate * millis / 1000;
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            double decay = Math.exp(-3.0 * i / samples);
            data[i] = (byte) (128 + 100 * decay * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeAscii(info, "INFO");
        writeInfoEntry(info, "INAM", title);
        writeInfoEntry(info, "IART", artist);
        writeInfoEntry(info, "IPRD", album);
        writeInfoEntry(info, "ICRD", year);
        byte[] infoBytes = info.toByteArray();

        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 4 + (8 + 16) + (8 + data.length + (data.length & 1)) + (8 + infoBytes.length));
        writeAscii(wav, "WAVE");
        writeAscii(wav, "fmt ");
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, sampleRate);
        writeInt(wav, sampleRate);
        writeShort(wav, 1);
        writeShort(wav, 8);
        writeAscii(wav, "data");
        writeInt(wav, data.length);
        wav.write(data, 0, data.length);
        if ((data.length & 1) != 0) {
            wav.write(0);
        }
        writeAscii(wav, "LIST");
        writeInt(wav, infoBytes.length);
        wav.write(infoBytes, 0, infoBytes.length);
        return wav.toByteArray();
    }

    private static void writeInfoEntry(ByteArrayOutputStream out, String id, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        writeAscii(out, id);
        writeInt(out, text.length + 1);
        out.write(text, 0, text.length);
        out.write(0);
        if (((text.length + 1) & 1) != 0) {
            out.write(0);
        }
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
