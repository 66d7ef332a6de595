/*
 * Holds service settings: the raw Properties for lookups by name, plus the service name and
 * version, the find limits and the cache flag. Each setting has a default that its setter replaces
 * only when given a non-null value.
 */
package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Service settings, read from the web application's init parameters.
 */
public class Configuration
{
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Lookups read this object directly, so changes made to it after construction are seen.
     */
    private final Properties props;
    private String serviceName = "soda";
    private String serviceVersion = "v1";
    /**
     * Defaults of 10000 and 100; setting these replaces the numbers as given, with no check that
     * the default is within the maximum.
     */
    private int limitMax = 10000;
    private int limitDefault = 100;
    private boolean cacheEnabled = true;

    public Configuration(Properties props)
    {
        this.props = props;
    }

    public String getProperty(String name)
    {
        return props.getProperty(name);
    }

    /**
     * A null name or version keeps the default.
     */
    public void setServiceInfo(String name, String version)
    {
        if (name != null) serviceName = name;
        if (version != null) serviceVersion = version;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getServiceVersion()
    {
        return serviceVersion;
    }

    public void setLimitMaxParam(String value)
    {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number,
        // leaving the old value.
        if (value != null) limitMax = Integer.parseInt(value);
    }

    public void setLimitDefaultParam(String value)
    {
        if (value != null) limitDefault = Integer.parseInt(value);
    }

    public void setCacheEnabledParam(String value)
    {
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text turns
        // caching off.
        if (value != null) cacheEnabled = Boolean.parseBoolean(value);
    }

    public int getLimitMax()
    {
        return limitMax;
    }

    public int getLimitDefault()
    {
        return limitDefault;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }
}
