package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.Plugins;

/**
 * The native plugins shipped with the compiler, and the plugins of the central themes.
 */
public class APEXLangNativePluginsLoader {

    private static final Logger LOGGER = Logger.getLogger(APEXLangNativePluginsLoader.class.getName());

    private Map<String, Map<String, Component>> pluginTypesMap = new HashMap<>();
    private Map<String, Map<String, Map<String, Component>>> centralThemePluginTypesMapPerAppId = new HashMap<>();
    /**
     * One map for the native plugins and every theme's plugins alike, keyed by the component
     * object.
     */
    private Map<Component, List<Component>> pluginsChildren = new HashMap<>();

    /**
     * Compiles the native plugin application and each central theme application with the compiler
     * given. The compiler has no plugins loader yet, so these sources may not use plugins
     * themselves.
     */
    public APEXLangNativePluginsLoader(APEXLangCompiler compiler, Map<String, APEXAppFile> nativePluginFiles, Map<String, Map<String, APEXAppFile>> centralThemeFiles) {
        // Native plugins go in one map and each central theme in its own, keyed by app id, so
        // plugins of the same type and name in different themes do not collide.
        pluginTypesMap = loadPlugins(compiler, nativePluginFiles, "native plugins");
        for (Map.Entry<String, Map<String, APEXAppFile>> centralTheme : centralThemeFiles.entrySet()) {
            centralThemePluginTypesMapPerAppId.put(centralTheme.getKey(), loadPlugins(compiler, centralTheme.getValue(), "central theme " + centralTheme.getKey()));
        }
    }

    /**
     * Plugin components by the value of their type property, then by external identifier. Every
     * component under a plugin is listed as one of its children.
     */
    private Map<String, Map<String, Component>> loadPlugins(APEXLangCompiler compiler, Map<String, APEXAppFile> files, String source) {
        Map<String, Map<String, Component>> pluginsPerType = new HashMap<>();
        // No files means no compile and an empty map.
        if (files.isEmpty()) {
            return pluginsPerType;
        }
        Plugins plugins = compiler.getMetametadata().getPlugins();
        // A fresh context, so plugin sources neither see nor add to any application's identifiers.
        APEXLangCompilationResult result = compiler.compile(files, new APEXLangCompilerContext());
        // Errors are only logged; the plugins that did compile are still used.
        if (result.getErrors().length > 0) {
            LOGGER.warning("Errors compiling the " + source + ": " + Arrays.toString(result.getErrors()));
        }
        for (Component component : result.getComponentsParameters()) {
            if (component.getTypeId().equals(plugins.getComponentTypeId())) {
                ComponentParameter type = component.getParameters().get(plugins.getTypePropertyId());
                // A plugin with no type value or no identifier is left out of the lookup but still
                // gets a children entry. A later plugin with the same type and name replaces the
                // earlier one.
                if (type != null && component.getExternalIdentifier() != null) {
                    pluginsPerType.computeIfAbsent(type.getValue(), k -> new HashMap<>()).put(component.getExternalIdentifier(), component);
                }
                // putIfAbsent keeps any children recorded when a child came before its plugin in
                // the list.
                pluginsChildren.putIfAbsent(component, new ArrayList<>());
            } else {
                Component ancestor = component.getParent();
                // Climbs to the nearest plugin ancestor, so grandchildren count as the plugin's
                // children too.
                while (ancestor != null && !ancestor.getTypeId().equals(plugins.getComponentTypeId())) {
                    ancestor = ancestor.getParent();
                }
                if (ancestor != null) {
                    // Components under no plugin are not recorded.
                    pluginsChildren.computeIfAbsent(ancestor, k -> new ArrayList<>()).add(component);
                }
            }
        }
        return pluginsPerType;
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

    /**
     * Each plugin, native or of a central theme, with the components under it.
     */
    public Map<Component, List<Component>> getPluginsChildren() {
        return pluginsChildren;
    }
}
