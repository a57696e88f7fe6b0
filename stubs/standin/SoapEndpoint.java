/*
 * Stand-in for a target's SOAP endpoint: an HTTP server on the given port that prints each
 * request's SOAPAction and envelope, and answers with a SOAP 1.1 envelope whose body echoes the
 * body it received.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapEndpoint {
    private static final Pattern BODY = Pattern.compile("<(\\w+:)?Body[^>]*>(.*)</(\\w+:)?Body>", Pattern.DOTALL);

    public static HttpServer start(final int port, final PrintStream out) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            final String envelope = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (out) {
                out.println("SOAPAction: " + exchange.getRequestHeaders().getFirst("SOAPAction"));
                out.println(envelope);
                out.flush();
            }
            final Matcher body = BODY.matcher(envelope);
            final byte[] answer = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + (body.find() ? body.group(2) : "") + "</soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(final String[] args) throws Exception {
        start(Integer.parseInt(args[0]), System.out);
        System.out.println("SOAP endpoint stand-in listening on port " + args[0]);
    }
}
