/*
 * Wraps one text version of an .apx document. The constructor compiles it once through the shared
 * application state and keeps three things: the result, the components whose filename matches the
 * document's relative path, and a table of line-start offsets. Each query then reads only that
 * stored state. Messages filter the compile alerts and add import errors. The outline walks the
 * kept components into a node tree, turning offsets into line and character positions through the
 * line table. The code action looks for a filename-mismatch warning, and the substitution lookups
 * scan the raw text with a regular expression.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentGroup;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Range;
import oracle.apexlang.metametadata.PropertyType;

/**
 * One version of an open document of the application: compiled once against the application
 * state, it gives the document's diagnostics, outline, code actions and substitution strings.
 */
public class APEXLangDocumentState {

    /**
     * Matches &NAME. where the name holds letters, digits, underscore or dollar; group 1 is the
     * name. The trailing period is required, so &APP_ID with no period gives no substitution.
     */
    private static final Pattern SUBSTITUTION = Pattern.compile("&([A-Za-z0-9_$]+)\\.");

    private final String text;
    private final URI uri;
    private final APEXLangApplicationState app;
    /**
     * Compared with the compiler's filenames to pick out this document's components, errors and
     * warnings from a compile that covers the whole application.
     */
    private final String relativePath;
    private final APEXLangCompilationResult result;
    // The components written in this document; empty when it does not compile.
    private final List<Component> documentComponents;
    /**
     * Entry i is the offset of the first character of line i. Entry 0 is always 0, and a text
     * ending in a newline gets a last entry equal to its length: "ab\ncd\n" gives {0, 3, 6}.
     */
    private final int[] lineStarts;

    /**
     * Nothing is recompiled after construction, so a changed text needs a new instance; the logger
     * is passed only to the compile.
     */
    public APEXLangDocumentState(String text, int version, URI uri, APEXLangApplicationState app, System.Logger logger) {
        this.text = text;
        this.uri = uri;
        this.app = app;
        // uri.getPath() gives the decoded path, so escaped characters in the URI are resolved
        // before the application state makes it relative.
        this.relativePath = app.getRelativeFilePath(uri.getPath());
        // Null when the compile failed; the failure is logged by compile.
        this.result = app.compile(uri, text, logger);
        // The filter keeps the compiler's order of components, and addComponent later searches
        // this same list for each component's children.
        this.documentComponents = result == null ? List.of() : result.getComponentsParameters().stream()
                .filter(c -> relativePath.equals(c.getFilename())).toList();
        // The offset at which each line starts
        this.lineStarts = IntStream.concat(IntStream.of(0), IntStream.range(0, text.length())
                .filter(i -> text.charAt(i) == '\n').map(i -> i + 1)).toArray();
    }

    /**
     * The document's compile errors and warnings, then the last import's errors for its file.
     */
    public List<APEXLangMessage> getMessages() {
        List<APEXLangMessage> messages = new ArrayList<>();
        if (result != null) {
            // Errors come before warnings in the list, and alerts raised in other files of the
            // compile are dropped.
            Stream.concat(Stream.of(result.getErrors()), Stream.of(result.getWarnings()))
                    .filter(alert -> relativePath.equals(alert.getFilename()))
                    .forEach(alert -> messages.add(app.convertAlertToMessage(alert)));
        }
        // Import errors are added even when the compile failed, so a document that no longer
        // compiles still shows the last import's problems.
        app.getImportErrors(relativePath).forEach(error -> messages.add(app.convertAlertToMessage(error)));
        return messages;
    }

    /**
     * One node per top-level component of the document, holding its groups, properties and child
     * components; empty when the document does not compile.
     */
    public List<APEXLangDocumentNode> getOutline() {
        List<APEXLangDocumentNode> outline = new ArrayList<>();
        for (Component component : documentComponents) {
            // A component is a root here when it has no parent, or when its parent is written in
            // another file; otherwise it is reached as a child through addComponent.
            if (component.getParent() == null || !relativePath.equals(component.getParent().getFilename())) {
                APEXLangDocumentNode.Builder builder = APEXLangDocumentNode.builder();
                addComponent(builder, component);
                outline.add(builder.build());
            }
        }
        return outline;
    }

