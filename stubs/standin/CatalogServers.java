/*
 * Stand-in for the online catalog's servers, which can't be reached here: the resolver
 * (music-resolver.example) and the stream hosts that Catalog.safe allows. Records are files in a
 * folder, one subfolder a source (archive, wikimedia, jamendo). Catalog's addresses stay as they
 * are: the JVM's https.proxyHost and https.proxyPort name this stand-in's CONNECT relay on
 * loopback, which hands every connection to its HTTPS server; that server's certificate,
 * stubs/catalog-servers.p12 (made with keytool, for those host names), is the test JVM's trust store.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CatalogServers implements AutoCloseable {
    static final Map<String, String> HOSTS = Map.of("archive", "archive.org", "wikimedia", "upload.wikimedia.org", "jamendo", "jamendo.com");
    private final Path records;
    private final HttpsServer server;
    private final ServerSocket relay;

    public CatalogServers(Path records) throws Exception {
        this.records = records;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/catalog-servers.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::relay);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(relay.getLocalPort()));
    }

    private void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        if (host.equals("music-resolver.example") && path.equals("/api/music/resolve")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : x.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String source = query.get("source"), id = query.get("id");
            if (!HOSTS.containsKey(source) || !held(source, id)) {
                answer(x, 404, new byte[0]);
                return;
            }
            JSONObject track = new JSONObject(query);
            try {
                track.put("stream", "https://" + HOSTS.get(source) + "/" + id);
            } catch (Exception e) {
                throw new IOException(e);
            }
            answer(x, 200, track.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = path.substring(1);
        for (Map.Entry<String, String> source : HOSTS.entrySet()) {
            if (!(host.equals(source.getValue()) || host.endsWith("." + source.getValue())) || !held(source.getKey(), id)) continue;
            if (host.equals("archive.org")) {
                // Archive records live on a storage host; the Location is relative to the request.
                x.getResponseHeaders().set("Location", "//storage.archive.org/" + id);
                answer(x, 302, new byte[0]);
                return;
            }
            byte[] data = Files.readAllBytes(records.resolve(source.getKey()).resolve(id));
            x.getResponseHeaders().set("Content-Range", "bytes 0-0/" + data.length);
            // The Range header is never read: every hit on a held record gets 206 with only its
            // first byte and a Content-Range of bytes 0-0 over the full length. An HTTP server
            // that honours ranges sends the bytes the request asked for.
            answer(x, 206, new byte[]{data[0]});
            return;
        }
        answer(x, 404, new byte[0]);
    }

    private boolean held(String source, String id) {
        return Files.isRegularFile(records.resolve(source).resolve(id));
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    // Reads a CONNECT request up to its blank line, answers 200 and pipes the tunnel to the HTTPS server.
    private void relay() {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                InputStream in = client.getInputStream();
                for (int ends = 0, b; ends < 4 && (b = in.read()) != -1; ) ends = b == '\r' || b == '\n' ? ends + 1 : 0;
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, upstream);
                pipe(upstream, client);
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        daemon(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void close() throws IOException {
        relay.close();
        server.stop(0);
    }
}
