package oracle.apexlang.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;

/**
 * The native plugins shipped with the compiler, and the plugins of the central themes.
 */
public class APEXLangNativePluginsLoader {

    private Map<String, Map<String, Component>> pluginTypesMap = new HashMap<>();
    private Map<String, Map<String, Map<String, Component>>> centralThemePluginTypesMapPerAppId = new HashMap<>();
    private Map<Component, List<Component>> pluginsChildren = new HashMap<>();

    public APEXLangNativePluginsLoader(APEXLangCompiler compiler, Map<String, APEXAppFile> nativePluginFiles, Map<String, Map<String, APEXAppFile>> centralThemeFiles) {
    }

    /**
     * Plugin type, then plugin name, then the plugin component.
     */
    public Map<String, Map<String, Component>> getPluginTypesMap() {
        return pluginTypesMap;
    }

    /**
     * Central theme app id, then plugin type, then plugin name, then the plugin component.
     */
    public Map<String, Map<String, Map<String, Component>>> getCentralThemePluginTypesMapPerAppId() {
        return centralThemePluginTypesMapPerAppId;
    }

    public Map<Component, List<Component>> getPluginsChildren() {
        return pluginsChildren;
    }
}