    /**
     * Fills one builder and recurses. The order of nodes is: the component, its type-name node,
     * its group nodes, the properties not written in a group and, last, the child components. The
     * outline test's page relies on that order.
     */
    private void addComponent(APEXLangDocumentNode.Builder builder, Component component) {
        int start = component.getRange().getStart();
        String typeName = component.getComponentType().getName().getSingular();
        // Only the component's end is widened by one here; group and property ranges below pass
        // their ends unchanged.
        node(builder, APEXLangDocumentNode.NodeType.COMPONENT, start, component.getRange().getEnd() + 1)
                .name(component.getName()).detail(typeName).component(component);
        // The type-name node covers the first typeName.length() characters of the component: a
        // "page" starting at offset 10 spans 10 to 14.
        node(builder.newChild(), APEXLangDocumentNode.NodeType.COMPONENT_TYPE, start, start + typeName.length())
                .name(typeName);
        // A null group list counts as empty, so the loops below need no null checks.
        List<ComponentGroup> groups = component.getGroups() == null ? List.of() : component.getGroups();
        List<APEXLangDocumentNode.Builder> groupBuilders = new ArrayList<>();
        for (ComponentGroup group : groups) {
            APEXLangDocumentNode.Builder groupBuilder = node(builder.newChild(), APEXLangDocumentNode.NodeType.GROUP,
                    group.getRange().getStart(), group.getRange().getEnd()).name(group.getName());
            node(groupBuilder.newChild(), APEXLangDocumentNode.NodeType.GROUP_NAME,
                    group.getNameRange().getStart(), group.getNameRange().getEnd()).name(group.getName());
            // groupBuilders keeps the same index as groups, so a group range found in the property
            // loop maps straight to its builder.
            groupBuilders.add(groupBuilder);
        }
        for (Map.Entry<String, ComponentParameter> entry : component.getParameters().entrySet()) {
            ComponentParameter parameter = entry.getValue();
            // An external identifier, such as the 1 in page 1, becomes a COMPONENT_NAME node over
            // its value. Parameters that are neither external identifiers nor written in the
            // source get no node.
            if (parameter.isExternalIdentifier()) {
                Range value = parameter.getValueRange();
                node(builder.newChild(), APEXLangDocumentNode.NodeType.COMPONENT_NAME, value.getStart(), value.getEnd())
                        .name(parameter.getValue());
            } else if (parameter.isWrittenInSource()) {
                // A property written inside a group is that group's child.
                APEXLangDocumentNode.Builder parent = builder;
                for (int i = 0; i < groups.size(); i++) {
                    Range range = groups.get(i).getRange();
                    // A property belongs to a group when its key starts at or after the group's
                    // start and before its end. The loop does not stop at a match, so if ranges
                    // overlap the last matching group wins.
                    if (range.getStart() <= parameter.getKeyRange().getStart() && parameter.getKeyRange().getStart() < range.getEnd()) {
                        parent = groupBuilders.get(i);
                    }
                }
                addProperty(parent.newChild(), entry.getKey(), parameter);
            }
        }
        for (Component child : documentComponents) {
            if (child.getParent() == component) {
                // Children are matched by identity with this component, and each one recurses with
                // its own child builder.
                addComponent(builder.newChild(), child);
            }
        }
    }

    /**
     * Picks the node type in priority order: an array value wins over an LOV, an LOV over a
     * boolean data type, and integer or number become numeric. Anything else is text, so
     * parentRegion, which has an LOV, is an LOV_PROPERTY whatever its data type.
     */
    private void addProperty(APEXLangDocumentNode.Builder builder, String propertyId, ComponentParameter parameter) {
        // The property type is dereferenced below on every path, so every property's type name
        // must be present in the metadata map.
        PropertyType propertyType = app.getMetaMetaData().getPropertyTypes().get(parameter.getProperty().getType());
        APEXLangDocumentNode.NodeType nodeType;
        if (parameter.getData() instanceof APEXLangArrayDataType) {
            nodeType = APEXLangDocumentNode.NodeType.ARRAY_PROPERTY;
        } else if (parameter.getProperty().getLov() != null) {
            nodeType = APEXLangDocumentNode.NodeType.LOV_PROPERTY;
        } else if ("boolean".equals(propertyType.getDataType())) {
            nodeType = APEXLangDocumentNode.NodeType.BOOLEAN_PROPERTY;
        } else if ("integer".equals(propertyType.getDataType()) || "number".equals(propertyType.getDataType())) {
            nodeType = APEXLangDocumentNode.NodeType.NUMERIC_PROPERTY;
        } else {
            nodeType = APEXLangDocumentNode.NodeType.TEXT_PROPERTY;
        }
        Range key = parameter.getKeyRange();
        Range value = parameter.getValueRange();
        String name = parameter.getProperty().getName();
        // The property node spans from its key start to its value end. Language is set only for
        // multi-line property types, so single-line values get null.
        node(builder, nodeType, key.getStart(), value.getEnd()).name(name).detail(parameter.getValue())
                .language(propertyType.isMultiLine() ? propertyType.getLanguage() : null)
                .componentParameter(parameter).propertyId(propertyId).property(parameter.getProperty());
        node(builder.newChild(), APEXLangDocumentNode.NodeType.PROPERTY_NAME, key.getStart(), key.getEnd()).name(name);
        node(builder.newChild(), APEXLangDocumentNode.NodeType.PROPERTY_VALUE, value.getStart(), value.getEnd())
                .name(parameter.getValue());
    }

