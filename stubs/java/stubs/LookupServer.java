// Stand-in for the two outside services CellTracker calls: the "mmap" cell tower lookup server and
// the public-IP service, plus the HEAD targets of the connectivity check. It runs on this machine
// (the JDK's own HTTP server); the app's URLs and the JVM's http proxy are pointed at it.
// POST: an mmap request as writeMmapData sends it, answered as readMmapData reads it, from a CSV cell
// table with the columns mcc,mnc,lac,cid,latitude,longitude,range (for CDMA: mcc,sid,nid,bid,...).
// GET: the caller's own address. HEAD: 200.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LookupServer {
    private static final int NOT_FOUND = 1;
    private final Map<String, int[]> cells = new HashMap<>();
    private final HttpServer server;
    public int mmapRequests;

    /** Starts on a free port of 127.0.0.1, answering from the given cell table (null: an empty one). */
    public LookupServer(File cellTable) throws IOException {
        if (cellTable != null) {
            for (String line : Files.readAllLines(cellTable.toPath())) {
                String[] f = line.split(",");
                if (f.length < 7 || !f[0].trim().matches("\\d+")) continue;
                cells.put(key(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                        Integer.parseInt(f[3].trim())), new int[]{(int) Math.round(Double.parseDouble(f[4].trim()) * 1e6),
                        (int) Math.round(Double.parseDouble(f[5].trim()) * 1e6), Integer.parseInt(f[6].trim())});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static String key(int mcc, int mnc, int lac, int cid) {
        return mcc + ":" + mnc + ":" + lac + ":" + cid;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String mmapUrl() {
        return "http://127.0.0.1:" + port() + "/glm/mmap";
    }

    /** Sends every plain http and https request of this JVM to this server. */
    public void becomeProxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        switch (exchange.getRequestMethod()) {
            case "POST":
                body = answerMmap(new DataInputStream(exchange.getRequestBody()));
                break;
            case "GET":
                // Callers come over loopback, so this answers a loopback address, never a public
                // one.
                body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.US_ASCII);
                break;
            default:
                // Any other method, HEAD included, gets 200 with no body, whatever the URL.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] answerMmap(DataInputStream in) throws IOException {
        mmapRequests++;
        short first = in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) in.readUTF();
        byte second = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(first);
        out.writeByte(second);
        int[] cell = cells.get(key(mcc, mnc, lac, cid));
        if (cell == null) {
            out.writeInt(NOT_FOUND);
        } else {
            out.writeInt(0);
            out.writeInt(cell[0]);
            out.writeInt(cell[1]);
            out.writeInt(cell[2]);
            out.writeInt(75);
            out.writeUTF("");
        }
        return bytes.toByteArray();
    }
}
