package oracle.json.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.json.common.Configuration;
import oracle.json.common.SharedServices;
import oracle.json.util.LogFormatter;
import oracle.json.util.MimeTypeLookup;

/**
 * Basic Simple Object Document Access (SODA) REST Servlet.
 */
public class RestServlet extends HttpServlet implements MimeTypeLookup
{
    private static final long serialVersionUID = 1L;
    private static final String PARAM_CHARSET = "default_charset";
    private static final String PARAM_COOKIE_NAME = "cookie_name";
    private static final String REST_SESSION_KEY = "json:session";
    /**
     * Idle limit in milliseconds: 24 * 3600 * 1000 = 86,400,000, which fits in int before widening
     * to long.
     */
    private static final long SESS_TIMEOUT =  24 * 3600 * 1000;
    private static final Logger log = Logger.getLogger(RestServlet.class.getName());
    private Configuration conf;
    private SharedServices shared;
    private Properties params;
    private String charset = null;
    private String cookieName = null;

    //--------------------------------------------------------------------
    //  Initialization
    //--------------------------------------------------------------------

    /**
     * Cache useful parameters.
     */
    private void loadParameters(ServletConfig cfg)
    {
        // Shared services
        ServletContext ctx = cfg.getServletContext();
        // Returns the services already created by the listener or by another servlet in the same
        // context, if there are any.
        shared = RestInit.initialize(ctx);
        conf = shared.getConfiguration();

        // Servlet parameters
        params = new Properties();
        Enumeration<String> names = cfg.getInitParameterNames();
        if (names != null)
        {
            while (names.hasMoreElements())
            {
                String pname = names.nextElement();
                if (pname == null) continue;
                String pvalue = cfg.getInitParameter(pname);
                if (pvalue != null) pvalue = pvalue.trim();
                params.setProperty(pname, pvalue);
            }
        }

        // Servlet info
        if (conf != null)
        {
            // Any of these may be null when the init parameter is absent.
            conf.setServiceInfo(
                params.getProperty("service_name"),
                params.getProperty("service_version"));
            conf.setLimitMaxParam(
                params.getProperty("soda.maxLimit"));
            conf.setLimitDefaultParam(
                params.getProperty("soda.defaultLimit"));
            conf.setCacheEnabledParam(
                params.getProperty("soda.cachingEnabled"));
        }

        // Default CharacterSet
        charset = params.getProperty(PARAM_CHARSET);
        // Applies when the init parameter default_charset is absent.
        if (charset == null) charset = "utf-8";

        // Session cookie name
        cookieName = params.getProperty(PARAM_COOKIE_NAME);
    }

