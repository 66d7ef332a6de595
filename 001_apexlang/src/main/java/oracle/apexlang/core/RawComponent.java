/*
 * Collects one component as the parser meets it, before its type and parameters are checked. The
 * constructor takes the type name and position. The parent and the external identifier's text and
 * ranges arrive later through setters, so they stay null until then. The parameter and group lists
 * start empty and are returned live, so the parser adds to them in source order.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A component as written in source, before its type and parameters are checked.
 */
public class RawComponent {

    private String componentTypeName;
    private String filename;
    private int line;
    private int column;
    /**
     * Raw character offsets; unlike the other spans here they are not wrapped in a Range.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Null for a component with no enclosing component.
     */
    private RawComponent parent;
    /**
     * In ParsingUtil's terms, the whole span runs from the type keyword to the end of the id, the
     * key span covers the keyword and the value span covers the id itself.
     */
    private Range externalIdentifierRange;
    private Range externalIdentifierKeyRange;
    private Range externalIdentifierValueRange;
    private String externalIdentifierValue;
    /**
     * getRawParameters returns this list itself, so the order of appends is the order later stages
     * see.
     */
    private List<RawParameter> rawParameters = new ArrayList<>();
    private List<ComponentGroup> componentGroups = new ArrayList<>();

    public RawComponent(String componentTypeName, String filename, int line, int column, int rangeStart, int rangeEnd) {
        this.componentTypeName = componentTypeName;
        this.filename = filename;
        this.line = line;
        this.column = column;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public String getComponentTypeName() {
        return componentTypeName;
    }

    public String getFilename() {
        return filename;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public RawComponent getParent() {
        return parent;
    }

    public void setParent(RawComponent parent) {
        this.parent = parent;
    }

    public Range getExternalIdentifierRange() {
        return externalIdentifierRange;
    }

    public void setExternalIdentifierRange(Range externalIdentifierRange) {
        this.externalIdentifierRange = externalIdentifierRange;
    }

    public Range getExternalIdentifierKeyRange() {
        return externalIdentifierKeyRange;
    }

    public void setExternalIdentifierKeyRange(Range externalIdentifierKeyRange) {
        this.externalIdentifierKeyRange = externalIdentifierKeyRange;
    }

    public Range getExternalIdentifierValueRange() {
        return externalIdentifierValueRange;
    }

    public void setExternalIdentifierValueRange(Range externalIdentifierValueRange) {
        this.externalIdentifierValueRange = externalIdentifierValueRange;
    }

    public String getExternalIdentifierValue() {
        return externalIdentifierValue;
    }

    public void setExternalIdentifierValue(String externalIdentifierValue) {
        this.externalIdentifierValue = externalIdentifierValue;
    }

    public List<RawParameter> getRawParameters() {
        return rawParameters;
    }

    public List<ComponentGroup> getComponentGroups() {
        return componentGroups;
    }
}
