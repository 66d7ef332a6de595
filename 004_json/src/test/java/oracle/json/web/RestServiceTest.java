/*
 * Sends HTTP requests to the shared Jetty service from TestService. It checks the service root,
 * collection listing, HEAD counts, collection create, metadata, drop, the custom-actions list,
 * error replies, and the schema the metadata catalog derives from stored documents. One test
 * starts its own server without the web application's settings to see the reply when no database
 * is configured. Collections get names no other test uses, because the service and its database
 * are shared.
 */
package oracle.json.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the service over HTTP as it runs in Jetty.
 */
class RestServiceTest
{
    private static String root;

    @BeforeAll
    static void start() throws Exception
    {
        // Starts the shared server on first use; later calls return the same root.
        root = TestService.root();
    }

    private static HttpResponse<String> call(String method, String path) throws Exception
    {
        return TestService.call(method, path, null);
    }

    private static String type(HttpResponse<String> r)
    {
        return r.headers().firstValue("Content-Type").orElse("");
    }

    @Test
    void serviceRootListsVersions() throws Exception
    {
        HttpResponse<String> r = call("GET", "/soda/");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("\"version\":\"v1\""), r.body());
        // hrefs are absolute, built from scheme, host, port, context and servlet path, so they
        // start with root.
        assertTrue(r.body().contains("\"href\":\"" + root + "/soda/v1/\""), r.body());
    }

    @Test
    void listCollections() throws Exception
    {
        assertEquals(201, call("PUT", "/soda/v1/listed").statusCode());
        HttpResponse<String> r = call("GET", "/soda/v1/");
        assertEquals(200, r.statusCode());
        assertTrue(type(r).startsWith("application/json"));
        assertTrue(r.body().startsWith("{\"items\":["), r.body());
        assertTrue(r.body().contains("\"name\":\"listed\""), r.body());
        // A collection's href ends in a slash, the form that marks a collection resource.
        assertTrue(r.body().contains("\"href\":\"" + root + "/soda/v1/listed/\""), r.body());
    }

    @Test
    void headCountsCollections() throws Exception
    {
        call("PUT", "/soda/v1/counted");
        HttpResponse<String> list = call("GET", "/soda/v1/");
        // Counts the "name": keys in the listing: n occurrences split the body into n+1 parts, so
        // 3 collections give length 4 and 3 here.
        int names = list.body().split("\"name\":").length - 1;
        HttpResponse<String> r = call("HEAD", "/soda/v1/");
        assertEquals(200, r.statusCode());
        assertEquals(String.valueOf(names),
                     r.headers().firstValue("X-Account-Container-Count").orElse(null));
        // HEAD gives the status and the count header with an empty body.
        assertEquals("", r.body());
    }

    @Test
    void putCreatesCollectionOnce() throws Exception
    {
        HttpResponse<String> r = call("PUT", "/soda/v1/created");
        assertEquals(201, r.statusCode());
        assertEquals(root + "/soda/v1/created/", r.headers().firstValue("Location").orElse(null));
        // Creating an existing collection again is not an error; it answers 200 instead of 201.
        assertEquals(200, call("PUT", "/soda/v1/created").statusCode());
    }

    @Test
    void optionsReturnsMetadata() throws Exception
    {
        call("PUT", "/soda/v1/described");
        HttpResponse<String> r = call("OPTIONS", "/soda/v1/described");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().startsWith("{"), r.body());
        assertTrue(r.headers().firstValue("Allow").orElse("").contains("PUT"));
    }

    @Test
    void deleteDropsCollection() throws Exception
    {
        call("PUT", "/soda/v1/dropped");
        assertEquals(200, call("DELETE", "/soda/v1/dropped").statusCode());
        HttpResponse<String> r = call("DELETE", "/soda/v1/dropped");
        assertEquals(404, r.statusCode());
        // Errors come as a JSON body that carries the status.
        assertTrue(r.body().contains("\"status\":404"), r.body());
        // Once dropped, the collection has no metadata either.
        assertEquals(404, call("OPTIONS", "/soda/v1/dropped").statusCode());
    }

    @Test
    void customActionsAreListed() throws Exception
    {
        HttpResponse<String> r = call("GET", "/soda/v1/custom-actions/");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("{\"action\":\"query\",\"method\":\"POST\"}"), r.body());
        // The list can only be read; a POST to it is a bad request.
        assertEquals(400, call("POST", "/soda/v1/custom-actions/").statusCode());
    }

    @Test
    void badPathGivesJsonError() throws Exception
    {
        HttpResponse<String> r = call("GET", "/nosuch/v1/");
        assertEquals(400, r.statusCode());
        assertTrue(type(r).startsWith("application/json"));
        assertTrue(r.body().startsWith("{\"status\":400,\"code\":\"REST-"), r.body());
        // An unknown version is refused the same way as an unknown service name.
        assertEquals(400, call("GET", "/soda/v9/").statusCode());
    }

    @Test
    void requestErrors() throws Exception
    {
        call("PUT", "/soda/v1/errs");
        // Each row gives a method, a path, and a text the 400 reply must contain; a slash after
        // the key is refused just as an extra step is.
        String[][] cases = {
            {"GET", "/soda/v1/errs/k/more", "Too many path steps"},
            {"GET", "/soda/v1/errs/k/", "Too many path steps"},
            {"POST", "/soda/v1/errs?action=nosuch", "Invalid action nosuch"},
            {"GET", "/soda/v1/errs?action=index", "needs a POST"},
            {"PUT", "/soda/v1/errs?limit=5", "applies to reads only"},
            {"GET", "/soda/v1/errs/k?offset=1", "applies to collections only"},
            {"POST", "/soda/v1/errs", "has no body"},
        };
        for (String[] c : cases) {
            HttpResponse<String> r = call(c[0], c[1]);
            assertEquals(400, r.statusCode(), c[1]);
            assertTrue(r.body().contains(c[2]), c[1] + " " + r.body());
        }
        // A limit that is not a number is a bad request too.
        assertEquals(400, call("GET", "/soda/v1/errs?limit=abc").statusCode());
        // A collection spec that is not valid JSON, or a body that is not JSON, is refused, and
        // the OPTIONS check below shows the collection was not created.
        assertEquals(400, TestService.call("PUT", "/soda/v1/badspec", "{bad",
                                           "Content-Type", "application/json").statusCode());
        assertEquals(400, TestService.call("PUT", "/soda/v1/badtype", "x",
                                           "Content-Type", "text/plain").statusCode());
        assertEquals(404, call("OPTIONS", "/soda/v1/badspec").statusCode());
        assertEquals(404, call("GET", "/soda/v1/nosuchcoll").statusCode());
    }

    /** The catalog's schema gives each field's types, nested objects' fields too; null while empty. */
    @Test
    void metadataCatalogSchemaDescribesDocuments() throws Exception
    {
        String json = "application/json";
        // Client-assigned keys let the test PUT documents under k1 and k2.
        TestService.call("PUT", "/soda/v1/guided", "{\"keyColumn\":{\"assignmentMethod\":\"CLIENT\"}}",
                         "Content-Type", json);
        assertTrue(call("GET", "/soda/v1/metadata-catalog/guided").body().contains("\"schema\":null"));
        TestService.call("PUT", "/soda/v1/guided/k1", "{\"a\":\"x\",\"b\":{\"c\":1,\"d\":[2]},\"e\":null}",
                         "Content-Type", json);
        TestService.call("PUT", "/soda/v1/guided/k2", "{\"a\":3,\"b\":{\"f\":false}}", "Content-Type", json);
        HttpResponse<String> r = call("GET", "/soda/v1/metadata-catalog/guided");
        assertEquals(200, r.statusCode());
        // Types are merged over both documents: a is a string in k1 and a number in k2, so it gets
        // both; b's properties are the union c, d, f; e keeps type null.
        assertTrue(r.body().contains("\"schema\":{\"type\":\"object\",\"properties\":{"
            + "\"a\":{\"type\":[\"string\",\"number\"]},\"b\":{\"type\":\"object\",\"properties\":{"
            + "\"c\":{\"type\":\"number\"},\"d\":{\"type\":\"array\"},\"f\":{\"type\":\"boolean\"}}},"
            + "\"e\":{\"type\":\"null\"}}}"), r.body());
    }

    @Test
    void noDatabaseGives503() throws Exception
    {
        // The servlet with no jdbc.url setting
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.addEventListener(new RestListener());
        ctx.addServlet(RestServlet.class, "/*");
        server.setHandler(ctx);
        server.start();
        try {
            // Port 0 lets the system pick a free port, which is read back from the connector.
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpRequest req = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/soda/v1/")).build();
            HttpResponse<String> r = HttpClient.newHttpClient().send(req,
                HttpResponse.BodyHandlers.ofString());
            // Without a database the servlet answers 503 with this exact text as the body, not a
            // JSON error.
            assertEquals(503, r.statusCode());
            assertEquals("No database connection", r.body());
        }
        finally {
            server.stop();
        }
    }
}
