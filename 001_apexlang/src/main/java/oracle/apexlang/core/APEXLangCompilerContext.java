package oracle.apexlang.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the compiler learns about one application: the components that can be referenced, its
 * plugins, and its theme and global page.
 */
public class APEXLangCompilerContext {

    /**
     * File name, then component type id, then external identifier, then the parameters declaring it.
     */
    private Map<String, Map<String, Map<String, Set<ComponentParameter>>>> referencablesMap = new HashMap<>();
    /**
     * Each plugin component mapped to the components found under it.
     */
    private Map<Component, List<Component>> pluginChildrenMap = new HashMap<>();
    private String centralThemeAppId;
    private String currentTheme;
    private Integer globalPage;

    public Map<String, Map<String, Map<String, Set<ComponentParameter>>>> getReferencablesMap() {
        return referencablesMap;
    }

    public Map<Component, List<Component>> getPluginChildrenMap() {
        return pluginChildrenMap;
    }

    /**
     * Stores the map given, not a copy, so changes through either reference are seen by both.
     */
    public void setPluginChildrenMap(Map<Component, List<Component>> pluginChildrenMap) {
        this.pluginChildrenMap = pluginChildrenMap;
    }

    /**
     * Theme and global page stay null until a compile sets them, and compile sets them from the
     * compiled files only.
     */
    public String getCentralThemeAppId() {
        return centralThemeAppId;
    }

    public void setCentralThemeAppId(String centralThemeAppId) {
        this.centralThemeAppId = centralThemeAppId;
    }

    public String getCurrentTheme() {
        return currentTheme;
    }

    public void setCurrentTheme(String currentTheme) {
        this.currentTheme = currentTheme;
    }

    public Integer getGlobalPage() {
        return globalPage;
    }

    /**
     * Integer rather than int, so null means no global page is known.
     */
    public void setGlobalPage(Integer globalPage) {
        this.globalPage = globalPage;
    }
}
