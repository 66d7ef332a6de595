/*
 * Describes one node of an APEXlang document's outline tree, such as a component, group, property,
 * name or value, with its range, offsets, display name, detail and language. A whole tree is built
 * from one root Builder: newChild attaches child builders, and building a node builds its
 * children, links them to it and sorts them by start offset. clone makes a filtered copy that
 * keeps the nodes a predicate accepts and drops each rejected node with its whole subtree.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.metametadata.Property;

public class APEXLangDocumentNode {
    public enum NodeType {
        COMPONENT,
        GROUP,
        TEXT_PROPERTY,
        NUMERIC_PROPERTY,
        BOOLEAN_PROPERTY,
        LOV_PROPERTY,
        ARRAY_PROPERTY,
        COMPONENT_TYPE,
        COMPONENT_NAME,
        GROUP_NAME,
        PROPERTY_NAME,
        PROPERTY_VALUE,
    }
    private final NodeType nodeType;
    private final Component component;
    private final ComponentParameter componentParameter;
    private final String propertyId;
    /**
     * Must be set together with propertyId; the constructor rejects a node that has only one of
     * the two.
     */
    private final Property property;
    private final APEXLangRange range;
    private final int startOffset;
    private final int endOffset;
    private final String name;
    private final String detail;
    /**
     * The values "sql" and "plsql" mark Oracle SQL content for isOracleSql; other values, or null,
     * do not.
     */
    private final String language;
    /**
     * Null for the root node.
     */
    private final APEXLangDocumentNode parent;
    /**
     * Kept sorted by startOffset once the node is built.
     */
    private final List<APEXLangDocumentNode> children;


    public NodeType nodeType() {
        return nodeType;
    }

    Component component() {
        return component;
    }

    ComponentParameter componentParameter() {
        return componentParameter;
    }

    String propertyId() {
        return propertyId;
    }

    Property property() {
        return property;
    }

    public APEXLangRange range() {
        return range;
    }

    // Same as range()
    @Deprecated
    public APEXLangRange range2() {
        return range;
    }

    public int startOffset() {
        return startOffset;
    }

    public int endOffset() {
        return endOffset;
    }

    public String name() {
        return name;
    }

    public String detail() {
        return detail;
    }

    public String language() {
        return language;
    }

    public boolean isOracleSql() {
        return "sql".equals(language) || "plsql".equals(language);
    }

    public APEXLangDocumentNode parent() {
        return parent;
    }

    /**
     * Returns a read-only view, so callers cannot change the tree through it.
     */
    public List<APEXLangDocumentNode> children() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Children are built only after this node's fields are set, so each child can be given this
     * node as its parent. The stable sort puts offsets 40, 10 in the order 10, 40 and keeps equal
     * offsets as added. The property check runs last, after the subtree exists.
     */
    private APEXLangDocumentNode(final Builder builder) {
        nodeType = builder.nodeType;
        component = builder.component;
        componentParameter = builder.componentParameter;
        propertyId = builder.propertyId;
        property = builder.property;
        range = builder.range;
        startOffset = builder.startOffset;
        endOffset = builder.endOffset;
        name = builder.name;
        detail = builder.detail;
        language = builder.language;
        parent = builder.parent;
        children = new ArrayList<>();
        builder.children.forEach(childBuilder -> children.add(childBuilder.parent(this).build()));
        children.sort(Comparator.comparingInt(o -> o.startOffset));
        if ((property == null) != (propertyId == null)) {
            throw new IllegalStateException("property/propertyId mismatch");
        }
    }

    /**
     * Copies the fields but not the children; the copy keeps the parent of the node it copies,
     * which is a node of the source tree.
     */
    private APEXLangDocumentNode(APEXLangDocumentNode node) {
        nodeType = node.nodeType;
        component = node.component;
        componentParameter = node.componentParameter;
        propertyId = node.propertyId;
        property = node.property;
        range = node.range;
        startOffset = node.startOffset;
        endOffset = node.endOffset;
        name = node.name;
        detail = node.detail;
        language = node.language;
        parent = node.parent;
        children = new ArrayList<>();
    }

    /**
     * Returns null when checkFn rejects this node; otherwise it returns a copy whose children are
     * the accepted clones of the original children, in their existing order.
     */
    APEXLangDocumentNode clone(Function<APEXLangDocumentNode, Boolean> checkFn) {
        APEXLangDocumentNode cloned = null;
        if (checkFn.apply(this)) {
            cloned = new APEXLangDocumentNode(this);
            for (APEXLangDocumentNode child : children) {
                APEXLangDocumentNode cloneChild = child.clone(checkFn);
                if (cloneChild != null) {
                    cloned.children.add(cloneChild);
                }
            }
        }
        return cloned;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private NodeType nodeType;
        private Component component;
        private ComponentParameter componentParameter;
        private String propertyId;
        private Property property;
        private APEXLangRange range;
        private int startOffset;
        private int endOffset;
        private String name;
        private String detail;
        private String language;
        private APEXLangDocumentNode parent;
        /**
         * Child builders, built only when this builder's node is built.
         */
        private final List<Builder> children = new ArrayList<>();

        /**
         * Private, so builders come only from builder() or newChild().
         */
        private Builder() {
        }

        public APEXLangDocumentNode build() {
            return new APEXLangDocumentNode(this);
        }

        /**
         * The child is registered at once, and the returned builder can be filled in afterwards up
         * to the parent's build.
         */
        public Builder newChild() {
            Builder childBuilder = new Builder();
            children.add(childBuilder);
            return childBuilder;
        }

        /**
         * Private because only the parent node's constructor sets the parent link.
         */
        private Builder parent(APEXLangDocumentNode parent) {
            this.parent = parent;
            return this;
        }

        public Builder nodeType(NodeType nodeType) {
            this.nodeType = nodeType;
            return this;
        }

        /**
         * The component, parameter and property setters are package-private, so only this package
         * attaches compiler data to nodes.
         */
        Builder component(Component component) {
            this.component = component;
            return this;
        }

        Builder componentParameter(ComponentParameter componentParameter) {
            this.componentParameter = componentParameter;
            return this;
        }

        Builder propertyId(String propertyId) {
            this.propertyId = propertyId;
            return this;
        }

        Builder property(Property property) {
            this.property = property;
            return this;
        }

        public Builder range(APEXLangRange range) {
            this.range = range;
            return this;
        }

        // Same as range(APEXLangRange)
        @Deprecated
        public Builder range2(APEXLangRange range) {
            this.range = range;
            return this;
        }

        public Builder startOffset(int startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder endOffset(int endOffset) {
            this.endOffset = endOffset;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }
    }
}