    /**
     * Returns the builder it was given, so callers can chain name, detail and the other setters.
     */
    private APEXLangDocumentNode.Builder node(APEXLangDocumentNode.Builder builder, APEXLangDocumentNode.NodeType nodeType,
                                              int startOffset, int endOffset) {
        int startLine = line(startOffset);
        int endLine = line(endOffset);
        return builder.nodeType(nodeType).startOffset(startOffset).endOffset(endOffset)
                .range(new APEXLangRange(startLine, startOffset - lineStarts[startLine], endLine, endOffset - lineStarts[endLine]));
    }

    private int line(int offset) {
        int line = 0;
        while (line + 1 < lineStarts.length && lineStarts[line + 1] <= offset) {
            line++;
        }
        return line;
    }

    /**
     * For a page file whose name differs from its page number or alias, the action renaming it to
     * p&lt;number&gt;[-&lt;alias&gt;].apx.
     */
    public List<APEXLangCodeActionItem> getCodeActions() {
        // A failed compile gives neither warnings nor components, so the method returns an empty
        // list.
        boolean mismatch = result != null && Stream.of(result.getWarnings())
                .anyMatch(w -> w.getWarningType() == APEXLangWarning.WarningType.FILENAME_MISMATCH
                        && relativePath.equals(w.getFilename()));
        // Only the first page component of the document is used.
        Component page = documentComponents.stream()
                .filter(c -> "page".equals(c.getComponentType().getName().getSingular())).findFirst().orElse(null);
        if (!mismatch || page == null) {
            return List.of();
        }
        // The alias is the first parameter whose component property is named alias; parameters
        // without a component property are skipped.
        String alias = page.getParameters().values().stream()
                .filter(cp -> cp.getComponentProperty() != null && "alias".equals(cp.getComponentProperty().getPropertyName()))
                .map(ComponentParameter::getValue).findFirst().orElse(null);
        // External identifier 3 with no alias gives p3.apx; with alias Home it gives p3-home.apx,
        // the alias lower-cased.
        String fileName = "p" + page.getExternalIdentifier() + (alias == null ? "" : "-" + alias.toLowerCase()) + ".apx";
        // The new name in the document's own URI text, so both URIs have the same form
        APEXLangFileChange change = APEXLangFileChange.builder().oldUri(uri).newUri(URI.create(uri.toString().replaceFirst("[^/]*$", fileName))).build();
        return List.of(APEXLangCodeActionItem.builder()
                .title(ApexLangMessages.format(ApexLangMessages.RENAME_FILE, fileName))
                .kind("quickfix")
                .fileChanges(List.of(change))
                .build());
    }

    /**
     * The flags of the substitution string &amp;NAME. written at the offset, or null when there is
     * none or it is not a built-in one.
     */
    public Map<String, Boolean> getSubstitutionDefinition(int offset) {
        // The name is mapped to its definition key before the lookup, so several names can share
        // one definition; a name with no entry gives null.
        String name = substitutionAt(offset);
        return name == null ? null : app.getApexSubstitutionDefinitions().get(app.getApexSubstitutionDefinitionKey(name));
    }

    /**
     * The description of the substitution string &amp;NAME. written at the offset; a name that is not
     * built-in is described as an item. Null when there is none at the offset.
     */
    public String getSubstitutionDescription(int offset) {
        String name = substitutionAt(offset);
        if (name == null) {
            return null;
        }
        // Whether a name is built in is decided by the definition lookup. A name without a
        // definition, such as the item P1_NAME, gets the DEFAULT message formatted with the name.
        if (getSubstitutionDefinition(offset) == null) {
            return ApexLangMessages.format(ApexLangMessages.DEFAULT, name);
        }
        // A built-in name takes its description from the message bundle under the same key used
        // for its definition.
        return ApexLangMessages.getString(app.getApexSubstitutionDefinitionKey(name));
    }

    /**
     * Rescans the whole text from the start on each call. The offset hits a match from its & up to
     * and including the period: &APP_ID. at offset 10 covers offsets 10 to 17 and gives APP_ID.
     */
    private String substitutionAt(int offset) {
        Matcher matcher = SUBSTITUTION.matcher(text);
        while (matcher.find()) {
            if (matcher.start() <= offset && offset < matcher.end()) {
                return matcher.group(1);
            }
        }
        return null;
    }
}
