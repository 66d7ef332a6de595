package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;

/**
 * Turns compiled components into the install script.
 *
 * The script is a list of statements, each ended by a line holding only "/": the metadata's
 * preImport, one "begin ... end;" block per component, the postImport, then the generated .sql
 * files. A block's second line and the first line of each parameter written in source end with a
 * marker "-- @apx file:line:column" naming where it was written, so parsePLSQLError can map a
 * database error back to the source.
 */
public class Transpiler {

    public static final String SOURCE_MARKER = "-- @apx ";
    private static final Pattern SOURCE_MARKER_PATTERN = Pattern.compile(Pattern.quote(SOURCE_MARKER) + "(.+):(\\d+):(\\d+)\\s*$");
    private static final Pattern ERROR_LINE_PATTERN = Pattern.compile("\\bline (\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Hex characters per element of wwv_flow_imp.g_varchar2_table (200 bytes).
     */
    private static final int HEX_CHUNK_LENGTH = 400;

    /**
     * Replaces each bind variable that is not part of a longer name with the value, literally.
     */
    public static String replaceAllSafely(String template, String bindVariable, String value) {
        // Only the characters after the variable are checked, so a character before it, as in
        // "a:id", does not stop the match. Replacing :id with 5 in ":id, :idx" gives "5, :idx". A
        // $ or \ in the value is written as it is.
        return template.replaceAll(Pattern.quote(bindVariable) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(value));
    }

    /**
     * One API call per component with a template, in insert order. A component's :id is its numeric
     * external identifier, or wwv_flow_imp.id(n) for the n-th component; :parent_id is its parent's
     * :id; :parameters becomes one ",<parameter>" line per parameter that has an API parameter.
     */
    public static String transpile(List<Component> components, String generatedSqlReports, APEXLangManifest manifest, APEXLangCompilerContext context) {
        StringBuilder script = new StringBuilder();
        if (manifest.getImportStatement() != null) {
            script.append(withManifestValues(manifest.getImportStatement(), manifest)).append('\n');
        }

        // Stream sorting is stable, so components with equal insert order keep their order in the
        // list.
        List<Component> sortedComponents = components.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();
        Map<Component, String> ids = new HashMap<>();
        // Every sorted component is numbered, including those whose type has no template. The n in
        // wwv_flow_imp.id(n) is therefore the position in insert order: the third component gets
        // id(3) even if an earlier one writes no call.
        for (int i = 0; i < sortedComponents.size(); i++) {
            ids.put(sortedComponents.get(i), componentId(sortedComponents.get(i), i + 1));
        }

        for (Component component : sortedComponents) {
            String template = component.getComponentType().getApiTemplate();
            // No block is written, but the component keeps its id, so its children's :parent_id
            // still refers to it.
            if (template == null) {
                continue;
            }
            script.append("begin\n");
            // The marker is the block's second line, right after "begin". When the database gives
            // no line, parsePLSQLError uses the first marker.
            if (component.getFilename() != null) {
                script.append(sourceMarker(component.getFilename(), component.getLine(), component.getColumn())).append('\n');
            }
            String hexContent = component.getExternalFileHexContent();
            if (hexContent != null) {
                // The table is reset first so that elements written for an earlier component are
                // not carried into this one.
                script.append("wwv_flow_imp.g_varchar2_table := wwv_flow_imp.empty_varchar2_table;\n");
                // Elements are 400-character slices numbered from 1. 1000 hex characters give
                // elements 1 to 3, of 400, 400 and 200 characters. Empty content writes only the
                // reset.
                for (int start = 0, index = 1; start < hexContent.length(); start += HEX_CHUNK_LENGTH, index++) {
                    script.append("wwv_flow_imp.g_varchar2_table(").append(index).append(") := '")
                            .append(hexContent, start, Math.min(hexContent.length(), start + HEX_CHUNK_LENGTH)).append("';\n");
                }
            }
            // :parameters is filled last, so any ":id" or ":parent_id" text inside parameter
            // values is left as written.
            String call = replaceAllSafely(template, ":id", ids.get(component));
            // A component without a parent, or whose parent is not in the list, gets the literal
            // null.
            call = replaceAllSafely(call, ":parent_id", ids.getOrDefault(component.getParent(), "null"));
            call = replaceAllSafely(call, ":parameters", parameters(component));
            script.append(call).append("\nend;\n/\n");
        }

        if (manifest.getEndStatement() != null) {
            script.append(withManifestValues(manifest.getEndStatement(), manifest)).append('\n');
        }
        if (generatedSqlReports != null) {
            script.append(generatedSqlReports);
        }
        return script.toString();
    }

    private static String componentId(Component component, int sequence) {
        ComponentParameter externalIdentifier = component.getParameters().get(component.getExternalIdentifierPropertyId());
        if (externalIdentifier != null && externalIdentifier.getData() instanceof APEXLangNumericDataType) {
            return externalIdentifier.getValue();
        }
        return "wwv_flow_imp.id(" + sequence + ")";
    }

    private static String parameters(Component component) {
        StringBuilder parameters = new StringBuilder();
        for (ComponentParameter parameter : component.getParameters().values()) {
            ComponentType.ApiParameter apiParameter = parameter.getComponentProperty() == null ? null : parameter.getComponentProperty().getApiParameter();
            // A parameter with no API parameter, or with no data, is left out of the call.
            if (apiParameter == null || parameter.getData() == null) {
                continue;
            }
            String template = apiParameter.getTemplate() != null ? apiParameter.getTemplate() : apiParameter.getName() + " => :value";
            String text = parameter.getData().toPlSql(template, ":value");
            if (parameter.isWrittenInSource() && component.getFilename() != null) {
                // the marker ends the first line, which never ends inside a literal
                int firstLineEnd = text.indexOf('\n');
                // The marker uses the parameter's own line and column but the component's file
                // name.
                String marker = " " + sourceMarker(component.getFilename(), parameter.getLine(), parameter.getColumn());
                text = firstLineEnd < 0 ? text + marker : text.substring(0, firstLineEnd) + marker + text.substring(firstLineEnd);
            }
            // Each parameter starts a new line with a leading comma, so the template needs an
            // argument before :parameters for the call to be valid PL/SQL.
            parameters.append("\n,").append(text);
        }
        return parameters.toString();
    }

    private static String sourceMarker(String filename, int line, int column) {
        return SOURCE_MARKER + filename + ":" + line + ":" + column;
    }

    private static String withManifestValues(String statement, APEXLangManifest manifest) {
        String result = statement;
        result = replaceAllSafely(result, ":" + APEXLangCompiler.APEX_VERSION, valueOrEmpty(manifest.getApexVersion()));
        result = replaceAllSafely(result, ":" + APEXLangCompiler.API_VERSION, valueOrEmpty(manifest.getApiVersion()));
        result = replaceAllSafely(result, ":" + APEXLangCompiler.APP_ID, valueOrEmpty(manifest.getAppId()));
        result = replaceAllSafely(result, ":" + APEXLangCompiler.DEFAULT_ID_OFFSET, valueOrEmpty(manifest.getDefaultIdOffset()));
        result = replaceAllSafely(result, ":" + APEXLangCompiler.DEFAULT_OWNER, valueOrEmpty(manifest.getDefaultOwner()));
        return replaceAllSafely(result, ":" + APEXLangCompiler.WORKSPACE_ID, valueOrEmpty(manifest.getWorkspaceId()));
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Maps a database's output for a failed statement of the script back to the source. The output
     * holds the statement as sent, from its first line (line 1 of the database's line numbers) to
     * its "end;" line, then the database's messages. The error's line is taken from the first
     * "line N" in the messages, and the source from the last marker at or before that line of the
     * statement (the statement's first marker when no line is given). A statement without markers
     * (the pre- or post-import) is reported against the manifest file.
     */
    public static APEXLangSyntaxError parsePLSQLError(String output) {
        if (output == null) {
            return null;
        }
        String[] lines = output.split("\r?\n");
        // If no line is "end;", statementEnd stays 0. Every line is then treated as a message, no
        // marker is searched, and the error is reported against the manifest.
        int statementEnd = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().equals("end;")) {
                statementEnd = i + 1;
                break;
            }
        }

        List<String> messages = new ArrayList<>();
        int errorLine = -1;
        for (int i = statementEnd; i < lines.length; i++) {
            String line = lines[i].trim();
            // Blank lines and the "/" terminator are not part of the message text.
            if (line.isEmpty() || line.equals("/")) {
                continue;
            }
            messages.add(line);
            Matcher matcher = ERROR_LINE_PATTERN.matcher(line);
            // Only the first line number is kept; later messages still go into the text.
            if (errorLine < 0 && matcher.find()) {
                errorLine = Integer.parseInt(matcher.group(1));
            }
        }

        Matcher marker = null;
        int searchEnd = errorLine > 0 ? Math.min(errorLine, statementEnd) : statementEnd;
        for (int i = 0; i < searchEnd; i++) {
            Matcher matcher = SOURCE_MARKER_PATTERN.matcher(lines[i]);
            if (matcher.find()) {
                marker = matcher;
                // With no line number, the first marker of the statement is used.
                if (errorLine < 0) {
                    break;
                }
            }
        }

        // If nothing follows "end;", the whole output becomes the message.
        String message = messages.isEmpty() ? output.trim() : String.join("\n", messages);
        if (marker == null) {
            return new APEXLangSyntaxError(1, 0, message, 0, "", 0, 0, APEXLangCompiler.MANIFEST_FILENAME, APEXLangSyntaxError.ErrorType.PLSQL_ERROR, null);
        }
        return new APEXLangSyntaxError(Integer.parseInt(marker.group(2)), Integer.parseInt(marker.group(3)), message, 0, "", 0, 0,
                marker.group(1), APEXLangSyntaxError.ErrorType.PLSQL_ERROR, null);
    }
}
