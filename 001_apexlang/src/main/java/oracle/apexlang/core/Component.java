/*
 * Models one typed component of the source tree: its parameters keyed by property id, its type,
 * its source position, its parent, its plugin and the one-to-one components found for it. Its
 * display name and external identifier are not stored but derived on each call, by looking up the
 * parameter under the external-identifier property id of its ComponentType. The one-to-one
 * constructor copies its position from an owner component, so the owner must already have a range,
 * line, column and filename. Every instance draws a number from one static counter, which gives
 * all components a single creation order.
 */
package oracle.apexlang.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apexlang.metametadata.ComponentType;

/**
 * A typed component: its parameters by property id, its place in the tree and in its source file,
 * its plugin, and the one-to-one components found for it.
 */
public class Component {

    /**
     * Components are numbered as they are created, which is their order in the source.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Set when the field is initialised, from the counter shared by every instance. The first
     * component created gets 1, the next 2, and so on. A one-to-one component made later gets a
     * later number than its owner. AtomicLong keeps the numbers distinct even when components are
     * created on several threads.
     */
    private final long insertOrder = SEQUENCE.incrementAndGet();
    private String typeId;
    private ComponentType componentType;
    private Range range;
    private int line;
    private int column;
    private String filename;
    private List<ComponentGroup> groups;
    private Map<String, ComponentRelation> possibleComponentRelations;
    /**
     * Keyed by property id, with iteration in the order of addParameter calls. Adding an id a
     * second time replaces the earlier parameter but keeps its original place in the order.
     */
    private Map<String, ComponentParameter> parameters = new LinkedHashMap<>();
    /**
     * getRelatedComponentsFound and getRelatedComponentsFoundMap both expose this live map, so
     * callers fill it directly; values come back in insertion order.
     */
    private Map<String, Component> relatedComponentsFoundMap = new LinkedHashMap<>();
    private Component parent;
    private ComponentPlugin componentPlugin;
    private PluginType pluginType;
    private String externalFilePath;
    private String externalFileHexContent;

    /**
     * A one-to-one component: it takes its place in the source from its owner.
     */
    public Component(String typeId, ComponentType componentType, String parentTypeId, Component owner, List<ComponentGroup> groups, Map<String, ComponentRelation> possibleComponentRelations) {
        // owner must be non-null with a non-null range. The new component gets the owner's start,
        // end, line, column and filename, so errors on it point at the owner's text.
        this(typeId, componentType, parentTypeId, owner.getRange().getStart(), owner.getRange().getEnd(), owner.getLine(), owner.getColumn(), owner.getFilename(), owner.getExternalIdentifier(), groups, possibleComponentRelations);
    }

    public Component(String typeId, ComponentType componentType, String parentTypeId, int rangeStart, int rangeEnd, int line, int column, String filename, String parentExternalIdentifier, List<ComponentGroup> groups, Map<String, ComponentRelation> possibleComponentRelations) {
        this.typeId = typeId;
        this.componentType = componentType;
        this.range = new Range(rangeStart, rangeEnd);
        this.line = line;
        this.column = column;
        this.filename = filename;
        this.groups = groups;
        this.possibleComponentRelations = possibleComponentRelations;
    }

    public long getInsertOrder() {
        return insertOrder;
    }

    public String getTypeId() {
        return typeId;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public String getExternalIdentifierPropertyId() {
        // Null when the component has no type; getExternalIdentifier then looks up the null key,
        // which a LinkedHashMap allows.
        return componentType == null ? null : componentType.getExternalIdentifierPropertyId();
    }

    public String getExternalIdentifier() {
        // Reads the parameter stored under the type's external-identifier property id. It returns
        // that parameter's value text, or null when no such parameter has been added.
        ComponentParameter parameter = parameters.get(getExternalIdentifierPropertyId());
        return parameter == null ? null : parameter.getValue();
    }

    public String getName() {
        // With a type whose singular name is "Page" and an external identifier "10", this gives
        // "Page 10". With no type, or a type with no name, typeId is used instead; with no
        // identifier the bare name is returned.
        String name = componentType == null || componentType.getName() == null ? typeId : componentType.getName().getSingular();
        String externalIdentifier = getExternalIdentifier();
        return externalIdentifier == null ? name : name + " " + externalIdentifier;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this component.
     */
    public Map<String, ComponentParameter> getParameters() {
        return parameters;
    }

    public void addParameter(String propertyId, ComponentParameter parameter) {
        parameters.put(propertyId, parameter);
    }

    public List<ComponentGroup> getGroups() {
        return groups;
    }

    public Map<String, ComponentRelation> getPossibleComponentRelations() {
        return possibleComponentRelations;
    }

    public Collection<Component> getRelatedComponentsFound() {
        return relatedComponentsFoundMap.values();
    }

    public Map<String, Component> getRelatedComponentsFoundMap() {
        return relatedComponentsFoundMap;
    }

    public Component getParent() {
        return parent;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    public ComponentPlugin getComponentPlugin() {
        return componentPlugin;
    }

    public void setComponentPlugin(ComponentPlugin componentPlugin) {
        this.componentPlugin = componentPlugin;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public Range getRange() {
        return range;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getFilename() {
        return filename;
    }

    public String getExternalFilePath() {
        return externalFilePath;
    }

    public void setExternalFilePath(String externalFilePath) {
        this.externalFilePath = externalFilePath;
    }

    public String getExternalFileHexContent() {
        return externalFileHexContent;
    }

    public void setExternalFileHexContent(String externalFileHexContent) {
        this.externalFileHexContent = externalFileHexContent;
    }

    @Override
    public String toString() {
        // Gives the same text as getName, so logs and messages show e.g. "Page 10".
        return getName();
    }
}
