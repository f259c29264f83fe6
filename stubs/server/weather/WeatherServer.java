/*
 * Stand-in for the public weather service, which cannot be reached here. It listens on localhost
 * only and computes its answers from the request and cities.csv beside it:
 *   GET /weather?q=CITY&units=metric|imperial   the current temperature and condition
 *   GET /forecast?q=CITY&units=metric|imperial  3-hourly entries for the next five days
 * A city that cities.csv lacks gets HTTP 404. Start it with
 *   java stubs/server/weather/WeatherServer.java PORT [CITIES_CSV]
 * and point the app at it with the system property weather.url=http://127.0.0.1:PORT/
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    private static final long HOUR = 3600;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = start(port, args.length > 1 ? args[1] : "stubs/server/weather/cities.csv");
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, String citiesCsv) throws IOException {
        Map<String, String[]> cities = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(citiesCsv), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] columns = line.split(",");
                cities.put(columns[0].toLowerCase(Locale.ROOT), columns);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, cities));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> cities) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
        }
        String[] city = cities.get(query.getOrDefault("q", "").toLowerCase(Locale.ROOT));
        String path = exchange.getRequestURI().getPath();
        boolean imperial = "imperial".equals(query.get("units"));
        long now = System.currentTimeMillis() / 1000;
        if (city == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        } else if (path.endsWith("/weather")) {
            String[] condition = condition(city, now);
            send(exchange, 200, String.format(Locale.ROOT,
                    "{\"name\":\"%s\",\"main\":{\"temp\":%.2f},\"weather\":[{\"main\":\"%s\",\"description\":\"%s\"}]}",
                    city[0], unit(temperature(city, now), imperial), condition[0], condition[1]));
        } else if (path.endsWith("/forecast")) {
            StringBuilder list = new StringBuilder();
            // 40 entries on whole UTC hours, every three hours, from the next such hour on
            long first = (now / (3 * HOUR) + 1) * 3 * HOUR;
            for (int i = 0; i < 40; i++) {
                long dt = first + i * 3 * HOUR;
                double low = Math.min(temperature(city, dt), temperature(city, dt + 3 * HOUR));
                double high = Math.max(temperature(city, dt), temperature(city, dt + 3 * HOUR));
                list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                        "{\"dt\":%d,\"main\":{\"temp_min\":%.2f,\"temp_max\":%.2f},\"weather\":[{\"main\":\"%s\"}]}",
                        dt, unit(low, imperial), unit(high, imperial), condition(city, dt)[0]));
            }
            send(exchange, 200, "{\"cnt\":40,\"list\":[" + list + "]}");
        } else {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"no such service\"}");
        }
    }

    /** The city's mean plus half its swing on a daily curve that peaks at 15:00 UTC. */
    private static double temperature(String[] city, long epochSeconds) {
        double hourOfDay = (epochSeconds % (24 * HOUR)) / (double) HOUR;
        return Double.parseDouble(city[1]) + Double.parseDouble(city[2]) / 2 * Math.cos((hourOfDay - 15) / 24 * 2 * Math.PI);
    }

    /** The city's conditions take turns, one a day. */
    private static String[] condition(String[] city, long epochSeconds) {
        List<String> conditions = java.util.Arrays.asList(city[3].split("\\|"));
        return conditions.get((int) (epochSeconds / (24 * HOUR) % conditions.size())).split(":", 2);
    }

    private static double unit(double celsius, boolean imperial) {
        return imperial ? celsius * 9 / 5 + 32 : celsius;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
