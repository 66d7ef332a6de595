package oracle.json.restcommon;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds the streams and cursors a response still reads from, to close them once it is sent.
 */
public class ResourceCloser
{
    private static final Logger log = Logger.getLogger(ResourceCloser.class.getName());

    private final List<AutoCloseable> resources = new ArrayList<AutoCloseable>();

    public void register(AutoCloseable resource)
    {
        resources.add(resource);
    }

    public void unregister(AutoCloseable resource)
    {
        // Removes only the first equal entry.
        resources.remove(resource);
    }

    /**
     * Close everything registered, the last registered first; failures are only logged.
     */
    public void close()
    {
        // Reverse order closes each resource before the ones registered ahead of it, such as a
        // stream before its cursor.
        for (int i = resources.size() - 1; i >= 0; i--)
        {
            try
            {
                resources.get(i).close();
            }
            catch (Exception e)
            {
                log.warning(e.toString());
            }
        }
        // Cleared, so a second call closes nothing.
        resources.clear();
    }
}
