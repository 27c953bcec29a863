package com.mivorio.dev378700.app439881;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream server the app's remote items point at (not part of the app; a plain
 * JDK HttpServer on 127.0.0.1). It serves:
 * <ul>
 * <li>/tone.wav: a one-second tone, made here, as a file to download;</li>
 * <li>/stream: the same tone as an endless live stream, sent at its bitrate;</li>
 * <li>/7.html: the status page RemoteInfoTask reads, from the live stream's listeners now.</li>
 * </ul>
 * Start: java -cp target/classes com.mivorio.dev378700.app439881.StreamServer [port] (8000 by default).
 */
public class StreamServer implements HttpHandler
{
    static final int SAMPLE_RATE = 8000;
    static final int FREQUENCY = 440;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Tone " + FREQUENCY + " Hz";

    /** 8-bit mono samples of one second. */
    private final byte[] samples = new byte[SAMPLE_RATE];
    /** Open /stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;

    StreamServer()
    {
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * FREQUENCY * i / SAMPLE_RATE));
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stream server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (/tone.wav, /stream, /7.html)");
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StreamServer());
        // Each live listener holds its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/tone.wav"))
                send(exchange, "audio/wav", wave(samples.length));
            else if (path.equals("/7.html"))
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/stream"))
                stream(exchange);
            else
                exchange.sendResponseHeaders(404, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    /** The legacy status line: current, status, peak, max, unique listeners, bitrate, title. */
    private synchronized String status()
    {
        int bitrate = SAMPLE_RATE * 8 / 1000;
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listeners.size() + "," + bitrate + "," + SONG_TITLE + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            if (currentListeners >= MAX_LISTENERS)
            {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listeners.get(address);
            listeners.put(address, count == null ? 1 : count + 1);
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A header with the largest length, then the tone over and over, a quarter second at a time.
            out.write(wave(0), 0, 44);
            for (int i = 0; ; i = (i + SAMPLE_RATE / 4) % SAMPLE_RATE)
            {
                out.write(samples, i, SAMPLE_RATE / 4);
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException e)
        {
            // The listener went away.
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
                int count = listeners.get(address);
                if (count > 1)
                    listeners.put(address, count - 1);
                else
                    listeners.remove(address);
            }
        }
    }

    /** A WAV file of the samples; with length 0 only its header, with the largest data length. */
    private byte[] wave(int length)
    {
        byte[] wave = new byte[44 + length];
        long dataLength = length > 0 ? length : 0xFFFFFFFFL - 36;
        put(wave, 0, "RIFF");
        putInt(wave, 4, dataLength + 36);
        put(wave, 8, "WAVEfmt ");
        putInt(wave, 16, 16);
        putInt(wave, 20, 1 | (1 << 16)); // PCM, mono
        putInt(wave, 24, SAMPLE_RATE);
        putInt(wave, 28, SAMPLE_RATE); // bytes per second
        putInt(wave, 32, 1 | (8 << 16)); // block align 1, 8 bits a sample
        put(wave, 36, "data");
        putInt(wave, 40, dataLength);
        System.arraycopy(samples, 0, wave, 44, length);
        return wave;
    }

    private static void put(byte[] b, int at, String s)
    {
        byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, b, at, ascii.length);
    }

    private static void putInt(byte[] b, int at, long v)
    {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
