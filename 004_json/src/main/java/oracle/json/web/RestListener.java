/*
 * Ties the REST services to the servlet context lifetime: startup runs the shared initialization,
 * and shutdown destroys the stored SharedServices and clears its attribute.
 */
package oracle.json.web;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.json.common.SharedServices;

/**
 * REST servlet context listener.
 */
public class RestListener implements ServletContextListener
{
    private static final Logger log =
        Logger.getLogger(RestListener.class.getName());

    /**
     * Shut down the REST service.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce)
    {
        ServletContext ctx = sce.getServletContext();
        log.info("Shutting down JSON REST service");
        SharedServices shared = (SharedServices)ctx
                                    .getAttribute(RestInit.SERVICES_ATTRIBUTE);
        // The attribute is null if initialization never ran or shutdown already ran; then there is
        // nothing to destroy.
        if (shared != null)
        {
            shared.destroy();
            // Once the attribute is cleared, a later RestInit.initialize on this context builds
            // new services instead of returning destroyed ones.
            ctx.setAttribute(RestInit.SERVICES_ATTRIBUTE, null);
        }
    }

    /**
     * Start up the REST service and read configuration parameters.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce)
    {
        ServletContext ctx = sce.getServletContext();
        RestInit.initialize(ctx);
        log.info("Starting up JSON REST service");
    }

}
