// Stand-in for the maker's share service, which cannot be had here. It answers the app's
// handlePlainText with the coordinates found in the shared maps URL (q=, ll= or @lat,lng), and
// with 404 when it finds none. Start it with: java stubs/share/shareservice/ShareService.java [port, default 80]

package shareservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareService {
    private static final Pattern LAT_LNG = Pattern.compile("(?:[?&](?:q|ll)=|@)(-?\\d+(?:\\.\\d+)?),\\s*(-?\\d+(?:\\.\\d+)?)");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gmapslatlongservice/index.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String text = query == null ? "" : URLDecoder.decode(query.replaceFirst("^text=", ""), "UTF-8");
            Matcher m = LAT_LNG.matcher(text);
            boolean found = m.find();
            byte[] body = (found ? "latlng:{lat:" + m.group(1) + ",lng:" + m.group(2) + "}" : "No coordinates found.")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }
}
