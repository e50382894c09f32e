// Stand-in for the weather feed and for the server that the reachability check asks, which cannot
// be reached here: an HTTP proxy on 127.0.0.1 that answers each request with the file
// <folder>/<host>/<path> (a file named index for an empty path or one ending in /), or with 404.
package feed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WeatherFeed implements Runnable {

    private final File folder;
    private final ServerSocket server;

    /** Serves the folder on a free port from a daemon thread. */
    public WeatherFeed(File folder) throws IOException {
        this.folder = folder;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "weather-feed");
        thread.setDaemon(true);
        thread.start();
    }

    /** Points the JVM's HTTP proxy settings at this server, so no URL in the app changes. */
    public void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @Override
    public void run() {
        // Serves one connection at a time, so an open client socket makes later requests wait.
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                answer(client);
            } catch (IOException e) {
                System.out.println("feed: " + e);
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        // Through a proxy the request line carries the whole URL: GET http://host/path HTTP/1.1
        String request = in.readLine();
        // Headers are skipped; only the request line picks the file.
        for (String header = request; header != null && !header.isEmpty(); ) {
            header = in.readLine();
        }
        if (request == null) {
            return;
        }
        URI uri = URI.create(request.split(" ")[1]);
        String path = uri.getPath().isEmpty() || uri.getPath().endsWith("/") ? uri.getPath() + "/index" : uri.getPath();
        File file = new File(new File(folder, uri.getHost()), path);
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String status = found ? "200 OK" : "404 Not Found";
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        System.out.println("feed: " + status + " " + uri);
    }

}
