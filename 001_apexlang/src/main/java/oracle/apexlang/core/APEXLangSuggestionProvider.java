/*
 * Computes editor completions at a character offset of one file by recompiling the whole file map
 * and inspecting the result. If the text before the cursor on its line is a "key:",
 * getValueSuggestions offers values for the parameter or error on that line. Otherwise the
 * innermost component around the offset yields its unwritten properties, its groups and the child
 * types the parent rule allows.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

/**
 * Completion suggestions at an offset of a source file.
 */
public class APEXLangSuggestionProvider {

    // The text of the line before the offset is "key:" and maybe part of a value
    private static final Pattern VALUE_POSITION = Pattern.compile("^\\s*[a-zA-Z_][a-zA-Z0-9_\\-]*\\s*:.*$");

    private APEXLangCompiler compiler;
    private Map<String, APEXAppFile> fileMap;
    private APEXLangCompilerContext context;
    private String fileName;
    private int offset;
    /**
     * Decides whether a component type may be written as a child of a given component, used to
     * list component suggestions.
     */
    private BiPredicate<Component, ComponentType> parentRule;

    public APEXLangSuggestionProvider(APEXLangCompiler compiler, Map<String, APEXAppFile> fileMap, APEXLangCompilerContext context, String fileName, int offset, BiPredicate<Component, ComponentType> parentRule, APEXLangNativePluginsLoader pluginsLoader) {
        this.compiler = compiler;
        this.fileMap = fileMap;
        this.context = context;
        this.fileName = fileName;
        this.offset = offset;
        this.parentRule = parentRule;
    }

