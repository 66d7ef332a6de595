package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

/**
 * A one-to-one child type of a component type, with the rule under which it exists.
 */
public class ComponentRelation {

    private ComponentType componentType;
    private ComponentType.DependingOn dependingOn;

    /**
     * Both values are stored as given and neither is checked here.
     */
    public ComponentRelation(ComponentType componentType, ComponentType.DependingOn dependingOn) {
        this.componentType = componentType;
        this.dependingOn = dependingOn;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public ComponentType.DependingOn getDependingOn() {
        return dependingOn;
    }
}
