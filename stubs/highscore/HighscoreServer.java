// Highscore server stand-in: a small loopback replacement for the game's online highscore server.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the submitted scores in memory, per game code and score group. A request is what
 * GameUtils.submitScore writes: int mode, UTF portal code, UTF game code, then UTF key/value pairs
 * XOR-ed with the game's score key from the end of that header on. The answer is what sendScore
 * reads: a long, an int status (1), the position (-1 for none), the score group, the count of
 * entries and a UTF name and score for each of the group's best ten. Mode 1 stores the score and
 * answers with its position; mode 2 answers with the position of the best score sent under the
 * request's ep-ms-uid.
 *
 * Start: java stubs/highscore/HighscoreServer.java PORT
 */
public final class HighscoreServer {

    private static final byte[] SCORE_KEY = "YOUR_SCORE_KEY".getBytes();

    private static final class Entry {
        final String name;
        final long score;
        final String uid;

        Entry(String name, long score, String uid) {
            this.name = name;
            this.score = score;
            this.uid = uid;
        }
    }

    private final Map<String, List<Entry>> groups = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HighscoreServer scores = new HighscoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", scores::handle);
        server.start();
        System.out.println("highscore server on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] response;
        int status = 200;
        try {
            response = answer(exchange.getRequestBody().readAllBytes());
        } catch (IOException | RuntimeException e) {
            response = new byte[0];
            status = 400;
        }
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int mode = in.readInt();
        in.readUTF();
        String gameCode = in.readUTF();
        int header = request.length - in.available();
        byte[] body = request.clone();
        for (int n = header; n < body.length; n++) {
            body[n] ^= SCORE_KEY[n % SCORE_KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body, header, body.length - header));
        Map<String, String> fields = new HashMap<>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        String group = fields.get("scoreGroup");
        String uid = fields.getOrDefault("ep-ms-uid", "");
        List<Entry> table = groups.computeIfAbsent(gameCode + "/" + group, key -> new ArrayList<>());
        Entry mine = null;
        if (mode == 1) {
            mine = new Entry(fields.get("playerName"), Long.parseLong(fields.get("score")), uid);
            int at = 0;
            while (at < table.size() && table.get(at).score >= mine.score) {
                at++;
            }
            table.add(at, mine);
        } else if (mode != 2) {
            throw new IOException("mode " + mode);
        }
        int position = -1;
        for (int n = 0; n < table.size() && position == -1; n++) {
            if (mine != null ? table.get(n) == mine : table.get(n).uid.equals(uid)) {
                position = n + 1;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(position);
        out.writeUTF(fields.getOrDefault("ap-returnScoreGroup", group));
        int count = Math.min(10, table.size());
        out.writeInt(count);
        for (int n = 0; n < count; n++) {
            out.writeUTF(table.get(n).name);
            out.writeUTF(Long.toString(table.get(n).score));
        }
        return bytes.toByteArray();
    }
}
