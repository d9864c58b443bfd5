// Stand-in for the servers the app fetches from, which can't be had here: recitation audio
// (mp3quran server9/server11), verse timings (mp3quran /api/v3/ayat_timing), adhan recordings
// (media.assabile.com) and tafsir JSON (raw.githubusercontent.com). It serves the sample files
// under stubs/data/ on 127.0.0.1, laid out as the request paths (timings as
// api/v3/ayat_timing/<read>/<surah>.json), and answers 404 to anything else.
// By hand, from the repository root: java stubs/StubServer.java [port]  (0 = a free port).
// The app then fetches from it when the system property achamel.remote is http://127.0.0.1:PORT.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

    static final Path DATA = Path.of("stubs", "data").toAbsolutePath().normalize();

    private StubServer() {}

    /** Starts serving on 127.0.0.1:port (0 = a free one, see getAddress().getPort()); stop(0) ends it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            if (query != null) { // ayat_timing?surah=S&read=R → ayat_timing/R/S.json
                Map<String, String> q = new HashMap<>();
                String[] kv = query.split("[&=]");
                for (int i = 0; i + 1 < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
                path += "/" + q.get("read") + "/" + q.get("surah") + ".json";
            }
            Path f = DATA.resolve(path.substring(1)).normalize();
            byte[] body = f.startsWith(DATA) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.getResponseHeaders().set("Content-Type",
                    path.endsWith(".mp3") ? "audio/mpeg" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + " serving " + DATA);
    }
}
