/*
 * Stand-in for the exam portal, which can't be had here: the JDK's HTTP server answering the app's
 * sign-in GET at base_url (src/main/res/values/strings.xml) from roster.csv beside this file.
 * By hand, from the project's folder: java stubs/portal/ExamPortal.java [port] [roster]
 */
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExamPortal {

    public static final int PORT = 8089;
    public static final String PATH = "/exam/login";

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                Paths.get(args.length > 1 ? args[1] : "stubs/portal/roster.csv"));
    }

    /**
     * Answers eno (SPID), DOB (registered mobile) and SeatNo that match a roster row with
     * [{"student name":"SPID"}]; anything else, or a SPID signed in from another DeviceId, with Invalid.
     */
    public static HttpServer start(int port, Path roster) throws IOException {
        List<String[]> students = new ArrayList<>();
        for (String line : Files.readAllLines(roster, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                students.add(line.split(","));
            }
        }
        Map<String, String> devices = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String answer = "Invalid";
            String device = String.valueOf(query.get("DeviceId"));
            for (String[] student : students) {
                if (student[0].equals(query.get("eno")) && student[1].equals(query.get("DOB"))
                        && student[2].equals(query.get("SeatNo"))
                        && device.equals(devices.computeIfAbsent(student[0], spid -> device))) {
                    answer = "[{\"" + json(student[3]) + "\":\"" + json(student[0]) + "\"}]";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
