/*
 * Stub backend: a stand-in for the two servers DataIMAX talks to and that can't be had here.
 * - the push server (BuildConfig.pushServerHost:9000, raw TCP, PushPacket framing) on 127.0.0.1:9000;
 * - the retail API (BuildConfig.baseUrl, POST report/api/vegetableimax/getBrandIdByMac) over HTTPS
 *   on 127.0.0.1:443, with the key pair in stubs/backend/retailapi.p12.
 * Both answer from one table of binds, filled by commands typed on standard input:
 *   bind MAC BRANDID NAME   record the bind and push {"type":1,"bind":true,...} to that device
 *   change BRANDID          push {"type":2,"isChange":true} to every connected device of that brand
 * Run from the project root: java stubs/backend/Backend.java
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final Map<String, String[]> binds = new ConcurrentHashMap<>(); // MAC -> {brandId, name}
    static final Map<String, Connection> devices = new ConcurrentHashMap<>(); // deviceID -> link

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket pushServer = new ServerSocket(9000, 50, loopback);
        startRetailApi(new InetSocketAddress(loopback, 443));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = pushServer.accept();
                    new Thread(new Connection(socket)).start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e);
                }
            }
        }).start();
        System.out.println("ready: push server on 127.0.0.1:9000, retail API on https://127.0.0.1:443");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(command(line.trim()));
            }
        }
    }

    static String command(String line) {
        String[] parts = line.split("\\s+", 4);
        if (parts[0].equals("bind") && parts.length == 4 && parts[2].matches("\\d+")) {
            Connection device = devices.get(parts[1]);
            if (device == null) {
                return "error: device " + parts[1] + " is not connected";
            }
            binds.put(parts[1], new String[] {parts[2], parts[3]});
            device.send("notifyImax", "{\"type\":1,\"bind\":true,\"data\":{\"brandId\":" + parts[2] + "}}");
            return "bound " + parts[1] + " to brand " + parts[2] + " (" + parts[3] + ")";
        }
        if (parts[0].equals("change") && parts.length == 2 && parts[1].matches("\\d+")) {
            int sent = 0;
            for (Map.Entry<String, Connection> e : devices.entrySet()) {
                String[] bind = binds.get(e.getKey());
                if (bind != null && bind[0].equals(parts[1])) {
                    e.getValue().send("notifyImax", "{\"type\":2,\"isChange\":true}");
                    sent++;
                }
            }
            return sent == 0 ? "error: no connected device is bound to brand " + parts[1]
                    : "change sent to " + sent + " device(s)";
        }
        return "error: expected 'bind MAC BRANDID NAME' or 'change BRANDID'";
    }

    /** One client link: reads PushPacket frames and answers init and ping packets. */
    static class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String deviceID;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int size = in.readInt();
                    if (size < 4) {
                        throw new IOException("bad packet size " + size);
                    }
                    int headerLen = in.readInt();
                    if (headerLen < 0 || headerLen > size - 4) {
                        throw new IOException("bad header length " + headerLen);
                    }
                    byte[] header = new byte[headerLen];
                    in.readFully(header);
                    byte[] body = new byte[size - 4 - headerLen];
                    in.readFully(body);
                    Map<String, String> headers = parseHeader(new String(header, StandardCharsets.UTF_8));
                    System.out.println("<< " + headers + " " + new String(body, StandardCharsets.UTF_8));
                    String buss = headers.get("buss");
                    if ("imaxClientInit".equals(buss) && headers.get("deviceID") != null) {
                        deviceID = headers.get("deviceID");
                        devices.put(deviceID, this);
                        send("imaxClientInit", null);
                    } else if ("ping".equals(buss)) {
                        send("ping", null);
                    }
                }
            } catch (IOException e) {
                System.out.println("connection of " + deviceID + " closed: " + e);
            } finally {
                if (deviceID != null) {
                    devices.remove(deviceID, this);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        synchronized void send(String buss, String json) {
            byte[] header = ("buss=" + buss).getBytes(StandardCharsets.UTF_8);
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(4 + header.length + body.length);
                out.writeInt(header.length);
                out.write(header);
                out.write(body);
                out.flush();
                System.out.println(">> " + deviceID + " buss=" + buss + (json == null ? "" : " " + json));
            } catch (IOException e) {
                System.out.println("send to " + deviceID + " failed: " + e);
            }
        }
    }

    static Map<String, String> parseHeader(String header) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : header.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    static void startRetailApi(InetSocketAddress address) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend/retailapi.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Pattern macField = Pattern.compile("\"mac\"\\s*:\\s*\"([^\"]*)\"");
        server.createContext("/report/api/vegetableimax/getBrandIdByMac", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("<< POST " + exchange.getRequestURI() + " " + request);
            Matcher m = macField.matcher(request);
            String[] bind = m.find() ? binds.get(m.group(1)) : null;
            String answer;
            if (bind == null) {
                answer = "{\"status\":404,\"message\":\"mac is not bound\"}";
            } else {
                answer = "{\"status\":200,\"data\":{\"brandId\":" + bind[0] + ",\"name\":\""
                        + bind[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            System.out.println(">> " + answer);
        });
        server.start();
    }
}