    /**
     * The file map is compiled against a copy of the context, so the edited file's identifiers
     * replace its older ones while the caller's context stays as it was. On a "key:" line the
     * value choices are given, elsewhere what may be written in the innermost component or group.
     */
    public List<APEXLangSuggestion> getSuggestions() {
        APEXLangCompilerContext ctx = new APEXLangCompilerContext();
        if (context != null) {
            ctx.getReferencablesMap().putAll(context.getReferencablesMap());
            // Only the outer referencables map is copied; its inner maps and the plugin children
            // map are the same objects as the caller's.
            ctx.setPluginChildrenMap(context.getPluginChildrenMap());
        }
        APEXLangCompilationResult result = compiler.compile(fileMap, ctx);
        if (context != null) {
            // compile read theme and global page from these files only
            ctx.setCentralThemeAppId(context.getCentralThemeAppId());
            ctx.setCurrentTheme(context.getCurrentTheme());
            ctx.setGlobalPage(context.getGlobalPage());
        }

        String source = fileMap.get(fileName).getContentString();
        // The offset is clamped to 0..length, so 500 in a 120-character source acts as 120.
        int end = Math.min(Math.max(offset, 0), source.length());
        // With no earlier newline lastIndexOf returns -1, so lineStart is 0. For source "a\nb: c"
        // and end 6, the newline is at 1 and lineStart is 2.
        int lineStart = source.lastIndexOf('\n', end - 1) + 1;
        // Lines are 1-based: the example has one newline before lineStart, so line is 2.
        int line = (int) source.substring(0, lineStart).chars().filter(c -> c == '\n').count() + 1;

        // Only the text from line start to the cursor is tested, so "b: c" matches while "b",
        // before the colon, does not.
        if (VALUE_POSITION.matcher(source.substring(lineStart, end)).matches()) {
            return getValueSuggestions(result, ctx, line);
        }

        Component component = null;
        for (Component c : result.getComponentsParameters()) {
            // A component encloses the cursor when it starts before end and ends at or after it;
            // the one with the latest start is the innermost.
            if (fileName.equals(c.getFilename()) && c.getRange().getStart() < end && end <= c.getRange().getEnd()
                    && (component == null || c.getRange().getStart() > component.getRange().getStart())) {
                component = c;
            }
        }
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        if (component == null) {
            return suggestions;
        }
        String groupName = null;
        if (component.getGroups() != null) {
            for (ComponentGroup group : component.getGroups()) {
                // The cursor must be past the group's name and before the group's end; if several
                // groups match, the last in the list wins.
                if (group.getNameRange().getEnd() < end && end < group.getRange().getEnd()) {
                    groupName = group.getName();
                }
            }
        }

        Metametadata mmd = compiler.getMetametadata();
        Group defaultGroup = mmd.getGroups().get(component.getComponentType().getDefaultGroupId());
        // Properties come only from the group the cursor is in, else from the default group, else
        // from a group with an empty name.
        String propertiesGroup = groupName != null ? groupName : defaultGroup != null ? defaultGroup.getName() : "";
        Set<String> groups = new LinkedHashSet<>();
        // Properties of one-to-one components are written in their owner
        List<Component> owners = new ArrayList<>(List.of(component));
        owners.addAll(component.getRelatedComponentsFound());
        for (Component owner : owners) {
            for (Map.Entry<String, ComponentType.ComponentProperty> entry : owner.getComponentType().getProperties().entrySet()) {
                Property property = mmd.getProperties().get(entry.getKey());
                Group group = property == null ? null : mmd.getGroups().get(property.getGroupId());
                // A property with no metadata entry or group, or whose dependingOn rule fails for
                // this owner, is neither suggested nor adds a group.
                if (group == null || !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(owner, entry.getValue().getDependingOn(), mmd)) {
                    continue;
                }
                ComponentParameter parameter = owner.getParameters().get(entry.getKey());
                // A parameter present but not written in the source is still offered; one already
                // written is not.
                if (group.getName().equals(propertiesGroup) && (parameter == null || !parameter.isWrittenInSource())) {
                    suggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.PROPERTY, property.getName(), entry.getKey()));
                }
                // Group names are gathered only outside a group and leave out the default group,
                // whose properties are already offered at this level.
                if (groupName == null && group != defaultGroup) {
                    groups.add(group.getName());
                }
            }
        }
        if (groupName != null) {
            return suggestions;
        }
        for (String group : groups) {
            suggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.GROUP, group, null));
        }
        for (Map.Entry<String, ComponentType> entry : mmd.getComponentTypes().entrySet()) {
            ComponentType componentType = entry.getValue();
            // One-to-one children are made from their owner, never written
            if (parentRule.test(component, componentType) && !componentType.getParent().isOneToOneRelation()) {
                suggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.COMPONENT, componentType.getName().getSingular(), entry.getKey()));
            }
        }
        return suggestions;
    }

    /**
     * A reference property offers the references in its scope; any other property the choices the
     * compiler found for the value, on the parameter or on the error that rejected it.
     */
    private List<APEXLangSuggestion> getValueSuggestions(APEXLangCompilationResult result, APEXLangCompilerContext ctx, int line) {
        // The first parameter of this file written on the cursor's line decides the answer; later
        // ones on the same line are not looked at.
        for (Component c : result.getComponentsParameters()) {
            if (!fileName.equals(c.getFilename())) {
                continue;
            }
            for (Map.Entry<String, ComponentParameter> entry : c.getParameters().entrySet()) {
                ComponentParameter parameter = entry.getValue();
                if (!parameter.isWrittenInSource() || parameter.getLine() != line) {
                    continue;
                }
                LOV lov = parameter.getProperty().getLov();
                // For a component list of values the references come from the compiled context,
                // which holds the caller's theme and global page.
                if (lov != null && lov.getType() == LOV.LOVType.COMPONENT) {
                    return APEXLangSuggestion.fromStrings(compiler.getAvailableReferences(entry.getKey(), c, ctx), APEXLangSuggestion.SuggestionType.REFERENCE);
                }
                return parameter.getSuggestions() == null ? List.of() : parameter.getSuggestions();
            }
        }
        // Reached when no written parameter is on the line: the first error of this file on that
        // line that has suggestions supplies them.
        for (APEXLangSyntaxError error : result.getErrors()) {
            if (fileName.equals(error.getFilename()) && error.getLine() == line && error.getSuggestions() != null) {
                return error.getSuggestions();
            }
        }
        return List.of();
    }
}
