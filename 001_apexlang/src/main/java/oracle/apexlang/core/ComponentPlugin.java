/*
 * Describes the plugin a component uses, and turns the plugin's child components into what the
 * plugin adds to that component. The constructor looks up the plugin's children in the genealogy
 * map and sorts each child into custom attributes, action templates or action positions by the
 * types that the metametadata's plugin settings name. An attribute child becomes a
 * CustomAttribute: a Property and ComponentProperty built from its settings and bound to a
 * numbered p_attribute API parameter. Everything is computed once at construction; afterwards the
 * lists can be read through the getters.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Plugins;
import oracle.apexlang.metametadata.Property;

/**
 * The plugin a component uses: the plugin component and its children, and what it adds to the
 * component (custom attributes, action templates and positions).
 */
public class ComponentPlugin {

    /**
     * The plugin's own component; its external identifier serves as the plugin's name.
     */
    private Component plugin;
    private Map<Component, List<Component>> allPluginsTreeGenealogy;
    private boolean nativePlugin;
    private String pluginType;
    private String[] attributeScopes;
    private boolean central;
    private List<CustomAttribute> customAttributes = new ArrayList<>();
    private List<String> actionTemplates = new ArrayList<>();
    private List<String> actionPositions = new ArrayList<>();

    public ComponentPlugin(Component plugin, String apiExpression, Map<Component, List<Component>> allPluginsTreeGenealogy, Metametadata metametadata, boolean nativePlugin, String pluginType, String[] attributeScopes, boolean central) {
        this.plugin = plugin;
        this.allPluginsTreeGenealogy = allPluginsTreeGenealogy;
        this.nativePlugin = nativePlugin;
        this.pluginType = pluginType;
        this.attributeScopes = attributeScopes;
        this.central = central;
        // A null genealogy map, or a plugin with no entry in it, means no children, and all three
        // lists stay empty.
        List<Component> children = allPluginsTreeGenealogy == null ? null : allPluginsTreeGenealogy.get(plugin);
        // Called before the early return, so metametadata must be non-null even when there are no
        // children.
        Plugins plugins = metametadata.getPlugins();
        int attributeCount = 0;
        if (children == null || plugins == null) {
            return;
        }
        for (Component child : children) {
            if (isOfType(child, plugins.getAttributes())) {
                // The count goes up only for attribute children, and before the call, so positions
                // start at 1. An attribute that addCustomAttribute later drops still uses up its
                // number. For children [attribute A, template T, attribute B], A gets 1 and B gets
                // 2.
                addCustomAttribute(child, metametadata, ++attributeCount);
            } else if (isOfType(child, plugins.getActionTemplates())) {
                // Template and position children contribute only their external identifier, which
                // may be null.
                actionTemplates.add(child.getExternalIdentifier());
            } else if (isOfType(child, plugins.getActionPositions())) {
                actionPositions.add(child.getExternalIdentifier());
            }
        }
    }

    private static boolean isOfType(Component child, Plugins.Events childType) {
        // A plugin setting that is not configured matches no child; child.getTypeId() must be
        // non-null.
        return childType != null && child.getTypeId().equals(childType.getComponentTypeId());
    }

    /**
     * An attribute component of the plugin becomes a property, written in the group and under the
     * name it gives, when its scope is one of this plugin use's attribute scopes. Its settings are
     * read by their property names: group, type (a property type), scope, required and
     * defaultValue. The value is passed as the plugin's attribute of the attribute's position.
     */
    private void addCustomAttribute(Component attribute, Metametadata metametadata, int position) {
        Map<String, ComponentParameter> settings = new HashMap<>();
        for (Map.Entry<String, ComponentParameter> parameter : attribute.getParameters().entrySet()) {
            // Turns property ids into property names, so the checks below can use "scope", "group"
            // and the like. Ids unknown to the metametadata are dropped. If two ids map to the
            // same name, the one iterated later wins.
            Property setting = metametadata.getProperties().get(parameter.getKey());
            if (setting != null) {
                settings.put(setting.getName(), parameter.getValue());
            }
        }
        String scope = settings.containsKey("scope") ? settings.get("scope").getValue() : null;
        // The scope filter applies only when both the plugin use and the attribute give a scope,
        // so an attribute with no scope is always kept.
        if (attributeScopes != null && scope != null && !Arrays.asList(attributeScopes).contains(scope)) {
            return;
        }
        // Without both group and type the attribute cannot be placed or typed, so it is skipped
        // and adds nothing.
        if (!settings.containsKey("group") || !settings.containsKey("type")) {
            return;
        }
        Property property = new Property();
        property.setName(attribute.getExternalIdentifier());
        property.setGroupName(settings.get("group").getValue());
        property.setType(settings.get("type").getValue());
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        // True only for boolean data holding true; a string value such as "true" leaves the
        // attribute optional.
        componentProperty.setIsRequired(settings.containsKey("required") && settings.get("required").getData() instanceof APEXLangBooleanDataType required && required.booleanValue());
        componentProperty.setDefaultValue(settings.containsKey("defaultValue") ? settings.get("defaultValue").getValue() : null);
        ComponentType.ApiParameter apiParameter = new ComponentType.ApiParameter();
        // Two-digit zero-padded: position 3 gives "p_attribute_03", while 100 gives
        // "p_attribute_100".
        apiParameter.setName(String.format("p_attribute_%02d", position));
        apiParameter.setDataType("string");
        componentProperty.setApiParameter(apiParameter);
        customAttributes.add(new CustomAttribute(property.getGroupName(), property.getName(), property, componentProperty));
    }

    public Component getPlugin() {
        return plugin;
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
        // Null when the plugin component has no external identifier.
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

        /**
         * groupName and propertyName repeat the Property's group name and name, so finders don't
         * need to open the Property.
         */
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

        /**
         * Same value as getPropertyName.
         */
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
