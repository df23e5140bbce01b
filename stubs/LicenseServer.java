// Stand-in for the licence server that com.dorvalix.cloudrt.CloudRT talks to; it is not the real server.
// It serves CloudRT's requests, GET <serverUrl>&data=<Command>;<serial>;...;<requestId>, on loopback and
// always refuses: each answer has the shape that CloudRT's handler for that command reads, a first field
// that passes CloudRT.verifyChecksum, and a refusal code. No answer ever activates a licence.
// Start it with: java stubs/LicenseServer.java [port, default 8080] [product id, default 0]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    final HttpServer server;
    final long productId;

    public LicenseServer(int port, long productId) throws IOException {
        this.productId = productId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(data(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String data(String query) {
        for (String pair : (query == null ? "" : query).split("&"))
            if (pair.startsWith("data="))
                return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        return "";
    }

    // The refusal for each command, in the field count that its CloudRT handler expects.
    String answer(String data) {
        String[] fields = data.split(";", -1);
        String check = checksum(fields.length > 1 ? fields[1] : "", fields[fields.length - 1]);
        switch (fields[0]) {
            case "Activate":
            case "ActivateRealSN":
                return check + ";INVALIDSERIALNUMBER;-2";
            case "ActivateEmailSN":
                return check + ";INVALIDSERIALNUMBER;-2;";
            case "Validate":
            case "Restore":
                return check + ";0;0;;-2";
            case "Reset":
                return check + ";-15";
            case "Release":
                return check + ";-2";
            default:
                return "";
        }
    }

    // The product id plus the square of the serial's last three digits, plus the request id.
    String checksum(String serial, String requestId) {
        long customer = parse(serial.length() >= 3 ? serial.substring(serial.length() - 3) : "");
        return Long.toString(productId + customer * customer + parse(requestId));
    }

    static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.port() + "/ (it refuses every request)");
    }
}
