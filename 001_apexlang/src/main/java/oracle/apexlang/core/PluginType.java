/*
 * Holds the resolved plugin type name and the id of the property it came from, returned exactly as
 * passed to the constructor.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

/**
 * The plugin type a component's plugin property resolved to.
 */
public class PluginType {

    private String type;
    private String propertyId;

    public PluginType(String type, String propertyId, ComponentType.Api api) {
        this.type = type;
        this.propertyId = propertyId;
    }

    public String getType() {
        return type;
    }

    public String getPropertyId() {
        return propertyId;
    }
}
