/*
 * Holds the Configuration and the objects that every request uses. The constructor loads the JDBC
 * driver class named by jdbc.driver, if set, and logs a missing class instead of failing.
 * getConnection opens a new connection on each call from the jdbc settings, and the caller then
 * holds it. getDescriptorCaches reads the cache flag on each call.
 */
package oracle.json.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

/**
 * Services shared by all requests: the database settings, metrics, JSON factories and the
 * descriptor caches.
 */
public class SharedServices
{
    private static final Logger log = Logger.getLogger(SharedServices.class.getName());

    private final Configuration conf;
    /**
     * The metrics, JSON factories and descriptor caches are each created once here and shared by
     * all callers.
     */
    private final MetricsCollector metrics = new MetricsCollector();
    private final JsonFactoryProvider jsonFactoryProvider = new JsonFactoryProvider();
    private final CacheOfDescriptorCaches descriptorCaches = new CacheOfDescriptorCaches();

    public SharedServices(Configuration conf)
    {
        this.conf = conf;
        String driver = conf.getProperty("jdbc.driver");
        if (driver != null)
        {
            try
            {
                // Loading the class lets the driver register itself with DriverManager.
                Class.forName(driver);
            }
            catch (ClassNotFoundException e)
            {
                // Construction goes on without the driver; getConnection will then fail and return
                // null unless another driver accepts the URL.
                log.severe("JDBC driver not found: " + driver);
            }
        }
    }

    public Configuration getConfiguration()
    {
        return conf;
    }

    /**
     * Open a new connection for one request from the jdbc.url, jdbc.user and jdbc.password
     * settings. Returns null when none can be opened.
     */
    public Connection getConnection()
    {
        String url = conf.getProperty("jdbc.url");
        if (url == null)
        {
            log.severe("No jdbc.url configured");
            return null;
        }
        try
        {
            // A user or password that is not set is passed as null.
            return DriverManager.getConnection(url, conf.getProperty("jdbc.user"),
                                               conf.getProperty("jdbc.password"));
        }
        catch (SQLException e)
        {
            // Failures are logged and turned into null, so callers must check the result.
            log.severe(e.toString());
            return null;
        }
    }

    public MetricsCollector getMetrics()
    {
        return metrics;
    }

    public JsonFactoryProvider getJsonFactoryProvider()
    {
        return jsonFactoryProvider;
    }

    /**
     * Null when caching is turned off.
     */
    public CacheOfDescriptorCaches getDescriptorCaches()
    {
        // The caches always exist; the flag only decides whether callers see them, and it is read
        // on each call.
        return conf.isCacheEnabled() ? descriptorCaches : null;
    }

    public void destroy()
    {
        log.info("JSON REST shared services destroyed");
    }
}
