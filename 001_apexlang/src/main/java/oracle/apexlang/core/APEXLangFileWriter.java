package oracle.apexlang.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;

/**
 * Writes application files out of the compiler's resource zip.
 */
public class APEXLangFileWriter {

    /**
     * Group 2 is the application's external identifier (its alias), bare or quoted.
     */
    private static final Pattern APP_ALIAS_PATTERN = Pattern.compile("^(\\s*" + APEXLangCompiler.APP_COMPONENT_NAME + "[ \\t]+)(\"(?:\\\\.|[^\"\\\\])*\"|[^\\s{]+)", Pattern.MULTILINE);

    /**
     * The first name line, which in the root file is the application's.
     */
    private static final Pattern APP_NAME_PATTERN = Pattern.compile("^([ \\t]*name[ \\t]*:[ \\t]*).*$", Pattern.MULTILINE);

    /**
     * Writes every file under the prefix to the output folder, the prefix stripped. The root file
     * takes the name and alias given, and config.json the parsing schema (its default owner); a
     * null override keeps the shipped value.
     */
    public static void writeStarterAppFilesFromZipInputStream(InputStream zip, List<String> regexFilters, String prefixToStrip, String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException {
        Map<String, APEXAppFile> files = new FileLoader().getFilesFromZipInputStream(zip, regexFilters);
        for (Map.Entry<String, APEXAppFile> entry : files.entrySet()) {
            // Each key must start with prefixToStrip; slashes left at the front are removed, so
            // prefix "starter" and key "starter/pages/p1" give "pages/p1".
            String relativePath = entry.getKey().substring(prefixToStrip.length()).replaceFirst("^/+", "");
            byte[] content = entry.getValue().getContentBytes();
            if (relativePath.equals(APEXLangCompiler.APP_ROOT_COMPONENT_PATH + APEXLangCompiler.APEX_EXTENSION)) {
                String source = entry.getValue().getContentString();
                if (appAliasOverride != null) {
                    // An alias of plain characters is written bare; one with spaces, quotes,
                    // braces or colons is quoted with inner quotes escaped, so my app becomes "my
                    // app".
                    String alias = appAliasOverride.matches("[^\\s\"{}:]+") ? appAliasOverride : "\"" + appAliasOverride.replace("\"", "\\\"") + "\"";
                    // $1 keeps the keyword and its spacing; quoteReplacement keeps $ and \ in the
                    // alias literal. Only the first match changes.
                    source = APP_ALIAS_PATTERN.matcher(source).replaceFirst("$1" + Matcher.quoteReplacement(alias));
                }
                if (appNameOverride != null) {
                    // Everything after the colon of the first name line is replaced; the name goes
                    // in as given, unquoted.
                    source = APP_NAME_PATTERN.matcher(source).replaceFirst("$1" + Matcher.quoteReplacement(appNameOverride));
                }
                // The root file is always rewritten as UTF-8, even with no override given.
                content = source.getBytes(StandardCharsets.UTF_8);
            } else if (relativePath.equals(APEXLangCompiler.MANIFEST_FILENAME) && parsingSchemaOverride != null) {
                ObjectMapper mapper = new ObjectMapper();
                // config.json must hold a JSON object, or the cast throws.
                ObjectNode manifest = (ObjectNode) mapper.readTree(content);
                manifest.put(APEXLangCompiler.DEFAULT_OWNER, parsingSchemaOverride);
                // Written back pretty-printed, so the file's original layout is not kept.
                content = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest);
            }
            Path target = Path.of(outputPath, relativePath);
            // A bare file name under an empty outputPath has no parent folder to create.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            // An existing file at the target is overwritten.
            Files.write(target, content);
        }
    }
}
