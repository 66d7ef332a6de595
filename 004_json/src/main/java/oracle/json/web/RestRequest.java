/*
 * Adapts one servlet request to the handler. runRequest splits the path info into steps and the
 * query string into decoded arguments, builds a handler with this object as its request view, and
 * writes the status, headers and body the handler returns. While the handler runs, the
 * RequestCaller methods answer from those parsed fields and from the servlet request, and
 * getConnection opens a connection on first use. The finally block closes the handler's resources
 * and then that connection. Steps and arguments are only added to, never cleared, so an instance
 * serves a single request.
 */
package oracle.json.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.json.common.Configuration;
import oracle.json.common.SharedServices;
import oracle.json.rest.RequestCaller;
import oracle.json.rest.RestResponse;
import oracle.json.rest.SodaRestHandler;
import oracle.json.restcommon.ResourceCloser;
import oracle.json.util.MimeTypeLookup;

/**
 * Runs one servlet request through a handler and writes its response. It is also the handler's
 * view of the request.
 */
public class RestRequest implements RequestCaller
{
    private static final Logger log = Logger.getLogger(RestRequest.class.getName());

    private final SharedServices shared;
    private final MimeTypeLookup mimeTypes;
    private HttpServletRequest request;
    private Connection conn = null;
    /**
     * Holds the non-empty path segments in order; the handler reports through setStepsUsed how
     * many of them it has matched.
     */
    private final List<String> steps = new ArrayList<String>();
    private int stepsUsed = 0;
    private boolean trailingSlash = false;
    private final Map<String, String> arguments = new HashMap<String, String>();

    public RestRequest(SharedServices shared, MimeTypeLookup mimeTypes)
    {
        this.shared = shared;
        this.mimeTypes = mimeTypes;
    }

    /**
     * Serve the request; method is the code from ProtocolConstants.
     */
    public void runRequest(HttpServletRequest request, HttpServletResponse response, int method)
        throws IOException, ServletException
    {
        this.request = request;
        readPath(request.getPathInfo());
        readArguments(request.getQueryString());

        // Collects what the handler opens; the finally block closes it even when writing the
        // response fails.
        ResourceCloser closer = new ResourceCloser();
        try
        {
            SodaRestHandler handler = new SodaRestHandler(this, closer, shared.getMetrics(),
                shared.getDescriptorCaches(), shared.getJsonFactoryProvider());
            RestResponse rr;
            try
            {
                rr = handler.runRequest(method);
            }
            catch (RuntimeException e)
            {
                log.severe(stackTraceToString(e));
                rr = new RestResponse(500, e.toString());
            }
            // With method code 1, writeResponse sends the status and headers but copies no body.
            writeResponse(rr, response, method == 1);
        }
        finally
        {
            closer.close();
            // Closed only if getConnection opened one; a close failure is just logged, because the
            // response is already written.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    log.warning(e.toString());
                }
            }
        }
    }

    private void readPath(String path)
    {
        // No path info leaves steps empty. For "/coll//k/" the steps are [coll, k] because empty
        // segments are dropped, and trailingSlash is true.
        if (path == null) return;
        for (String step : path.split("/"))
        {
            if (!step.isEmpty()) steps.add(step);
        }
        trailingSlash = path.endsWith("/");
    }

    /**
     * Decode name=value pairs; the first value of a name wins.
     */
    private void readArguments(String query)
    {
        if (query == null) return;
        for (String pair : query.split("&"))
        {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            // Splitting happens before decoding, so an encoded %26 or %3D stays inside a value,
            // and URLDecoder turns "+" into a space. For "a=1&a=2&b", a maps to "1" and b to "".
            arguments.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                                  URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void writeResponse(RestResponse rr, HttpServletResponse response, boolean headOnly)
        throws IOException
    {
        response.setStatus(rr.getStatus());
        for (Map.Entry<String, String> h : rr.getHeaders().entrySet())
        {
            response.setHeader(h.getKey(), h.getValue());
        }
        InputStream body = rr.getBody();
        if (body == null) return;
        // Type and length are set only when there is a body, and a negative length leaves the
        // length to the container; for a head-only response they are still set.
        if (rr.getContentType() != null) response.setContentType(rr.getContentType());
        if (rr.getContentLength() >= 0) response.setContentLength(rr.getContentLength());
        if (headOnly) return;
        OutputStream out = response.getOutputStream();
        body.transferTo(out);
        out.flush();
    }

    public static String stackTraceToString(Throwable e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    //--------------------------------------------------------------------
    //  RequestCaller
    //--------------------------------------------------------------------

    /**
     * Opened on first use and closed when the request is done.
     */
    @Override
    public Connection getConnection()
    {
        if (conn == null) conn = shared.getConnection();
        return conn;
    }

    @Override
    public InputStream getBody(boolean required)
    {
        long len = request.getContentLengthLong();
        // A body counts as present when Content-Length is positive, or unknown (-1) with a
        // Transfer-Encoding header. Content-Length 0 counts as none, so getBody() gives an empty
        // stream and getBody(false) gives null.
        boolean present = len > 0 || (len < 0 && request.getHeader("Transfer-Encoding") != null);
        if (!present) return required ? new ByteArrayInputStream(new byte[0]) : null;
        try
        {
            return request.getInputStream();
        }
        catch (IOException e)
        {
            // UncheckedIOException is a RuntimeException, so a read failure during
            // handler.runRequest ends as a 500 through runRequest's catch.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getBody()
    {
        return getBody(true);
    }

    @Override
    public String getBodyContentType()
    {
        return request.getContentType();
    }

    @Override
    public String getAcceptHeader()
    {
        return request.getHeader("Accept");
    }

    @Override
    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    @Override
    public String getArgument(String name)
    {
        return arguments.get(name);
    }

    @Override
    public List<String> getPathSteps()
    {
        return steps;
    }

    @Override
    public void setStepsUsed(int count)
    {
        stepsUsed = count;
    }

    @Override
    public String getExtraSteps()
    {
        // With steps [coll, k, more] and 2 steps used, this gives "more"; once all steps are used
        // it gives null, not an empty string.
        if (stepsUsed >= steps.size()) return null;
        return String.join("/", steps.subList(stepsUsed, steps.size()));
    }

    @Override
    public boolean isCollectionResource()
    {
        // Decided only by the trailing slash, so "/coll/" is a collection resource and "/coll" is
        // not.
        return trailingSlash;
    }

    @Override
    public String getServletUri()
    {
        return request.getScheme() + "://" + request.getServerName() + ":" +
               request.getServerPort() + request.getContextPath() + request.getServletPath();
    }

    @Override
    public Configuration getConfiguration()
    {
        return shared.getConfiguration();
    }
}
