package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

/**
 * The plugin a component uses: the plugin component and its children, and what it adds to the
 * component (custom attributes, action templates and positions).
 */
public class ComponentPlugin {

    private Component plugin;
    private String apiExpression;
    private Map<Component, List<Component>> allPluginsTreeGenealogy;
    private Metametadata metametadata;
    private boolean nativePlugin;
    private String pluginType;
    private String[] attributeScopes;
    private boolean central;
    private List<CustomAttribute> customAttributes = new ArrayList<>();
    private List<String> actionTemplates = new ArrayList<>();
    private List<String> actionPositions = new ArrayList<>();

    public ComponentPlugin(Component plugin, String apiExpression, Map<Component, List<Component>> allPluginsTreeGenealogy, Metametadata metametadata, boolean nativePlugin, String pluginType, String[] attributeScopes, boolean central) {
        this.plugin = plugin;
        this.apiExpression = apiExpression;
        this.allPluginsTreeGenealogy = allPluginsTreeGenealogy;
        this.metametadata = metametadata;
        this.nativePlugin = nativePlugin;
        this.pluginType = pluginType;
        this.attributeScopes = attributeScopes;
        this.central = central;
    }

    public Component getPlugin() {
        return plugin;
    }

    public String getApiExpression() {
        return apiExpression;
    }

    public Map<Component, List<Component>> getAllPluginsTreeGenealogy() {
        return allPluginsTreeGenealogy;
    }

    public boolean isNativePlugin() {
        return nativePlugin;
    }

    public String getPluginType() {
        return pluginType;
    }

    public String[] getAttributeScopes() {
        return attributeScopes;
    }

    public boolean isCentral() {
        return central;
    }

    /**
     * The plugin's name as written in source.
     */
    public String getName() {
        return plugin.getExternalIdentifier();
    }

    public List<CustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    public List<String> getActionTemplates() {
        return actionTemplates;
    }

    public List<String> getActionPositions() {
        return actionPositions;
    }

    /**
     * A property the plugin adds to the components that use it, written as group { name: value }.
     */
    public static class CustomAttribute {

        private String groupName;
        private String propertyName;
        private Property property;
        private ComponentType.ComponentProperty componentProperty;

        public CustomAttribute(String groupName, String propertyName, Property property, ComponentType.ComponentProperty componentProperty) {
            this.groupName = groupName;
            this.propertyName = propertyName;
            this.property = property;
            this.componentProperty = componentProperty;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getName() {
            return propertyName;
        }

        public Property getProperty() {
            return property;
        }

        public ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }
    }
}
