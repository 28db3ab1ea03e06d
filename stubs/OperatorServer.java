/*
 * Stand-in for the operator's server behind the offers screen's "recommend to a friend" page,
 * which cannot be had. It listens on 127.0.0.1 at the port of the JAD's URL-RECOMMEND and serves
 * its path. A well-formed request carries SMST (the friend's number) and SMSF (the player's own),
 * each one or more of the letters A..J that stand for digits, and GAME, the link index of the game
 * recommended: it is answered 200 and recorded as a line in the record file. Anything else, a
 * request without its game among them, is answered 400.
 *
 * Run: java stubs/OperatorServer.java src/main/jad/game.jad [record file, default
 * target/recommendations.txt]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class OperatorServer {

    public static void main(String[] args) throws IOException {
        URI recommend = null;
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.startsWith("URL-RECOMMEND:")) {
                recommend = URI.create(line.substring(line.indexOf("http")).trim());
            }
        }
        Path record = Paths.get(args.length > 1 ? args[1] : "target/recommendations.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", recommend.getPort()), 0);
        server.createContext(recommend.getPath(), exchange -> answer(exchange, record));
        server.start();
        System.out.println("listening on 127.0.0.1:" + recommend.getPort() + recommend.getPath());
    }

    static void answer(HttpExchange exchange, Path record) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String friend = params.get("SMST");
        String own = params.get("SMSF");
        String game = params.get("GAME");
        boolean wellFormed = "GET".equals(exchange.getRequestMethod()) && friend != null && own != null
                && game != null && friend.matches("[A-J]+") && own.matches("[A-J]+") && game.matches("[0-9]+");
        byte[] body = (wellFormed ? "OK" : "BAD REQUEST").getBytes(StandardCharsets.US_ASCII);
        if (wellFormed) {
            String line = "SMST=" + friend + " SMSF=" + own + " GAME=" + game + System.lineSeparator();
            Files.write(record, line.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            System.out.print("recorded " + line);
        }
        exchange.sendResponseHeaders(wellFormed ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
