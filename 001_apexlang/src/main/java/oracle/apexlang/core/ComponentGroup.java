package oracle.apexlang.core;

/**
 * A group written in source, with the range of the whole group and of its name.
 */
public class ComponentGroup {

    private String name;
    private Range range;
    private Range nameRange;

    /**
     * range covers the whole group as written and nameRange only its name, so a message about the
     * name can point at just the name.
     */
    public ComponentGroup(String name, Range range, Range nameRange) {
        this.name = name;
        this.range = range;
        this.nameRange = nameRange;
    }

    public String getName() {
        return name;
    }

    public Range getRange() {
        return range;
    }

    public Range getNameRange() {
        return nameRange;
    }
}
