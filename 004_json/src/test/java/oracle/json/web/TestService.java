package oracle.json.web;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The shipped web application (WEB-INF/web.xml) in Jetty on a free loopback port, started once
 * for all test classes; they share its in-memory database, so each uses its own collection names.
 */
public final class TestService
{
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Read and written only inside the synchronized root().
     */
    private static String root;

    private TestService()
    {
    }

    /** "http://127.0.0.1:PORT", with the service at /soda/v1/. */
    public static synchronized String root() throws Exception
    {
        // Started once per JVM; synchronized keeps parallel test classes from starting two
        // servers.
        if (root == null)
        {
            // Port 0 lets the system pick a free port, which is read back after start.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            // The path is relative to the working directory, so tests must run from the 004_json
            // module directory.
            server.setHandler(new WebAppContext("src/main/webapp", "/"));
            // Never stopped explicitly; the server stops when the JVM exits.
            server.setStopAtShutdown(true);
            server.start();
            root = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return root;
    }

    /**
     * Send a request; body may be null, headers are name/value pairs.
     */
    public static HttpResponse<String> call(String method, String path, String body,
                                            String... headers) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(root() + path)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody()
                         : HttpRequest.BodyPublishers.ofString(body));
        // A trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2)
        {
            b.header(headers[i], headers[i + 1]);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
