/*
 * Holds one property value of a component: its typed data, the offsets of its key and of its
 * value, its line and column, and the property metadata that gave it meaning. Its text form and
 * its LOV scope are derived from the data and from the component property when asked for. A
 * Component stores these under property ids and reads its external identifier back through
 * getValue.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;

/**
 * A typed value of one property of a component, with where it was written.
 */
public class ComponentParameter {

    private Component component;
    private APEXLangDataType data;
    /**
     * keyRange and valueRange are built from the raw offsets passed in; getRange joins them from
     * key start to value end.
     */
    private Range keyRange;
    private Range valueRange;
    private int line;
    private int column;
    /**
     * False for a parameter the compiler made up, for example one filled from a default rather
     * than typed by the user.
     */
    private boolean writtenInSource;
    private Property property;
    private boolean externalIdentifier;
    private ComponentType.ComponentProperty componentProperty;
    private List<APEXLangSuggestion> suggestions;
    private boolean multilineFile;

    public ComponentParameter(Component component, APEXLangDataType data, int keyStart, int keyEnd, int valueStart, int valueEnd, int line, int column, boolean writtenInSource, boolean implicitGroup, Property property, boolean customAttribute, boolean externalIdentifier, ComponentType.ComponentProperty componentProperty, List<APEXLangSuggestion> suggestions) {
        // Delegates to the full constructor with multilineFile false.
        this(component, data, keyStart, keyEnd, valueStart, valueEnd, line, column, writtenInSource, implicitGroup, property, customAttribute, externalIdentifier, componentProperty, suggestions, false);
    }

    public ComponentParameter(Component component, APEXLangDataType data, int keyStart, int keyEnd, int valueStart, int valueEnd, int line, int column, boolean writtenInSource, boolean implicitGroup, Property property, boolean customAttribute, boolean externalIdentifier, ComponentType.ComponentProperty componentProperty, List<APEXLangSuggestion> suggestions, boolean multilineFile) {
        this.component = component;
        this.data = data;
        this.keyRange = new Range(keyStart, keyEnd);
        this.valueRange = new Range(valueStart, valueEnd);
        this.line = line;
        this.column = column;
        this.writtenInSource = writtenInSource;
        this.property = property;
        this.externalIdentifier = externalIdentifier;
        this.componentProperty = componentProperty;
        // Stored as given; setSuggestions replaces the whole list rather than adding to it.
        this.suggestions = suggestions;
        this.multilineFile = multilineFile;
    }

    public Component getComponent() {
        return component;
    }

    public APEXLangDataType getData() {
        return data;
    }

    public String getValue() {
        // Null when there is no data; otherwise the data type's own toString.
        // Component.getExternalIdentifier and toString both rely on this.
        return data == null ? null : data.toString();
    }

    public Property getProperty() {
        return property;
    }

    public ComponentType.ComponentProperty getComponentProperty() {
        return componentProperty;
    }

    /**
     * The scope of the component reference this property holds, or null.
     */
    public String getScope() {
        // Null unless both a component property and its LOV exist; otherwise the LOV's scope.
        return componentProperty == null || componentProperty.getLov() == null ? null : componentProperty.getLov().getScope();
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<APEXLangSuggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public Range getKeyRange() {
        return keyRange;
    }

    public Range getValueRange() {
        return valueRange;
    }

    /**
     * From the start of the key to the end of the value.
     */
    public Range getRange() {
        // Builds a new Range on every call, so changing the result has no effect on this
        // parameter. It assumes the key comes before the value in the source.
        return new Range(keyRange.getStart(), valueRange.getEnd());
    }

    public boolean isWrittenInSource() {
        return writtenInSource;
    }

    public boolean isExternalIdentifier() {
        return externalIdentifier;
    }

    public boolean isMultilineFile() {
        return multilineFile;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
