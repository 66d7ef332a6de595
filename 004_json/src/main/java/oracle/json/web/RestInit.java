/*
 * Builds the Configuration and SharedServices for a servlet context from the context's init
 * parameters, once per context, and stores both as context attributes so that later callers get
 * the same services back.
 */
package oracle.json.web;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.json.common.Configuration;
import oracle.json.common.SharedServices;

/**
 * Common servlet/listener initialization
 */
class RestInit
{
    static final String CONFIGURATION_ATTRIBUTE = "json:config";
    static final String SERVICES_ATTRIBUTE = "json:services";

    private RestInit()
    {
    }

    static SharedServices initialize(ServletContext ctx)
    {
        SharedServices shared = (SharedServices) ctx
                                        .getAttribute(SERVICES_ATTRIBUTE);
        // Services already stored by an earlier call are returned as they are, so nothing is
        // rebuilt.
        if (shared != null) return shared;

        Properties params = new Properties();
        Enumeration<String> allNames = ctx.getInitParameterNames();
        if (allNames != null)
        {
            while (allNames.hasMoreElements())
            {
                String name = allNames.nextElement();
                if (name == null) continue;
                String value = ctx.getInitParameter(name);
                if (value != null) value = value.trim();
                params.setProperty(name, value);
            }
        }

        // Resolve the logging properties file against the web application root
        String pname = "log_properties";
        String fname = params.getProperty(pname);
        if (fname != null)
        {
            // The name is prefixed with the real path of the application root, so a relative file
            // name resolves inside the deployed application.
            params.setProperty(pname, ctx.getRealPath("/") + fname);
        }

        // Create configuration and services
        Configuration conf = new Configuration(params);
        shared = new SharedServices(conf);
        // Both attributes are set only after SharedServices is built.
        ctx.setAttribute(CONFIGURATION_ATTRIBUTE, conf);
        ctx.setAttribute(SERVICES_ATTRIBUTE, shared);
        return shared;
    }
}