    /**
     * Return the value of the first cookie with the cookie name.
     */
    private String getSessionCookie(HttpServletRequest request)
    {
        // When cookie_name is not configured, no session cookie is read here and addCookie adds
        // none.
        if (cookieName != null)
        {
            Cookie[] cookies = request.getCookies();
            if (cookies != null)
            {
                for (Cookie c : cookies)
                {
                    // Names are matched ignoring case, and the first match wins.
                    if (cookieName.equalsIgnoreCase(c.getName()))
                    {
                        return c.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Add a secure, HTTP-only cookie with the given path.
     */
    void addCookie(
        HttpServletResponse response, 
        String srvr, 
        String path,
        String cookieValue) throws IOException
    {
        if ((cookieName != null) && (cookieValue != null))
        {
            Cookie cookie = new Cookie(cookieName, cookieValue);
            // The path is set to the given path whether or not the cookie already has one.
            String oldpath = cookie.getPath();
            if (oldpath != null)
            {
                if (!(oldpath.equals(path)))
                {
                    cookie.setPath(path);
                    log.fine("Fixed cookie path from " + oldpath + " to "+ path);
                }
            }
            else
            {
                cookie.setPath(path);
                log.fine("Set cookie path to " + path);
            }
            // The cookie is only sent over HTTPS and cannot be read by page scripts.
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
    }

    /**
     * Perform a requested operation and return the result.
     */
    private void runRequest(HttpServletRequest request, HttpServletResponse response, int method)
    {
        // Every failure is logged and none is rethrown, so the container sees a normal return and
        // the response stays as the handler left it.
        try
        {
            // Connect and get session data
            HttpSession hsess = request.getSession(true);

            // Get a request handler
            String cenc = request.getCharacterEncoding();
            if (cenc == null) cenc = charset;
            if (hsess != null)
            {
                long lastAccess = hsess.getLastAccessedTime();
                long currTime = System.currentTimeMillis();
                String guidCookie = getSessionCookie(request);
                // An idle session past the limit is only logged; the request still goes ahead with
                // it.
                if ((currTime - lastAccess) > SESS_TIMEOUT)
                {
                    /* Session has been idle longer than the timeout */
                    log.fine("Resuming an old session");
                }
            }
            // A new handler is made for each request, while the shared services are reused across
            // requests.
            RestRequest hand = new RestRequest(shared, this);

            // Perform the request
            hand.runRequest(request, response, method);
        }
        catch (IOException ioE)
        {
            // Log the error
            log.severe(ioE.toString());
            log.severe(RestRequest.stackTraceToString(ioE));
        }
        catch (ServletException svE)
        {
            // Log the error
            log.severe(svE.toString());
            log.severe(RestRequest.stackTraceToString(svE));
        }
        catch (Throwable e)
        {
            // Log the error
            log.severe(e.toString());
            log.severe(RestRequest.stackTraceToString(e));
        }
    }


    /**
     * Perform a requested GET operation and return the result.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // Method codes passed to RestRequest: HEAD 1, GET 2, POST 3, PUT 4, DELETE 5, OPTIONS 6,
        // PATCH 7.
        runRequest(request, response, 2);
    }

    /**
     * Perform a requested POST operation and return the result.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        runRequest(request, response, 3);
    }

    /**
     * Perform a requested PUT operation and return the result.
     */
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
    {
        runRequest(request, response, 4);
    }

    /**
     * Perform a requested DELETE operation and return the result.
     */
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
    {
        runRequest(request, response, 5);
    }

    /**
     * Perform a requested HEAD operation and return the result.
     */
    @Override
    public void doHead(HttpServletRequest request, HttpServletResponse response)
    {
        runRequest(request, response, 1);
    }

    /**
     * Perform a requested OPTIONS operation and return the result.
     */
    @Override
    public void doOptions(HttpServletRequest request, HttpServletResponse response)
    {
        runRequest(request, response, 6);
    }

    /**
     * Service all requests including PATCH.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
    {
        String methodName = request.getMethod();
        // HttpServlet.service does not dispatch PATCH, so it is handled here before delegating.
        if (methodName.equalsIgnoreCase("PATCH"))
        {
            runRequest(request, response, 7);
        }
        else
        {
            // Ensure Java Servlet specification compatibility
            try
            {
                // Dispatches to the doXxx overrides above, which already catch their own errors.
                // Methods that are not overridden get the HttpServlet default responses.
                super.service(request, response);
            }
            catch (Throwable e)
            {
                // Log but do not set response (overlapping response)
                log.severe(e.toString());
                log.severe(RestRequest.stackTraceToString(e));
            }
        }
    }

    /**
     * Get the process ID.
     */
    private String getPid()
    {
        String pid = System.getProperty("pid");
        if (pid == null)
        {
            pid = "";
        }
        else
        {
            pid += ": ";
        }
        // The result is empty when the pid system property is unset, and otherwise the value
        // followed by ": ".
        pid = LogFormatter.sanitizeString(pid);
        return pid;
    }

    /**
     * Initialise the service.
     */
    @Override
    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);
        loadParameters(cfg);
        synchronized(this)
        {
            log.info(getPid() + "REST servlet initialized");
        }
    }

    /**
     * Shut down the service.
     */
    @Override
    public void destroy()
    {
        synchronized(this)
        {
            log.info(getPid() + "REST servlet destroyed");
        }
    }

    /**
     * Return some info about this servlet.
     */
    @Override
    public String getServletInfo()
    {
        return "JSON REST Servlet 12.2.0.1";
    }

    /**
     * Get the MIME type for a file.
     */
    @Override
    public String getMimeType(String fileName)
    {
        ServletContext ctx = super.getServletConfig().getServletContext();
        // Uses the container's MIME mapping, which returns null for unknown file types.
        return ctx.getMimeType(fileName);
    }


}
