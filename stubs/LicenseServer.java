// Stand-in for the licence server that LicenseManager asks for a host's original licence
// (http://<host>:88/). The real server and its keys are not part of this source: this one
// refuses every request with HTTP 403 and prints each refusal. Port 88 needs root.
// Run: java stubs/LicenseServer.java

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(88), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused licence request " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("licence server stand-in on port 88: refuses every request");
    }
}
