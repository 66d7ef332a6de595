// Stands in for the host's extension point: the host finds each through ServiceLoader.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {
    String getExtensionName();

    String getExtensionDescription();

    String getExtensionVersion();

    Class<? extends CommandListener> getCommandListener();
}
