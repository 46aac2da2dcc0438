package com.brirenex.laguikon.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the Shoutcast-style server of a live stream (not a real server): a small HTTP
 * server on 127.0.0.1 that streams one sound file in a loop on /stream and serves the Shoutcast v1
 * /7.html status page from its own state: listeners are its open stream connections, the peak is
 * kept, max listeners and bitrate are as configured, the song title is the file's name. With no
 * file (or a missing one) it has no source: the page says status 0 and /stream answers 404.
 */
public class StreamServer {
    private static final int MAX_LOOPS = 600;
    private final byte[] sound;
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    private final ServerSocket server;
    private final List<Socket> listeners = new ArrayList<Socket>();
    private int peak;

    /** Binds 127.0.0.1:port (0 = any free port); bitrate in kbit/s, also the streaming pace. */
    public StreamServer(int port, File file, int maxListeners, int bitrate) throws IOException {
        this.sound = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        // The song title is the file name without its extension, while a Shoutcast server reports
        // the title sent by its source.
        this.title = sound == null ? "" : file.getName().replaceFirst("\\.[^.]*$", "");
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The url a player opens. */
    public String getStreamUrl() {
        return "http://127.0.0.1:" + getPort() + "/stream";
    }

    public StreamServer start() {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        synchronized (listeners) {
            for (Socket s : listeners) s.close();
        }
    }

    private void serve(final Socket socket) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(socket);
                } catch (IOException | InterruptedException e) {
                    // the client left
                } finally {
                    synchronized (listeners) {
                        listeners.remove(socket);
                    }
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket socket) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String[] line = String.valueOf(in.readLine()).split(" ");
        for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
            // headers are not used
        }
        String path = line.length > 1 ? line[1] : "";
        OutputStream out = socket.getOutputStream();
        if (path.equals("/7.html")) {
            byte[] page = ("<html><body>" + status() + "</body></html>").getBytes("UTF-8");
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length
                    + "\r\n\r\n").getBytes("UTF-8"));
            out.write(page);
        } else if (path.equals("/stream") && sound != null) {
            synchronized (listeners) {
                if (listeners.size() >= maxListeners) {
                    out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes("UTF-8"));
                    return;
                }
                listeners.add(socket);
                peak = Math.max(peak, listeners.size());
            }
            // The reply starts with an HTTP/1.0 status line, while a Shoutcast v1 server answers a
            // stream request with an "ICY 200 OK" line.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nicy-br: "
                    + bitrate + "\r\n\r\n").getBytes("UTF-8"));
            out.flush();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            // Ends the stream and closes the connection after 600 passes over the file, while a
            // live server keeps streaming until its source or the client stops.
            for (int loop = 0; loop < MAX_LOOPS; loop++) {
                for (int off = 0; off < sound.length; off += chunk) {
                    out.write(sound, off, Math.min(chunk, sound.length - off));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("UTF-8"));
        }
        out.flush();
    }

    /** current,status,peak,max,unique,bitrate,title as Shoutcast v1 writes them. */
    private String status() {
        synchronized (listeners) {
            Set<InetAddress> unique = new HashSet<InetAddress>();
            for (Socket s : listeners) unique.add(s.getInetAddress());
            return listeners.size() + "," + (sound != null ? 1 : 0) + "," + peak + "," + maxListeners + ","
                    + unique.size() + "," + bitrate + "," + title;
        }
    }
}
