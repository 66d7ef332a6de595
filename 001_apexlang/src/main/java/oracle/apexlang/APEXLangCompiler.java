package oracle.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCentralThemeLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangErrorListener;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangFileWriter;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangManifest;
import oracle.apexlang.core.APEXLangManifestObject;
import oracle.apexlang.core.APEXLangMissingRequiredPropertyError;
import oracle.apexlang.core.APEXLangNativePluginsLoader;
import oracle.apexlang.core.APEXLangNumericDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSuggestionProvider;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.PluginType;
import oracle.apexlang.core.Position;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.core.Transpiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Instances come only from getInstance or getTestInstance, since the constructor is private. The
 * fields below are filled while an instance is built and then read by every compile on it; several
 * setters are public, so callers can still replace those values afterwards.
 */
public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
    /**
     * Component type ids whose errors are softened: a missing child type under such a parent, an
     * unknown property, or an unmatched LOV value is logged as a warning instead of being added to
     * the error list. convertRawComponentsToComponents passes the flag for the found type down to
     * every parameter pass.
     */
    public static final Set<String> componentTypesIgnoreErrors = Set.of();

    /**
     * Component type ids listed here are dropped from the parsed components in compile before
     * references are resolved, so they get no defaults, no required checks and are not passed to
     * the Transpiler.
     */
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    private Metametadata metametadata;
    /**
     * Reverse of the metametadata property map, from Property object back to its id, rebuilt by
     * setMetametadata; the Property-keyed getAvailableReferences and getReferenceLocation use it,
     * so those lookups depend on Property equality and hashing.
     */
    private Map<Property, String> inversePropertyIdMap;
    private APEXLangNativePluginsLoader pluginsLoader;
    /**
     * Central theme contexts looked up by the app id written in references; resolveReferences
     * accepts a non-numeric subscribed app id when it is a key here, and
     * getAvailableReferenceLocations reads their referencables to offer "@/" entries.
     */
    private Map<String, APEXLangCompilerContext> centralThemes;
    /**
     * Parent component type id to its one-to-one child type ids and relations, filled by
     * getRelationComponents; types without such children have no entry, so Component constructors
     * receive null for them.
     */
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    /**
     * Handed to SortedFilePaths in readFileMap to decide which component type a source file path
     * holds; source files it does not identify end up with an ignored-file warning.
     */
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    /**
     * Scope names compared with a component property's LOV scope in getAvailableReferenceLocations
     * and resolveReferences to limit which declared identifiers a reference may name.
     */
    private static final String LOV_SCOPE_WORKSPACE = "WORKSPACE";
    private static final String LOV_SCOPE_REGION = "REGION";
    private static final String LOV_SCOPE_PAGE = "PAGE";
    private static final String LOV_SCOPE_PAGE_AND_GLOBAL = "PAGE_AND_GLOBAL";
    private static final String LOV_SCOPE_APPLICATION = "APPLICATION";
    private static final String LOV_SCOPE_COMPONENT = "COMPONENT";
    private static final String LOV_SCOPE_PARENT = "PARENT";
    private static final String LOV_SCOPE_THEME = "THEME";
    private static final String LOV_SCOPE_WF_VERSION = "WF_VERSION";
    private static final String LOV_SCOPE_INSTANCE = "INSTANCE";

    /**
     * Value prefixes for a plugin-typed property in createComponentFromRawComponent: the theme
     * template prefix looks the rest up among central theme plugins, the custom and app template
     * prefixes among plugin components compiled from the application's own files, and a value with
     * none of them is looked up among native plugins.
     */
    private static final String THEME_TEMPLATE_COMPONENT = "themeTemplateComponent/";
    private static final String CUSTOM_PLUGIN_PREFIX = "plugin/";
    private static final String APP_TEMPLATE_COMPONENT = "appTemplateComponent/";

    public static final String APEX_VERSION = "apex_version";
    public static final String API_VERSION = "api_version";
    public static final String APP_ID = "app_id";
    public static final String DEFAULT_ID_OFFSET = "default_id_offset";
    public static final String DEFAULT_OWNER = "default_owner";
    public static final String WORKSPACE_ID = "workspace_id";

    /**
     * compile tests every path with endsWith, so "app/config.json" is read as the manifest, and so
     * is any path that merely ends with these characters, such as "myconfig.json".
     */
    public static final String MANIFEST_FILENAME = "config.json";

    /**
     * Returned by getFileNameExtension when the metametadata has a build id; without one the
     * extension is ".apex", and every source file test in the compiler goes through that method.
     */
    public static final String APEX_EXTENSION = ".apx";

    /**
     * Fallbacks for components created for unclaimed external files in
     * processImplicitExternalFiles: the MIME type when probing fails or finds nothing, and the
     * character set, which every such component receives.
     */
    public static final String DEFAULT_EXT_FILE_MIME_TYPE = "application/octet-stream";
    public static final String DEFAULT_EXT_FILE_CHARSET = "utf-8";

    /**
     * External file types whose parent is this type id are searched once from the path
     * getFullFilePath builds, instead of under each parent component's folder.
     */
    public static final String APP_ROOT_COMPONENT_TYPE_ID = "1000";
    /**
     * Removed from the full file path of root-level external file types, and used as the name of
     * the empty root file that getCompilerContext adds to the plugin file set.
     */
    public static final String APP_ROOT_COMPONENT_PATH = "application";

    public static final String APP_COMPONENT_NAME = "application";


    /**
     * Location of the metametadata inside the resource zip.
     */
    public static final String metaMetaDataFilePath = "apexlangmeta/apexlang_meta_data.json";
    /**
     * Zip entry filters: starterAppPath takes every entry under the starter app folder, and
     * writeStarterAppFiles passes the prefix along with it to the writer.
     */
    private static final String starterAppPathPrefix = "apexlangmeta/starter-app";
    private static final String starterAppPath = "^" + starterAppPathPrefix + "/.*$";
    /**
     * In both plugin filters "ape?x" accepts ".apx" and ".apex" and "[^/.]*" forbids a dot before
     * the extension: "apexlangmeta/native-plugins/a/b.apx" matches pluginsPath, one or more
     * folders deep, while "apexlangmeta/native-plugins/b.apex" matches pluginsAppPath, directly in
     * the folder.
     */
    public static final String pluginsPath = "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$";
    public static final String pluginsAppPath = "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$";

    /**
     * Same extension rule; entries must sit at least one folder below central-themes, and
     * getCentralThemeApps groups them by that first folder.
     */
    public static final String centralThemesPath = "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$";

    /**
     * Group 1 takes the page number and group 2 the alias after an optional dash or underscore:
     * "p10-home.apx" gives "10" and "home", "P3.apx" gives "3" and an empty alias, and
     * validateFiles compares both with the page declared inside.
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\.apx$");

    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    /**
     * Matches one whole fenced text block: group 1 is an optional language tag of letters and
     * dashes right after the opening fence, group 2 the rest up to the closing fence, and DOTALL
     * lets it span lines. "```sql\nselect 1\n```" gives "sql" and "\nselect 1\n"; because the tag
     * is greedy, a body starting directly with letters, as in "```abc```", yields tag "abc" and an
     * empty group 2.
     */
    private static Pattern MLT_REGEX = Pattern.compile("^```([a-zA-Z][a-zA-Z\\-]*)?(.*)```$", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Splits a parameter token into key and value: group 1 runs to the first whitespace or colon,
     * group 2 starts after the colon and any spaces. For "name: Home", end(1) is 4 and start(2) is
     * 6, offsets addParameterIntoComponent adds to the token start to build key and value ranges.
     */
    private final Pattern KEY_VALUE_REGEX = Pattern.compile("^([^\\s:]+)\\s*:\\s*(.*)$", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Cache of built compilers by version key; being a ConcurrentHashMap, it allows the
     * unsynchronized first read in getInstance.
     */
    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

    /**
     * Version key to the resource zip name on the classpath; getInstance refuses keys missing here
     * and writeStarterAppFiles uses the same lookup to find its zip.
     */
    private static Map<String, String> supportedVersions = new HashMap<String, String>() {{
        put("default", "apexlang.zip");
        put("test", "apexlang-test.zip");
        put("25.1.0-31+1770", "apexlang-25.1.0-31+1770.zip");
        put("25.1.0-31+1790", "apexlang-25.1.0-31+1790.zip");
        put("25.1.0-31+1794", "apexlang-25.1.0-31+1794.zip");
    }};

    private APEXLangCompiler() {
    }

    /**
     * The version key this instance was built for, or "test-instance" for instances from
     * getTestInstance.
     */
    private String version;

    /**
     * Builds an uncached instance from objects the caller supplies, reading no resource zip; the
     * metametadata must be set first because the filename map and the one-to-one relations are
     * both derived from it.
     */
    public static APEXLangCompiler getTestInstance(
            Metametadata metametadata,
            Map<String, APEXLangCompilerContext> centralThemes,
            APEXLangNativePluginsLoader nativePlugins
    ) {
        APEXLangCompiler newInstance = new APEXLangCompiler();
        newInstance.setVersion("test-instance");
        // SET META METADATA
        newInstance.setMetametadata(metametadata);
        // SET COMPONENT LOOK UP MAP
        newInstance.setFilenameComponentTypeMap(
                FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata())
        );
        // SET ONE TO ONE RELATIONSHIP
        newInstance.setComponentTypeOneToOneRelationship(getRelationComponents(newInstance.getMetametadata()));
        // LOAD NATIVE AND CENTRAL
        newInstance.setCentralThemes(centralThemes);
        newInstance.setPluginsLoader(nativePlugins);
        // RETURN INSTANCE
        return newInstance;
    }

    public static APEXLangCompiler getInstance() {
        return getInstance("default");
    }

    /**
     * Logs and returns null when the key is not in supportedVersions. Otherwise the first call for
     * a key builds the instance from its zip, opening it once for central themes and once for
     * native plugins and passing its name to MetametadataParser; later calls get the cached
     * instance.
     */
    public static APEXLangCompiler getInstance(String version) {
        if (!supportedVersions.containsKey(version)) {
            LOGGER.log(Level.SEVERE, "Unsupported Compiler Version " + version);
            return null;
        }
        // ONE CACHED INSTANCE PER VERSION
        APEXLangCompiler instance = instanceMap.get(version);
        // DOUBLE CHECKED LOCKING AROUND computeIfAbsent
        if (instance == null) {
            // computeIfAbsent on a ConcurrentHashMap already builds at most once per key; the
            // class lock in addition keeps two different versions from being built at the same
            // time.
            synchronized (APEXLangCompiler.class) {
                // Central theme files are extracted before the plugins loader is created because
                // both the plugins loader and the central theme loader receive them; each loader
                // also receives the instance before it is stored in the cache.
                instance = instanceMap.computeIfAbsent(
                        version,
                        k -> {
                            //determine resource file name = supported versions
                            String resourceFileName = supportedVersions.get(version);
                            //extract central theme apps first
                            Map<String, Map<String, APEXAppFile>> centralThemesApxFiles = getCentralThemeApps(resourceFileName);
                            //extract native plugins apps
                            Map<String, APEXAppFile> nativePluginsApxFiles = getNativePluginsSourceCode(resourceFileName);
                            // GENERATE NEW INSTANCE
                            APEXLangCompiler newInstance = new APEXLangCompiler();
                            // Metametadata is set before the filename map and relations, which
                            // read it back through getMetametadata.
                            newInstance.setVersion(version);
                            // SET META METADATA
                            newInstance.setMetametadata(new MetametadataParser(resourceFileName).getMetametadata());
                            // SET COMPONENT LOOK UP MAP
                            newInstance.setFilenameComponentTypeMap(
                                    FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata())
                            );
                            // SET ONE TO ONE RELATIONSHIP
                            newInstance.setComponentTypeOneToOneRelationship(getRelationComponents(newInstance.getMetametadata()));
                            // LOAD NATIVE AND CENTRAL
                            newInstance.setPluginsLoader(
                                    new APEXLangNativePluginsLoader(newInstance, nativePluginsApxFiles, centralThemesApxFiles)
                            );
                            // LOAD CENTRAL THEMES
                            newInstance.setCentralThemes(
                                    new APEXLangCentralThemeLoader(newInstance, centralThemesApxFiles).getCentralThemes()
                            );
                            return newInstance;
                        }
                );
            }
        }
        return instance;

    }

    /**
     * A pure suffix test on the path: with a build id "x.apx" passes and "x.apex" fails, and
     * without one the reverse.
     */
    public boolean isAPEXLangFile(String path) {
        return path != null && (path.endsWith(getFileNameExtension(this.metametadata)));
    }

    public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
        return path != null && (path.endsWith(getFileNameExtension(metametadata)));
    }

    /**
     * A null build id selects ".apex"; any non-null build id selects APEX_EXTENSION.
     */
    public static String getFileNameExtension(Metametadata metametadata) {
        if (metametadata.getBuildID() == null) {
            return ".apex";
        }
        return APEX_EXTENSION;
    }

    public void setFilenameComponentTypeMap(
            Map<String, FilePathComponentType> filenameComponentTypeMap
    ) {
        this.filenameComponentTypeMap = filenameComponentTypeMap;
    }

    public static APEXLangSyntaxError parsePLSQLError(String output) {
        return Transpiler.parsePLSQLError(output);
    }

    /**
     * Turns a fenced multiline value into plain text: strips the fences and any language tag,
     * drops the trailing blank line, removes the smallest indent of the non-blank lines and joins
     * lines with "\n". Returns null for null or for text that is not one whole fenced block. For
     * "```sql\n    a\n      b\n    ```" the inner lines are "", "    a", "      b" and a blank
     * last line; the smallest indent is 4, so the result is "a\n  b".
     */
    public static String getNormalizedText(String text) {
        if (text != null) {
            Matcher m = MLT_REGEX.matcher(text);
            // MLT_REGEX anchors at both ends and matches() needs the whole string, so a value with
            // text before the opening fence or after the closing one is not normalized and gives
            // null.
            if (m.matches() && m.group(2) != null) {
                // Remove triple quotes and language, if any
                String innerText = text.substring(3, text.length() - 3);
                if (m.group(1) != null) {
                    innerText = innerText.substring(m.group(1).length());
                }
                // Splitting on single CR or LF characters turns a CRLF pair into an extra empty
                // string; empty strings are skipped when joining, so CRLF and LF input give the
                // same output.
                String[] lines = innerText.split("[\\r\\n]");
                // The spaces before the closing fence form this last line; emptying it makes the
                // join skip it, where a whitespace-only line would otherwise add a newline.
                if (lines.length > 0 && lines[lines.length - 1].trim().length() == 0) {
                    // Remove last empty line
                    lines[lines.length - 1] = "";
                }

                // Find minimum indent
                int minIndent = Arrays.stream(lines)
                        .filter(l -> l != null && l.trim().length() > 0)
                        .map(l -> l.replaceAll("\\S.*", "").length())
                        .min(Integer::compare)
                        .orElse(0);

                // Remove indent and build text
                StringBuilder stringBuilder = new StringBuilder();
                // The smallest indent is measured by deleting everything from the first non-space
                // character on. Empty lines are dropped entirely, so blank lines inside the block
                // vanish, while a whitespace-only line no longer than the indent still adds a
                // newline but no text.
                for (String line : lines) {
                    if (line != null && line.length() > 0) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("\n");
                        }
                        if (line.length() > minIndent) {
                            stringBuilder.append(line.substring(minIndent));
                        } else {
                            stringBuilder.append("");
                        }
                    }
                }

                return stringBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Extracts native plugin sources from the resource zip, keyed by the path after its first two
     * segments: "apexlangmeta/native-plugins/region/x.apx" becomes "region/x.apx" and
     * "apexlangmeta/native-plugins/app.apx" becomes "app.apx". Any exception is logged as a
     * warning and whatever was collected so far is returned.
     */
    private static Map<String, APEXAppFile> getNativePluginsSourceCode (String resourceFileName){

        Map<String, APEXAppFile> source = new HashMap<>();
        try(InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)){
            List<String> filters = List.of(
                    pluginsPath,
                    pluginsAppPath
            );
            Map<String, APEXAppFile> pluginsInZip = new FileLoader().getFilesFromZipInputStream(input, filters);
            Set<String> paths = new HashSet<>(pluginsInZip.keySet());
            for (String path : paths) {
                String[] chunks = path.split("/");
                String[] subChunks = Arrays.copyOfRange(chunks, 2, chunks.length);
                String filename = String.join("/", subChunks);

                APEXAppFile content = pluginsInZip.get(path);
                source.put(filename, content);
            }

        }catch (Exception e){
            LOGGER.warning(e.getMessage());
        }
        return source;
    }

    /**
     * Groups central theme sources by the folder right under central-themes, with file names
     * relative to that folder: "apexlangmeta/central-themes/t1/shared/a.apx" lands under "t1" as
     * "shared/a.apx". Failures are logged and whatever was grouped so far is returned.
     */
    private static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(String resourceFileName){
        Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
        try(InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)){
            //Get the content of all files inside apexlangmeta/central-themes/*/*.apx and organize them by appId
            List<String> filters = Collections.singletonList(centralThemesPath);
            Map<String, APEXAppFile> allApxFilesInZip = new FileLoader().getFilesFromZipInputStream(input, filters);
            // Iterating a copy of the keys lets the loop remove each entry from allApxFilesInZip
            // without a ConcurrentModificationException.
            Set<String> paths = new HashSet<>(allApxFilesInZip.keySet());
            for (String path : paths) {
                String[] chunks = path.split("/");
                Map<String, APEXAppFile> appMap = deliveredApps.get(chunks[2]);
                if (appMap == null) {
                    appMap = new HashMap<>();
                    deliveredApps.put(chunks[2], appMap);
                }
                String filename = String.join("/", Arrays.copyOfRange(chunks, 3, chunks.length));
                // remove hands over the content while shrinking the source map, so no file is held
                // in both maps at once.
                appMap.put(filename, allApxFilesInZip.remove(path));
            }

        }catch (Exception e){
            LOGGER.warning(e.getMessage());
        }
        return deliveredApps;
    }

    /**
     * Copies the starter app folder of the given version's zip to outputPath through
     * APEXLangFileWriter, passing the name, alias and parsing schema overrides along; an
     * IOException is rethrown as a new one with the same message and no cause attached.
     */
    public static void writeStarterAppFiles(String version, String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException {
        // Open the resource zip
        try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(supportedVersions.get(version))) {
            //Extract the folder apexlangmeta/starter-app/*
            List<String> filters = Collections.singletonList(starterAppPath);
            APEXLangFileWriter.writeStarterAppFilesFromZipInputStream(input, filters, starterAppPathPrefix, outputPath,
                    appNameOverride, appAliasOverride, parsingSchemaOverride);

        }catch(IOException e) {
            throw new IOException("Unable to write starter app files: " + e.getMessage());
        }
    }

    public String getVersion() {
        return version;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    /**
     * The inverse map is rebuilt together with the metametadata so the two describe the same
     * property set; if two ids map to equal Property objects, the id iterated last is kept.
     */
    private void setMetametadata(Metametadata metametadata) {
        this.metametadata = metametadata;
        this.inversePropertyIdMap = new HashMap<>();
        for (Map.Entry<String, Property> propertyEntry : this.metametadata.getProperties().entrySet()) {
            this.inversePropertyIdMap.put(propertyEntry.getValue(), propertyEntry.getKey());
        }
    }

    public Metametadata getMetametadata() {
        return metametadata;
    }

    public String getBuildID(){
        return metametadata.getBuildID();
    }

    private void setPluginsLoader(APEXLangNativePluginsLoader pluginsLoader) {
        this.pluginsLoader = pluginsLoader;
    }

    public APEXLangNativePluginsLoader getPluginsLoader() {
        return pluginsLoader;
    }


    public Map<String, Map<String, ComponentRelation>> getComponentTypeOneToOneRelationship() {
        return componentTypeOneToOneRelationship;
    }

    public void setComponentTypeOneToOneRelationship(Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship) {
        this.componentTypeOneToOneRelationship = componentTypeOneToOneRelationship;
    }

    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }

    public void setCentralThemes(Map<String, APEXLangCompilerContext> centralThemes) {
        this.centralThemes = centralThemes;
    }

    /**
     * Keeps only parent types that have at least one one-to-one child, so a missing entry means no
     * companions; the scan is quadratic in the number of component types and runs when an instance
     * is built.
     */
    private static Map<String, Map<String, ComponentRelation>> getRelationComponents(Metametadata metametadata) {
        Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship = new HashMap<>();
        for (String componentTypeId : metametadata.getComponentTypes().keySet()) {
            Map<String, ComponentRelation> oneToOneRelationship = getRelationComponent(componentTypeId, metametadata);
            if (oneToOneRelationship.size() > 0) {
                componentTypeOneToOneRelationship.put(componentTypeId, oneToOneRelationship);
            }
        }
        return componentTypeOneToOneRelationship;
    }

    /**
     * A child type qualifies when its parent link is flagged one-to-one and names this type; the
     * relation keeps the link's dependingOn rule so addRelatedComponents can test it against the
     * owner's parameters.
     */
    private static Map<String, ComponentRelation> getRelationComponent(String componentTypeId, Metametadata metametadata) {
        Map<String, ComponentRelation> oneToComponents = new HashMap<>();
        for (Map.Entry<String, ComponentType> componentEntry : metametadata.getComponentTypes().entrySet()) {
            ComponentType component = componentEntry.getValue();
            if (component.getParent() != null
                    && component.getParent().isOneToOneRelation()
                    && component.getParent().getComponentTypeId().equals(componentTypeId)) {
                oneToComponents.put(
                        componentEntry.getKey(),
                        new ComponentRelation(
                                component,
                                component.getParent().getDependingOn()
                        )
                );
            }
        }
        return oneToComponents;
    }

    /**
     * Parses one file in isolation: a fresh error list and context, no earlier components, an
     * empty file map and no parent component.
     */
    List<Component> readParameters(String source, String filename) {
        return readParameters(source, filename, new ArrayList<>(), List.of(), new APEXLangCompilerContext(), Map.of(), null, new SortedFilePaths());
    }

    /**
     * Same as above, but errors go into the caller's list.
     */
    List<Component> readParameters(String source, String filename, List<APEXLangSyntaxError> errors) {
        return readParameters(source, filename, errors, List.of(), new APEXLangCompilerContext(), Map.of(), null, new SortedFilePaths());
    }

    /**
     * Parses one file and, recursively, the child files listed in sortedFilePaths, returning their
     * components ordered by insert order and recording this file's referencable identifiers in
     * compilerContext. The returned list comes from Stream.toList and cannot be modified, so
     * callers add its elements to their own lists. Each child path must be present in fileMap,
     * since its content is read directly from it.
     */
    List<Component> readParameters(
            String source,
            String filename,
            List<APEXLangSyntaxError> errors,
            List<Component> previouslyParsedComponents,
            APEXLangCompilerContext compilerContext,
            Map<String, APEXAppFile> fileMap,
            Component parentComponent,
            SortedFilePaths sortedFilePaths
    ) {

        // Identifiers recorded for this file by an earlier parse are removed first, so a re-parse
        // that no longer declares them does not leave stale references behind.
        compilerContext.getReferencablesMap().remove(filename);

        // One listener shared by lexer and parser keeps lexical and syntax errors for this file
        // together under its name.
        APEXLangErrorListener errorListener = new APEXLangErrorListener(filename);
        CharStream input = CharStreams.fromString(source);

        APEXLangLexer lexer = new APEXLangLexer(input);
        // Removing the default listeners stops ANTLR from printing errors to the console; errors
        // reach the caller only through errorListener.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);

        CommonTokenStream tokens = new CommonTokenStream(lexer);

        APEXLangParser parser = new APEXLangParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);

        // parse the expression
        APEXLangParser.ProgramContext tree = parser.program();

        // Syntax errors are added before the walk, so they precede listener errors in the list;
        // the walk still runs on whatever tree the parser produced.
        errors.addAll(errorListener.getErrors());

        APEXLangListener listener = new APEXLangListener(filename);
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(listener, tree);

        if (listener.getErrors().size() > 0)
            errors.addAll(listener.getErrors());

        Collection<RawComponent> rawComponents = listener.getRawComponents();
        // Components from earlier files and the parent from another file are passed on so types
        // can be matched under that parent and defaults can find components of other types.
        List<Component> parsedComponents = convertRawComponentsToComponents(rawComponents, errors, filename, previouslyParsedComponents, compilerContext, parentComponent);

        // The parent for child files is the first component of this file whose type is the one
        // recorded for this path; if none matches it stays null and the child file's top-level
        // components are matched by filename instead.
        if (sortedFilePaths.getChildrenFiles().size() > 0) {
            Component parent = null;
            for (Component currComponent : parsedComponents) {
                if (currComponent.getTypeId().equals(sortedFilePaths.getComponentTypeId())) {
                    parent = currComponent;
                    break;
                }
            }
            for (SortedFilePaths childrenFilePath : sortedFilePaths.getChildrenFiles()) {
                String childrenFilename = childrenFilePath.getFilePath();
                // The child call sees this file's components as its previously parsed list, not
                // the full list of the run, and its components are appended to this file's list
                // before sorting.
                List<Component> childrenComponents = readParameters(
                        fileMap.get(childrenFilename).getContentString(),
                        childrenFilename,
                        errors,
                        parsedComponents,
                        compilerContext,
                        fileMap,
                        parent,
                        childrenFilePath
                );
                parsedComponents.addAll(childrenComponents);
            }
        }
        // Sorting by insert order places the child-file components appended above among this
        // file's own components.
        parsedComponents = parsedComponents.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();

        // Builds type id to identifier to parameters for components declared in this file;
        // components from child files carry their own path, fail the filename test and are
        // recorded by their own recursive call. For "pages/p1.apx" declaring identifier "home" on
        // type T the entry is {T: {"home": [param]}}, and a repeated identifier adds another
        // parameter to the same set.
        Map<String, Map<String, Set<ComponentParameter>>> referencables = new HashMap<>();
        for (Component component : parsedComponents) {
            String componentExternalIdentifierPropertyId = component.getExternalIdentifierPropertyId();
            ComponentParameter externalIdentifierParameter = component.getParameters().get(componentExternalIdentifierPropertyId);
            if (externalIdentifierParameter != null && filename.equals(externalIdentifierParameter.getComponent().getFilename())) {
                Map<String, Set<ComponentParameter>> componentTypeDependencies = referencables.get(component.getTypeId());
                if (componentTypeDependencies == null) {
                    componentTypeDependencies = new HashMap<>();
                    referencables.put(component.getTypeId(), componentTypeDependencies);
                }
                // The string form of the identifier is the key that "@" references are matched
                // against in getAvailableReferenceLocations.
                String externalIdentifier = externalIdentifierParameter.getData().toString();
                if (!componentTypeDependencies.containsKey(externalIdentifier)) {
                    componentTypeDependencies.put(externalIdentifier, new HashSet<>());
                }
                componentTypeDependencies.get(externalIdentifier).add(externalIdentifierParameter);
            }
        }

        // A file that declares nothing gets no entry, which together with the removal at the start
        // keeps files without identifiers out of the map.
        if (!referencables.isEmpty()) {
            compilerContext.getReferencablesMap().put(filename, referencables);
        }

        return parsedComponents;
    }

    /**
     * Picks the component type for a raw component by its singular name. With no candidate it
     * returns null; a single candidate with no parent is taken without checking file path or
     * parent. Otherwise candidates are tried in metametadata order, each first against the parent
     * (or the filename when there is no parent) and then against the parent's one-to-one
     * companions, and the first hit is returned with the component it will hang under.
     */
    private ComponentFoundResult findComponentForName(RawComponent rawComponent, Component parentComponent) {

        Collection<String> candidates = findComponentsWithName(rawComponent.getComponentTypeName());

        if (candidates.size() == 0) {
            return null;
        }

        if (candidates.size() == 1 && parentComponent == null) {
            return new ComponentFoundResult(candidates.iterator().next(), null);
        }

        for (String componentTypeId : candidates) {
            ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
            if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), parentComponent, componentType)) {
                return new ComponentFoundResult(componentTypeId, parentComponent);
            }
            // A companion that fits becomes the real parent, so a child written under a component
            // can attach to one of that component's one-to-one companions.
            Collection<Component> relatedComponents = parentComponent != null ? parentComponent.getRelatedComponentsFound() : new ArrayList<>();
            for (Component relatedComponent : relatedComponents) {
                if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), relatedComponent, componentType)) {
                    return new ComponentFoundResult(componentTypeId, relatedComponent);
                }
            }
        }
        return null;
    }

    /**
     * Pairs the chosen type id with the parent the new component attaches to, which may be a
     * companion rather than the parent written in the source.
     */
    private static class ComponentFoundResult {
        private String componentTypeId;
        private Component parent;

        public ComponentFoundResult(String componentTypeId, Component parent) {
            this.componentTypeId = componentTypeId;
            this.parent = parent;
        }

        public String getComponentTypeId() {
            return componentTypeId;
        }

        public Component getParent() {
            return parent;
        }
    }

    /**
     * Without a parent only the file path can identify the type; with a parent, a type that
     * declares no parent does not match.
     */
    private boolean matchCandidateWithComponentType(String componentTypeId, String filename, Component parentComponent, ComponentType componentType) {
        if (parentComponent == null) {
            if (matchCandidateWithFilename(filename, componentType.getFilePath())) {
                return true;
            }
        } else if (componentType.getParent() != null) {
            boolean match = isValidParent(parentComponent, componentType);
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces "#ext#" in the type's file path with the current extension and needs an exact match
     * with the whole file name: "application#ext#" matches "application.apx" but not
     * "app/application.apx". A null file path is concatenated as the text "null".
     */
    private boolean matchCandidateWithFilename(String filename, String componentFilepath) {
        String filepathDotApx = ("" + componentFilepath).replace("#ext#", getFileNameExtension(getMetametadata()));
        return filename.equals(filepathDotApx);
    }

    /**
     * Linear scan over every component type comparing the singular name exactly, case included;
     * the result keeps the metametadata's iteration order.
     */
    private Collection<String> findComponentsWithName(String componentTypeName) {
        Collection<String> candidates = new ArrayList<>();
        for (Map.Entry<String, ComponentType> componentTypeEntry : this.metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = componentTypeEntry.getValue();
            if (componentType.getName().getSingular().equals(componentTypeName)) {
                candidates.add(componentTypeEntry.getKey());
            }
        }
        return candidates;
    }

    /**
     * The parent's type id must equal the one the child type names, and if the link has a
     * dependingOn rule the parent's current parameters must satisfy it, so the answer can change
     * as parameters are added.
     */
    private boolean isValidParent(Component parentComponent, ComponentType componentType) {
        boolean isValid = componentType.getParent().getComponentTypeId().equals(parentComponent.getTypeId());
        if (!isValid) {
            return isValid;
        }
        if (componentType.getParent().getDependingOn() != null) {
            isValid = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                    parentComponent,
                    componentType.getParent().getDependingOn(),
                    this.metametadata
            );
        }
        return isValid;
    }

    /**
     * Converts raw components in listener order; the lookup map lets a child find the Component
     * built from its raw parent, so parents must come before children. If a raw parent failed, the
     * lookup yields null and the child is matched as if it had no parent. Any exception becomes an
     * INVALID_PROPERTY error for that raw component; one thrown while adding parameters arrives
     * after the component was listed, so that component stays in the result.
     */
    private List<Component> convertRawComponentsToComponents(
            Collection<RawComponent> rawComponents,
            List<APEXLangSyntaxError> errors,
            String filename,
            List<Component> previouslyParsedComponents,
            APEXLangCompilerContext appCtx,
            Component parentFromDifferenteSourceFile
    ) {
        List<Component> parsedComponents = new ArrayList<>();
        Map<RawComponent, Component> componentLookUpMap = new HashMap<>();
        for (RawComponent rawComponent : rawComponents) {
            try {
                RawComponent rawParent = rawComponent.getParent();
                // Top-level raw components in a child file hang under the parent component found
                // in the parent file.
                Component parentComponent = parentFromDifferenteSourceFile;
                String parentExternalIdentifier = "";
                // A nested raw component takes the parent identifier from the raw source; a
                // top-level one in a child file takes it from the cross-file parent, and otherwise
                // it stays empty.
                if (rawParent != null) {
                    parentExternalIdentifier = rawParent.getExternalIdentifierValue();
                    parentComponent = componentLookUpMap.get(rawParent);
                } else if (parentComponent != null) {
                    parentExternalIdentifier = parentComponent.getExternalIdentifier();
                }
                ComponentFoundResult componentFound = findComponentForName(rawComponent, parentComponent);
                if (componentFound == null) {
                    // Under a soft-error parent an unknown child type is logged and skipped;
                    // anywhere else it throws and the catch below reports it.
                    if (parentComponent != null && componentTypesIgnoreErrors.contains(parentComponent.getTypeId())) {
                        LOGGER.warning("Error on: " + filename + " for component " + rawComponent.getComponentTypeName() + " (soft error): Not found children for " + parentComponent.getName() + " L" + rawComponent.getLine());
                        continue;
                    } else {
                        throw new Exception("Component: " + rawComponent.getComponentTypeName() + " not found");
                    }
                }
                Boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentFound.getComponentTypeId());
                ComponentType compType = metametadata.getComponentTypes().get(componentFound.getComponentTypeId());
                Component parsedComponent = createComponentFromRawComponent(rawComponent, componentFound.getComponentTypeId(), compType, parentExternalIdentifier, appCtx, previouslyParsedComponents);
                parsedComponent.setParent(componentFound.getParent());
                // When the type's plugin spec names a component type, the nearest ancestor of that
                // type lends its plugin: the new ComponentPlugin keeps that plugin and its
                // genealogy but uses this type's API expression and attribute scopes, with null
                // scopes replaced by an empty array. With no such ancestor, or one without a
                // plugin, nothing is inherited.
                if (compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
                    String requiredTypeId = compType.getPlugin().getComponentTypeId();
                    Component ancestor = componentFound.getParent();
                    while (ancestor != null && !requiredTypeId.equals(ancestor.getTypeId())) {
                        ancestor = ancestor.getParent();
                    }
                    if (ancestor != null) {
                        ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
                        String[] attributesScopes = compType.getPlugin().getAttributeScopes();
                        if (attributesScopes == null)
                            attributesScopes = new String[0];
                        if (componentPlugin != null) {
                            parsedComponent.setPluginType(ancestor.getPluginType());
                            parsedComponent.setComponentPlugin(new ComponentPlugin(componentPlugin.getPlugin(), compType.getPlugin().getApi() == null ? null : compType.getPlugin().getApi().getExpression(), componentPlugin.getAllPluginsTreeGenealogy(), this.metametadata, componentPlugin.isNativePlugin(), componentPlugin.getPluginType(), attributesScopes, componentPlugin.isCentral()));
                        }
                    }
                }
                // The component is listed and mapped before its parameters are added, so its raw
                // children can find it and companions created during parameter handling are
                // appended after it.
                parsedComponents.add(parsedComponent);
                componentLookUpMap.put(rawComponent, parsedComponent);
                addComponentParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, parsedComponents, previouslyParsedComponents, appCtx);

            } catch (Exception e) {
                // The error points at the external identifier when the raw component has one, and
                // at the whole component range otherwise.
                Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
                if (externalIdentifierRange == null)
                    externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
                errors.add(new APEXLangSyntaxError(rawComponent.getLine(), rawComponent.getColumn(), "Invalid property: " + rawComponent.getExternalIdentifierValue() + "\n" + e.getMessage(), externalIdentifierRange.getStart(), rawComponent.getExternalIdentifierValue(), externalIdentifierRange.getStart(), externalIdentifierRange.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
            }
        }
        return parsedComponents;
    }

    /**
     * Adds defaults for required plugin custom attributes that have a default and no value yet,
     * stored under group and property name joined by "#" (group "Settings", property "Size" give
     * "Settings#Size"). The property named by the attribute's first dependingOn condition is
     * defaulted first so the visibility test below can see it. A boolean default becomes "true"
     * when it equals the yes value, else "false". An APEXLangException stops the loop for the
     * remaining attributes and is logged.
     */
    private void addDefaultValuesForPlugin(List<Component> componentParameters, Component parsedComponent, List<Component> previouslyParsedComponents) {
        try {
            ComponentPlugin plugin = parsedComponent.getComponentPlugin();
            if (plugin != null) {
                for (ComponentPlugin.CustomAttribute customAttribute : plugin.getCustomAttributes()) {
                    String propertyId = customAttribute.getGroupName() + "#" + customAttribute.getPropertyName();
                    ComponentParameter parameterCustomAttribute = parsedComponent.getParameters().get(propertyId);
                    if (parameterCustomAttribute == null && customAttribute.getComponentProperty().getIsRequired() && customAttribute.getComponentProperty().getDefaultValue() != null) {
                        if (
                                customAttribute.getComponentProperty().getDependingOn() != null
                                        && customAttribute.getComponentProperty().getDependingOn().getConditions() != null
                                        && customAttribute.getComponentProperty().getDependingOn().getConditions().length > 0
                        ) {
                            // Only the first condition's property is prefilled, and it is looked
                            // up as a custom attribute of this same component.
                            String customAttributePropertyId = customAttribute.getComponentProperty().getDependingOn().getConditions()[0].getPropertyId();
                            addDefaultValueRecursiveForDependsOn(
                                    componentParameters,
                                    parsedComponent,
                                    customAttributePropertyId,
                                    true,
                                    parsedComponent.getTypeId(),
                                    previouslyParsedComponents
                            );
                        }
                        if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                                parsedComponent,
                                customAttribute.getComponentProperty().getDependingOn(),
                                metametadata
                        )) {
                            ComponentType.ComponentProperty componentProperty = customAttribute.getComponentProperty();
                            ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                            String dataType = apiParameter == null ? null : apiParameter.getDataType();
                            String value = componentProperty.getDefaultValue();
                            // Yes and no values are taken from the custom attribute's property as
                            // they are.
                            String yesValue = customAttribute.getProperty().getYesValue();
                            String noValue = customAttribute.getProperty().getNoValue();
                            PropertyType propertyType = this.metametadata.getPropertyTypes().get(customAttribute.getProperty().getType());
                            String propertyDataType = "string";
                            if (propertyType != null) {
                                propertyDataType = propertyType.getDataType();
                            }
                            if ("boolean".equals(propertyType.getDataType())) {
                                if (componentProperty.getDefaultValue() != null) {
                                    value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                                }
                            }
                            // A default has no source text, so the component's own range, line and
                            // column are used for its key and value positions.
                            parsedComponent.addParameter(
                                    propertyId,
                                    new ComponentParameter(
                                            parsedComponent,
                                            APEXLangDataTypeFactory.createDataType(
                                                    value,
                                                    propertyDataType,
                                                    yesValue,
                                                    noValue,
                                                    dataType,
                                                    false,
                                                    ""
                                            ),
                                            parsedComponent.getRange().getStart(),
                                            parsedComponent.getRange().getEnd(),
                                            parsedComponent.getRange().getStart(),
                                            parsedComponent.getRange().getEnd(),
                                            parsedComponent.getLine(),
                                            parsedComponent.getColumn(),
                                            false,
                                            true,
                                            customAttribute.getProperty(),
                                            true,
                                            false,
                                            componentProperty,
                                            null
                                    )
                            );
                        }
                    }
                }
            }
        } catch (APEXLangException x) {
            LOGGER.warning("There is a issue with APEXlang metametadata");
        }
    }

    /**
     * Stores the raw component's identifier as a parameter under the type's identifier property
     * id, typed by the property type and the API data type, which defaults to "string". Nothing
     * happens when the raw component has no identifier range or the type names no identifier
     * property; otherwise the property, its type and the component property must all exist. The
     * direct put replaces any parameter already stored under that id.
     */
    private void addExternalIdentifier(Component parsedComponent, RawComponent rawComponent, ComponentType compType) throws APEXLangException {
        if (rawComponent.getExternalIdentifierRange() != null) {
            String externalIdentifierPropertyId = compType.getExternalIdentifierPropertyId();
            if (externalIdentifierPropertyId != null) {
                Property property = metametadata.getProperties().get(externalIdentifierPropertyId);
                PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
                ComponentType.ComponentProperty componentProperty = compType.getProperties().get(externalIdentifierPropertyId);
                ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                String dataType = apiParameter == null ? null : apiParameter.getDataType();
                if (dataType == null) {
                    dataType = "string";
                }
                APEXLangDataType data = APEXLangDataTypeFactory.createDataType(
                        rawComponent.getExternalIdentifierValue(),
                        propertyType.getDataType(),
                        "",
                        "",
                        dataType,
                        false,
                        ""
                );
                ComponentParameter externalIdentifierParameter = new ComponentParameter(
                        parsedComponent,
                        data,
                        rawComponent.getExternalIdentifierKeyRange().getStart(),
                        rawComponent.getExternalIdentifierKeyRange().getEnd(),
                        rawComponent.getExternalIdentifierValueRange().getStart(),
                        rawComponent.getExternalIdentifierValueRange().getEnd(),
                        rawComponent.getLine(),
                        rawComponent.getColumn(),
                        true,
                        false,
                        property,
                        false,
                        true,
                        componentProperty,
                        null
                );

                parsedComponent.getParameters().put(compType.getExternalIdentifierPropertyId(), externalIdentifierParameter);
            }
        }
    }

    /**
     * Creates a companion for each possible one-to-one relation that has none yet and whose
     * dependingOn rule holds for the current parameters. Those rules read parameters, so the
     * caller runs this again after more parameters and defaults arrive, and the presence check
     * keeps earlier companions. Companions are stored under their type id, so a component has at
     * most one per type.
     */
    private void addRelatedComponents(Component parsedComponent) {

        ComponentType compType = parsedComponent.getComponentType();
        if (parsedComponent.getPossibleComponentRelations() != null && parsedComponent.getPossibleComponentRelations().size() > 0) {
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : parsedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                if (parsedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            parsedComponent,
                            componentOneToOne.getDependingOn(),
                            this.metametadata
                    );
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    // The companion gets its own one-to-one relations from the shared table, so
                    // companions of companions can be created later by
                    // addRelatedToRelatedComponents.
                    Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), parsedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId));
                    component.setParent(parsedComponent);
                    // The companion inherits the owner's plugin type and plugin only when the
                    // owner has a plugin and the companion's type has a plugin spec; the API
                    // expression comes from the owner's type.
                    if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        String[] attributesScopes = componentType.getPlugin().getAttributeScopes();
                        if (attributesScopes == null)
                            attributesScopes = new String[0];
                        component.setPluginType(parsedComponent.getPluginType());
                        component.setComponentPlugin(
                                new ComponentPlugin(
                                        parentPlugin.getPlugin(),
                                        compType.getPlugin().getApi().getExpression(),
                                        parentPlugin.getAllPluginsTreeGenealogy(),
                                        this.metametadata,
                                        parentPlugin.isNativePlugin(),
                                        parentPlugin.getPluginType(),
                                        attributesScopes,
                                        parentPlugin.isCentral()
                                )
                        );
                    }
                    parsedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }

    /**
     * One pass over the pending raw parameters: those addParameterIntoComponent declines stay in
     * the raw component for the next pass and the rest are removed, so after a pass the raw list
     * holds only what is still unplaced.
     */
    private Collection<RawParameter> addParametersFromRawComponent(
            Component parsedComponent,
            ComponentType compType,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangSyntaxError> errors,
            List<Component> previouslyParsedComponents,
            boolean finalPass,
            APEXLangCompilerContext appCtx
    ) {
        Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
        for (RawParameter rawParameter : rawComponent.getRawParameters()) {
            if (!addParameterIntoComponent(parsedComponent, rawParameter, errors, rawComponent.getFilename(), finalPass, ignoreErrors, previouslyParsedComponents, appCtx))
                rawParametersForNextPass.add(rawParameter);
        }
        rawComponent.getRawParameters().clear();
        rawComponent.getRawParameters().addAll(rawParametersForNextPass);
        return rawParametersForNextPass;
    }

    /**
     * Repeats non-final passes until the leftover count stops changing, since placing one
     * parameter can make another visible or unambiguous. Starting from -1 forces a first pass; if
     * passes leave 3, then 1, then 1, it stops after the third, and if the first pass leaves none
     * it stops at once.
     */
    private Collection<RawParameter> addAndExhaustParametersFromRawComponent(
            Component parsedComponent,
            ComponentType compType,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangSyntaxError> errors,
            List<Component> previouslyParsedComponents,
            APEXLangCompilerContext appCtx
    ) {
        Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
        for (int previousRawParametersSize = -1; rawParametersForNextPass.size() != previousRawParametersSize; ) {
            previousRawParametersSize = rawParametersForNextPass.size();
            rawParametersForNextPass = addParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, previouslyParsedComponents, false, appCtx);
        }
        return rawParametersForNextPass;
    }


    /**
     * Used when parameters are still pending: fills defaults on the component, its companions and
     * their companions first, so dependingOn rules have values to decide between candidates, and
     * then runs the passes again.
     */
    private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(
            Component parsedComponent,
            ComponentType compType,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangSyntaxError> errors,
            List<Component> parsedComponents,
            List<Component> previouslyParsedComponents,
            APEXLangCompilerContext appCtx
    ) {

        addDefaltToCurrentComponent(parsedComponent, compType, previouslyParsedComponents, previouslyParsedComponents);
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            ComponentType oneToComponentType = this.metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(parsedComponents, oneToOneComponent, previouslyParsedComponents);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(
                        parsedComponents,
                        oneToOneComponent,
                        componentPropertyId,
                        false,
                        oneToOneComponent.getTypeId(),
                        previouslyParsedComponents
                );
            }
        }

        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                ComponentType oneToOneToOneComponentType = this.metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(parsedComponents, oneToOneToOneComponent, previouslyParsedComponents);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(
                            parsedComponents,
                            oneToOneToOneComponent,
                            componentPropertyId,
                            false,
                            oneToOneToOneComponent.getTypeId(),
                            previouslyParsedComponents
                    );
                }
            }
        }

        return addAndExhaustParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, previouslyParsedComponents, appCtx);
    }


    /**
     * Same work as addRelatedComponents one level down: for each existing companion it creates
     * that companion's missing companions whose rules hold and stores them there; the plugin
     * passed on comes from the top-level component, not from the companion.
     */
    private void addRelatedToRelatedComponents(Component parsedComponent) {
        ComponentType compType = parsedComponent.getComponentType();
        for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
            if (relatedComponent.getPossibleComponentRelations() == null) {
                continue;
            }
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : relatedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            relatedComponent,
                            componentOneToOne.getDependingOn(),
                            this.metametadata
                    );
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), relatedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId));
                    component.setParent(relatedComponent);
                    if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        String[] attributesScopes = componentType.getPlugin().getAttributeScopes();
                        if (attributesScopes == null)
                            attributesScopes = new String[0];
                        component.setPluginType(parsedComponent.getPluginType());
                        component.setComponentPlugin(
                                new ComponentPlugin(
                                        parentPlugin.getPlugin(),
                                        compType.getPlugin().getApi().getExpression(),
                                        parentPlugin.getAllPluginsTreeGenealogy(),
                                        this.metametadata,
                                        parentPlugin.isNativePlugin(),
                                        parentPlugin.getPluginType(),
                                        attributesScopes,
                                        parentPlugin.isCentral()
                                )
                        );
                    }
                    relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }


    /**
     * Tries a default for every property of the type; each call returns at once when the value is
     * already present.
     */
    private void addDefaltToCurrentComponent(
            Component parsedComponent,
            ComponentType compType,
            List<Component> parsedComponents,
            List<Component> previouslyParsedComponents
    ) {
        Set<String> componentPropertyIds = compType.getProperties().keySet();
        for (String componentPropertyId : componentPropertyIds) {
            addDefaultValueRecursiveForDependsOn(parsedComponents, parsedComponent, componentPropertyId, false, parsedComponent.getTypeId(), previouslyParsedComponents);
        }
    }

    /**
     * Fills one component in a fixed order: pending parameters are placed; identifier, defaults
     * and plugin defaults are added; companions whose rules now hold are created; placing runs
     * again, since some keys exist only on companions; companions are created again, appended to
     * parsedComponents with their defaults, and so are their own companions; placing runs once
     * more. Leftovers then get another defaults-and-passes round and a final pass. The order
     * matters because companion creation and parameter visibility both read values added in
     * earlier steps.
     */
    private void addComponentParametersFromRawComponent(
            Component parsedComponent,
            ComponentType compType,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangSyntaxError> errors,
            List<Component> parsedComponents,
            List<Component> previouslyParsedComponents,
            APEXLangCompilerContext appCtx
    ) throws APEXLangException {
        /* Try add a parameter with potential child components */
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, previouslyParsedComponents, appCtx);

        /* Add the external identifier parameter */
        addExternalIdentifier(parsedComponent, rawComponent, compType);
        // Defaults are added before companions are created, so companion rules can see default
        // values.
        addDefaltToCurrentComponent(parsedComponent, compType, parsedComponents, previouslyParsedComponents);

        /* Include plugin default values */
        addDefaultValuesForPlugin(parsedComponents, parsedComponent, previouslyParsedComponents);

        /* If there are one - to one component types */
        addRelatedComponents(parsedComponent);

        // This round can assign keys that exist only on the companions created just above.
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, previouslyParsedComponents, appCtx);

        /* If there are one - to - one component types */
        addRelatedComponents(parsedComponent);


        // Companions join the same list as ordinary components, so reference resolution, defaults
        // and required checks later cover them too.
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            parsedComponents.add(oneToOneComponent);
            ComponentType oneToComponentType = this.metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(parsedComponents, oneToOneComponent, previouslyParsedComponents);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(
                        parsedComponents,
                        oneToOneComponent,
                        componentPropertyId,
                        false,
                        oneToOneComponent.getTypeId(),
                        previouslyParsedComponents
                );
            }
        }

        // Second-level companions are created only after the first level has its defaults, which
        // their rules may read.
        addRelatedToRelatedComponents(parsedComponent);

        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                parsedComponents.add(oneToOneToOneComponent);
                ComponentType oneToOneToOneComponentType = this.metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(parsedComponents, oneToOneToOneComponent, previouslyParsedComponents);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(
                            parsedComponents,
                            oneToOneToOneComponent,
                            componentPropertyId,
                            false,
                            oneToOneToOneComponent.getTypeId(),
                            previouslyParsedComponents
                    );
                }
            }
        }


        // A third round, now that companions of companions exist and can take keys.
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, compType, rawComponent, ignoreErrors, errors, previouslyParsedComponents, appCtx);

        // Nothing left means no parameter is ambiguous or unknown, and the extra defaults round is
        // skipped.
        if (rawParametersToReview.size() == 0) {
            return;
        }

        // Leftovers get defaults on the component and both companion levels, which can make one
        // candidate visible, and the passes run again.
        rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(parsedComponent, compType, rawComponent, ignoreErrors, errors, parsedComponents, previouslyParsedComponents, appCtx);

        if (rawParametersToReview.size() > 0) {
            for (RawParameter rawParameter : rawParametersToReview) {
                // In this final pass addParameterIntoComponent records unknown or still ambiguous
                // keys as errors and returns true; it returns false only when the component's type
                // is missing from the metametadata, and that is the case where this throws unless
                // errors are ignored.
                if (!addParameterIntoComponent(parsedComponent, rawParameter, errors, rawComponent.getFilename(), true, ignoreErrors, previouslyParsedComponents, appCtx)) {
                    if (!ignoreErrors)
                        throw new APEXLangException(" Ambiguous property error: " + rawParameter.getGroupName() + "{ " + rawParameter.getKey() + ": " + rawParameter.getValue() + " }");
                }
            }
        }
    }

    /**
     * Builds the Component from a raw component and, for plugin-capable types, resolves its
     * plugin. The raw parameter naming the plugin is found by the plugin property's group and
     * name, an absent group being the type's default group; without it the component is returned
     * with no plugin type. Plugin types are tried in order: the first becomes the plugin type, and
     * a later type whose lookup succeeds replaces both plugin type and plugin.
     */
    private Component createComponentFromRawComponent(
            RawComponent rawComponent,
            String componentTypeId,
            ComponentType compType,
            String parentExternalIdentifier,
            APEXLangCompilerContext appCtx,
            List<Component> parsedComponents

    ) {
        // Types without a parent get an empty parent type id.
        String parentTypeId = compType.getParent() != null ? compType.getParent().getComponentTypeId() : "";
        // The component receives its type's one-to-one relations so addRelatedComponents knows
        // which companions it may get; types without any pass null.
        Component parsedComponent = new Component(componentTypeId, compType, parentTypeId, rawComponent.getRangeStart(), rawComponent.getRangeEnd(), rawComponent.getLine(), rawComponent.getColumn(), rawComponent.getFilename(), parentExternalIdentifier, rawComponent.getComponentGroups(), this.componentTypeOneToOneRelationship.get(componentTypeId));
        if (compType.getPlugin() != null && compType.getPlugin().getTypes() != null) {
            for (String pluginType : compType.getPlugin().getTypes()) {
                Property pluginPropertyType = this.metametadata.getProperties().get(compType.getPlugin().getPropertyId());
                if (pluginPropertyType != null) {
                    Group pluginGroup = this.metametadata.getGroups().get(pluginPropertyType.getGroupId());
                    String pluginName = null;
                    for (RawParameter rawParameter : rawComponent.getRawParameters()) {
                        String groupName = rawParameter.getGroupName();
                        if (groupName == null) {
                            Group defaultGroup = this.metametadata.getGroups().get(compType.getDefaultGroupId());
                            groupName = defaultGroup != null ? defaultGroup.getName() : "";
                        }
                        if (pluginGroup.getName().equals(groupName) && pluginPropertyType.getName().equals(rawParameter.getKey())) {
                            pluginName = rawParameter.getValue();
                            break;
                        }
                    }
                    // This return leaves the loop at the first plugin type checked, so no later
                    // type is tried either.
                    if (pluginName == null) {
                        return parsedComponent;
                    }
                    // The first plugin type is kept when no plugin is found, so the plugin
                    // property can report the valid plugins of that type.
                    if (parsedComponent.getPluginType() == null) {
                        parsedComponent.setPluginType(new PluginType(pluginType, compType.getPlugin().getPropertyId(), compType.getPlugin().getApi()));
                    }
                    // "themeTemplateComponent/card" is looked up as "card" among the central theme
                    // plugins of this plugin type for the context's central theme app; an app id
                    // or plugin type with no entry yields no match.
                    if (pluginName.startsWith(THEME_TEMPLATE_COMPONENT)) {
                        String pluginNameWithoutPrefix = pluginName.substring(THEME_TEMPLATE_COMPONENT.length());
                        String appId = appCtx.getCentralThemeAppId();
                        Map<String, Component> pluginsFound = Map.of();
                        if (appId != null) {
                            pluginsFound = this.pluginsLoader.getCentralThemePluginTypesMapPerAppId().getOrDefault(appId, Map.of()).get(pluginType);
                        }
                        Component pluginFound = pluginsFound == null ? null : pluginsFound.get(pluginNameWithoutPrefix);
                        if (pluginFound != null) {
                            parsedComponent.setPluginType(new PluginType(pluginType, compType.getPlugin().getPropertyId(), compType.getPlugin().getApi()));
                            parsedComponent.setComponentPlugin(new ComponentPlugin(pluginFound, compType.getPlugin().getApi().getExpression(), this.pluginsLoader.getPluginsChildren(), this.metametadata, false, pluginType, compType.getPlugin().getAttributeScopes(), true));
                        }
                    } else if (pluginName.startsWith(CUSTOM_PLUGIN_PREFIX)) {
                        // Candidates are plugin components compiled from the application's own
                        // files in getCompilerContext: the value must equal the prefix plus their
                        // identifier and their type property must equal this plugin type. The loop
                        // does not stop at a match, so the last matching component is kept.
                        Map<Component, List<Component>> componentChildrenMap = appCtx.getPluginChildrenMap();
                        for (Component currComponent : appCtx.getPluginChildrenMap().keySet()) {
                            if (currComponent.getTypeId().equals(this.metametadata.getPlugins().getComponentTypeId())) {
                                ComponentParameter typePropertyId = currComponent.getParameters().get(this.metametadata.getPlugins().getTypePropertyId());
                                if (typePropertyId == null) {
                                    continue;
                                }
                                String pluginTypeFound = typePropertyId.getValue();
                                if (pluginName.equals(CUSTOM_PLUGIN_PREFIX + currComponent.getExternalIdentifier()) && pluginType.equals(pluginTypeFound)) {
                                    parsedComponent.setPluginType(new PluginType(pluginType, compType.getPlugin().getPropertyId(), compType.getPlugin().getApi()));
                                    parsedComponent.setComponentPlugin(new ComponentPlugin(currComponent, compType.getPlugin().getApi().getExpression(), componentChildrenMap, this.metametadata, false, pluginType, compType.getPlugin().getAttributeScopes(), false));
                                }
                            }
                        }
                    } else if (pluginName.startsWith(APP_TEMPLATE_COMPONENT)) {
                        // App template values are matched the same way against the same plugin
                        // components, using the app template prefix.
                        Map<Component, List<Component>> componentChildrenMap = appCtx.getPluginChildrenMap();
                        for (Component currComponent : appCtx.getPluginChildrenMap().keySet()) {
                            if (currComponent.getTypeId().equals(this.metametadata.getPlugins().getComponentTypeId())) {
                                ComponentParameter typePropertyId = currComponent.getParameters().get(this.metametadata.getPlugins().getTypePropertyId());
                                if (typePropertyId == null) {
                                    continue;
                                }
                                String pluginTypeFound = typePropertyId.getValue();
                                if (pluginName.equals(APP_TEMPLATE_COMPONENT + currComponent.getExternalIdentifier()) && pluginType.equals(pluginTypeFound)) {
                                    parsedComponent.setPluginType(new PluginType(pluginType, compType.getPlugin().getPropertyId(), compType.getPlugin().getApi()));
                                    parsedComponent.setComponentPlugin(new ComponentPlugin(currComponent, compType.getPlugin().getApi().getExpression(), componentChildrenMap, this.metametadata, false, pluginType, compType.getPlugin().getAttributeScopes(), false));
                                }
                            }
                        }
                    } else {
                        // Values without a known prefix are looked up by exact name among native
                        // plugins of this type, and a plugin found here is flagged native.
                        Map<String, Component> pluginsFound = this.pluginsLoader.getPluginTypesMap().get(pluginType);
                        Component pluginFound = pluginsFound == null ? null : pluginsFound.get(pluginName);
                        if (pluginFound != null) {
                            parsedComponent.setPluginType(new PluginType(pluginType, compType.getPlugin().getPropertyId(), compType.getPlugin().getApi()));
                            parsedComponent.setComponentPlugin(new ComponentPlugin(pluginFound, compType.getPlugin().getApi().getExpression(), this.pluginsLoader.getPluginsChildren(), this.metametadata, true, pluginType, compType.getPlugin().getAttributeScopes(), false));
                        }
                    }
                }
            }
        }
        return parsedComponent;
    }

    /**
     * Tries to place one raw parameter and returns false to ask for a later pass, true once it is
     * placed or an error is recorded. Candidates are the component's own properties matched by
     * name and group, a "<name>File" key for multiline property types, and plugin custom
     * attributes; only when none match are companions and their companions searched. Several
     * candidates are narrowed by dependingOn visibility, and a non-final pass defers when none or
     * several remain.
     */
    private boolean addParameterIntoComponent(Component component,
                                              RawParameter rawParameter,
                                              List<APEXLangSyntaxError> errors,
                                              String filename,
                                              boolean finalPass,
                                              boolean ignoreErrors,
                                              List<Component> previoslyParsedComponents,
                                              APEXLangCompilerContext appCtx) {

        List<PropertyCandidate> candidates = new ArrayList<>();
        String componentTypeId = component.getTypeId();
        ComponentType componentType = this.metametadata.getComponentTypes().get(componentTypeId);
        if (componentType == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            return false;
        }
        // implicitGroup marks a parameter written without a group and resolved to the type's
        // default group; with no default group the group name is the empty string and the flag
        // stays false.
        boolean implicitGroup = false;
        String groupName = rawParameter.getGroupName();
        if (groupName == null) {
            Group defaultGroup = this.metametadata.getGroups().get(componentType.getDefaultGroupId());
            groupName = defaultGroup != null ? defaultGroup.getName() : "";
            implicitGroup = defaultGroup != null;
        }


        /* Check at component properties */
        for (String propertyKey : componentType.getProperties().keySet()) {
            Property property = this.metametadata.getProperties().get(propertyKey);
            if (property == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            PropertyType propertyType = this.metametadata.getPropertyTypes().get(property.getType());
            if (propertyType == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            Group propertyGroup = this.metametadata.getGroups().get(property.getGroupId());
            if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)) {
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component));
            } else if ((property.getName() + "File").equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName) && propertyType.isMultiLine()) {
                // For a multiline property "source" the key "sourceFile" is a candidate flagged as
                // a file reference; resolveExternalFiles later replaces its value with the
                // referenced file's text.
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component, true));
            }
        }

        /* Check at component custom attribute properties */
        ComponentPlugin componentPlugin = component.getComponentPlugin();
        if (componentPlugin != null) {
            for (ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes()) {
                if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                    // The candidate's component property copies only the attribute's API parameter
                    // and dependingOn, which is what typing and visibility need here; the
                    // parameter key joins group and name with "#".
                    ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                    customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                    customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
                    candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getGroupName() + "#" + customAttribute.getName(), customProperty, true, component));
                }
            }
        }

        // Companions are searched only when the component itself has no candidate, so its own
        // properties win over same-named companion properties.
        if (candidates.size() == 0) {
            for (Component currComponent : component.getRelatedComponentsFound()) {
                ComponentType oneToOneComponentType = this.metametadata.getComponentTypes().get(currComponent.getTypeId());
                for (String propertyKey : oneToOneComponentType.getProperties().keySet()) {
                    Property property = this.metametadata.getProperties().get(propertyKey);
                    if (property == null) {
                        LOGGER.warning("Something is wrong with metametadata!");
                        continue;
                    }
                    Group propertyGroup = this.metametadata.getGroups().get(property.getGroupId());
                    if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)) {
                        candidates.add(new PropertyCandidate(property, propertyKey, oneToOneComponentType.getProperties().get(propertyKey), false, currComponent));
                    }
                }

                /* Check at component custom attribute properties */
                ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
                if (oneToOneComponentPlugin != null) {
                    for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes()) {
                        if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                            ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                            customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                            customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
                            candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getGroupName() + "#" + customAttribute.getName(), customProperty, true, currComponent));
                        }
                    }
                }

                // Second-level companions are searched in the same round as first-level ones, so a
                // key found on both levels gives competing candidates.
                for (Component oneToOneToOneComponent : currComponent.getRelatedComponentsFound()) {
                    ComponentType oneToOneToOneComponentType = this.metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                    for (String propertyKey : oneToOneToOneComponentType.getProperties().keySet()) {
                        Property property = this.metametadata.getProperties().get(propertyKey);
                        if (property == null) {
                            LOGGER.warning("Something is wrong with metametadata!");
                            continue;
                        }
                        Group propertyGroup = this.metametadata.getGroups().get(property.getGroupId());
                        if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)) {
                            candidates.add(new PropertyCandidate(property, propertyKey, oneToOneToOneComponentType.getProperties().get(propertyKey), false, oneToOneToOneComponent));
                        }
                    }
                    /* Check at component custom attribute properties */
                    ComponentPlugin oneToOneToOneComponentPlugin = oneToOneToOneComponent.getComponentPlugin();
                    if (oneToOneToOneComponentPlugin != null) {
                        for (ComponentPlugin.CustomAttribute customAttribute : oneToOneToOneComponentPlugin.getCustomAttributes()) {
                            if (customAttribute.getGroupName().equals(groupName) && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                                ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                                customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                                customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
                                candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getGroupName() + "#" + customAttribute.getName(), customProperty, true, oneToOneToOneComponent));
                            }
                        }
                    }
                }
            }
        }

        /* If not especified an error will generate at last pass */
        if (candidates.size() == 0) {
            // With no candidate a non-final pass defers the parameter in case a companion appears
            // later; the final pass reports it, or just logs it under ignoreErrors, and counts it
            // as handled.
            if (!finalPass) {
                return false;
            } else {
                if (ignoreErrors) {
                    LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular()
                            + " it has an invalid property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                } else {
                    errors.add(new APEXLangSyntaxError(
                            rawParameter.getLine(),
                            rawParameter.getColumn(),
                            "Invalid property: " + rawParameter.getKey(),
                            rawParameter.getStart(),
                            rawParameter.getKey(),
                            rawParameter.getStart(),
                            rawParameter.getEnd(),
                            filename,
                            APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                            null));
                }
                return true;
            }
        }

        Property property = null;
        String propertyId = "";
        ComponentType.ComponentProperty componentProperty = null;
        Boolean pluginParameter = false;
        Component currComponent = null;
        boolean isMultilineFile = false;

        // Visibility filtering runs only with several candidates; if none is visible all are kept
        // and the parameter stays ambiguous. With two candidates where only one's dependingOn rule
        // holds, that one is chosen.
        List<PropertyCandidate> candidatesVisible = new ArrayList<>();
        //filter visible candidates (for custom attribute and normal properties)
        if (candidates.size() > 1) {
            for (PropertyCandidate candidateProperty : candidates) {
                if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                        candidateProperty.getComponentToAssignProperty(),
                        candidateProperty.getComponentProperty().getDependingOn(),
                        this.metametadata
                )) {
                    candidatesVisible.add(candidateProperty);
                }
            }
            if (candidatesVisible.size() > 0) {
                candidates = candidatesVisible;
            }
        }

        // Only a single remaining candidate is assigned
        if (candidates.size() == 1) {
            // The chosen component may be a companion, so the parameter can end up stored there
            // rather than on the component passed in.
            property = candidates.get(0).getProperty();
            propertyId = candidates.get(0).getPropertyKey();
            componentProperty = candidates.get(0).getComponentProperty();
            pluginParameter = candidates.get(0).isPluginProperty();
            currComponent = candidates.get(0).getComponentToAssignProperty();
            isMultilineFile = candidates.get(0).isMultilineFile();
        } else if (candidates.size() > 1 && !finalPass) {
            // Several candidates in a non-final pass are deferred; in the final pass they fall
            // through with property still null and are reported below.
            return false;
        }

        // Reached with no candidate chosen only in the final pass, when there were several
        // candidates.
        if (property == null) {
            if (ignoreErrors) {
                LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular()
                        + " it has an invalid property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
            } else {
                errors.add(new APEXLangSyntaxError(
                        rawParameter.getLine(),
                        rawParameter.getColumn(),
                        "Invalid property: " + rawParameter.getKey(),
                        rawParameter.getStart(),
                        rawParameter.getKey(),
                        rawParameter.getStart(),
                        rawParameter.getEnd(),
                        filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                        null));
            }
            return true;
        }

        PropertyType propertyType = this.metametadata.getPropertyTypes().get(property.getType());

        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        String dataType = apiParameter == null ? null : apiParameter.getDataType();
        List<APEXLangSuggestion> suggestions = null;
        // A missing API data type defaults to "string" for createDataType.
        if (dataType == null) {
            dataType = "string";
        }

        // Boolean properties get true/false suggestions whatever happens below.
        if ("boolean".equals(propertyType.getDataType())) {
            suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
        }

        try {
            // Missing or empty yes and no values fall back to the property type's defaults; a
            // missing multi-value delimiter falls back to the type default, while an empty one is
            // kept.
            String yesValue = property.getYesValue();
            if (yesValue == null || yesValue.equals("")) {
                yesValue = propertyType.getDefaultYesValue();
            }
            String noValue = property.getNoValue();
            if (noValue == null || noValue.equals("")) {
                noValue = propertyType.getDefaultNoValue();
            }
            String multivalueDelimiter = property.getMultiValueDelimiter();
            if (multivalueDelimiter == null) {
                multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
            }

            String value = rawParameter.getValue();

            // This first data value feeds LOV resolution and is rebuilt further down from the
            // possibly replaced value; a value that cannot be converted throws here and ends as an
            // INVALID_PROPERTY error.
            APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter);

            // Checks a fenced value's language tag against the property type's language and its
            // part before the first dash: for language "a-b", tags "a-b" and "a" pass and any
            // other tag is reported; a tag on a type without a language is reported; a value
            // opening with a fence that is not one whole fenced block is reported as badly
            // formatted. These errors do not stop the parameter from being stored.
            if (propertyType.isMultiLine() && value.startsWith("```")) {
                Matcher m = MLT_REGEX.matcher(value);
                String errMsg = null;
                if (m.matches()) {
                    String annotation = m.group(1);
                    if (annotation != null && annotation.isEmpty()) {
                        annotation = null;
                    }
                    String lang = propertyType.getLanguage();
                    ArrayList<String> supportedLangTags = new ArrayList<>();
                    if (lang != null) {
                        supportedLangTags.add(lang);
                        int dashPos = lang.indexOf("-");
                        if (dashPos > 0) {
                            supportedLangTags.add(lang.substring(0, dashPos));
                        }
                    }
                    if (supportedLangTags.isEmpty() && annotation != null) {
                        errMsg = "Language annotation should not be set for this property";
                    } else if (!supportedLangTags.isEmpty() && annotation != null
                            && !supportedLangTags.contains(annotation)) {
                        if (supportedLangTags.size() == 1) {
                            errMsg = "Language annotation should be \"" + lang + "\" for this property";
                        } else {
                            String langs = supportedLangTags.stream().map(t -> "\"" + t + "\"")
                                    .collect(Collectors.joining(","));
                            errMsg = "Language annotation should be one of " + langs + " for this property";
                        }
                    }
                } else {
                    errMsg = "Badly formatted multiline text block";
                }
                if (errMsg != null) {
                    errors.add(new APEXLangSyntaxError(
                            rawParameter.getLine(),
                            rawParameter.getColumn(),
                            errMsg,
                            rawParameter.getStart(),
                            rawParameter.getKey(),
                            rawParameter.getStart(),
                            rawParameter.getEnd(),
                            filename,
                            APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                            null));
                }
            }

            // For static and event LOVs the stored value becomes the matching entry's return
            // value, and the suggestions list is filled on the way.
            if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC
                    || property.getLov().getType() == LOV.LOVType.EVENTS)) {
                suggestions = new ArrayList<>();
                value = resolveStaticLovs(property,
                        rawParameter,
                        data,
                        filename,
                        errors,
                        ignoreErrors,
                        suggestions, appCtx);
            }

            // For a plugin LOV the suggestions are the plugin loader's names across the type's
            // plugin types. The property must be the one the plugin type was resolved from in
            // createComponentFromRawComponent, otherwise the thrown exception becomes an
            // INVALID_PROPERTY error. When the component has a resolved plugin, the stored value
            // becomes that plugin's getName(); otherwise a PLUGIN_NOT_FOUND error lists valid
            // names and the raw value is kept.
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.PLUGINS) {

                Set<String> pluginNames = new HashSet<>();
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {
                        Map<String, Component> pluginsFound = this.pluginsLoader.getPluginTypesMap().get(pt);
                        if (pluginsFound != null) {
                            pluginNames.addAll(pluginsFound.keySet());
                        }
                    }
                }
                if (!pluginNames.isEmpty()) {
                    suggestions = APEXLangSuggestion.fromStrings(pluginNames, APEXLangSuggestion.SuggestionType.VALUE);
                }
                // A component without a plugin type, or whose plugin type was resolved from another
                // property, throws.
                if (component.getPluginType() == null || !component.getPluginType().getPropertyId().equals(propertyId)) {
                    throw new APEXLangException("invalid plugin type");
                }
                String pluginType = component.getPluginType().getType();
                Map<String, Component> pluginsFound = this.pluginsLoader.getPluginTypesMap().get(pluginType);
                ComponentPlugin pluginFound = component.getComponentPlugin();
                if (pluginFound == null) {
                    String validPlugins = "Valid plugins are: \n";
                    if (pluginsFound != null) {
                        for (String pluginName : pluginsFound.keySet()) {
                            validPlugins += pluginName + "\n";
                        }
                    } else {
                        validPlugins += "Plugin type: " + pluginType + " invalid \n";
                    }
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(),
                            rawParameter.getColumn(),
                            "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins,
                            rawParameter.getStart(),
                            "",
                            rawParameter.getStart(),
                            rawParameter.getEnd(),
                            filename,
                            APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND,
                            suggestions
                    ));
                } else {
                    value = pluginFound.getName();
                }
            }


            // An array written for a property with no multi-value delimiter is reported and
            // counted as handled without storing anything.
            if (rawParameter.isArray() && multivalueDelimiter == null) {
                errors.add(new APEXLangSyntaxError(
                        rawParameter.getLine(),
                        rawParameter.getColumn(),
                        "Property: " + rawParameter.getKey() + ", does not support Arrays",
                        rawParameter.getStart(),
                        rawParameter.getKey(),
                        rawParameter.getStart(),
                        rawParameter.getEnd(),
                        filename,
                        APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                        null));
                return true;
            }

            // Rebuilt from the value after LOV or plugin replacement, then validated against the
            // property rules; a failure throws into the catch below.
            data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter);

            data.validate(property, propertyType);

            // Key and value ranges are offsets inside the token: for "name: Home" starting at
            // offset 100, the key spans 100 to 104 and the value starts at 106. A token that does
            // not match leaves both offsets at 0.
            String tokenString = rawParameter.getToken().getText();
            Matcher m = KEY_VALUE_REGEX.matcher(tokenString);
            int keyEndOffset = 0, valueStartOffset = 0;
            if (m.matches()) {
                keyEndOffset = m.end(1);
                valueStartOffset = m.start(2);
            }

            currComponent.addParameter(propertyId,
                    new ComponentParameter(currComponent,
                            data,
                            rawParameter.getStart(),
                            rawParameter.getStart() + keyEndOffset,
                            rawParameter.getStart() + valueStartOffset,
                            rawParameter.getEnd() + 1,
                            rawParameter.getLine(),
                            rawParameter.getColumn(),
                            true,
                            implicitGroup,
                            property,
                            pluginParameter,
                            false,
                            componentProperty,
                            suggestions, isMultilineFile));
        } catch (APEXLangException x) {
            // Conversion, validation and plugin type failures are reported here with the
            // suggestions gathered so far, and the parameter counts as handled.
            errors.add(new APEXLangSyntaxError(rawParameter.getLine(),
                    rawParameter.getColumn(),
                    "Invalid property (" + x.getMessage() + "): " + rawParameter.getKey(),
                    rawParameter.getStart(),
                    rawParameter.getKey(),
                    rawParameter.getStart(),
                    rawParameter.getEnd(),
                    filename,
                    APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, suggestions));
        }
        return true;
    }

    /**
     * Maps a value to its LOV entry's return value and reports unknown values. STATIC takes the
     * property's own list; EVENTS takes the metametadata events plus events of the application's
     * plugins (prefix "PLUGIN_") and of native plugins ("NATIVE_"). Suggestions leave out
     * deprecated and internal entries, but matching still accepts them. A scalar keeps the last
     * entry with its name, or its raw value when none matches; an array maps each element to the
     * first matching entry and joins results with "\n".
     */
    private String resolveStaticLovs(Property property,
                                     RawParameter rawParameter,
                                     APEXLangDataType data,
                                     String filename,
                                     List<APEXLangSyntaxError> errors,
                                     Boolean ignoreErrors,
                                     List<APEXLangSuggestion> suggestions,
                                     APEXLangCompilerContext appCtx

    ) {
        String result = rawParameter.getValue();
        if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC
                || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<LOVValue> lovsList = new ArrayList<>();
            switch (property.getLov().getType()) {
                case STATIC:
                    lovsList.addAll(property.getLov().getValues());
                    break;
                case EVENTS:
                    lovsList.addAll(getMetametadata().getEvents());
                    // The two prefixes keep event names of application plugins apart from those of
                    // native plugins with the same internal name.
                    lovsList.addAll(getPluginEventsLovs(appCtx.getPluginChildrenMap(), "PLUGIN_"));
                    lovsList.addAll(getPluginEventsLovs(this.getPluginsLoader().getPluginsChildren(), "NATIVE_"));
                    break;
                default:
                    return null;
            }
            suggestions.addAll(
                    APEXLangSuggestion.fromStrings(
                            lovsList.stream().filter(
                                    lovv -> (!lovv.isDeprecated() && !lovv.isInternal())
                            ).map(
                                    lovv -> lovv.getName()
                            ).toList(),
                            APEXLangSuggestion.SuggestionType.VALUE
                    )
            );
            List<String> possibles = lovsList.stream().map(lovv -> lovv.getName()).toList();
            PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
            Group group = getMetametadata().getGroups().get(property.getGroupId());
            String groupName = group != null ? group.getName() : property.getGroupName();
            boolean lovFound = false;
            // The error lists every name: names X, Y and Z give "X\n-Y\n-Z".
            String validLovs = possibles.stream().collect(Collectors.joining("\n-"));
            if (!(data instanceof APEXLangArrayDataType)) {
                // Example: an entry named "Yes" with return value "Y" turns "Yes" into "Y".
                for (LOVValue value : lovsList) {
                    if (value.getName().equals(data.toString())) {
                        result = value.getR();
                        lovFound = true;
                    }
                }
                if (!lovFound) {
                    if (ignoreErrors) {
                        LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " Line: " + rawParameter.getLine());
                    } else {
                        errors.add(new APEXLangSyntaxError(
                                rawParameter.getLine(),
                                rawParameter.getColumn(),
                                "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs,
                                rawParameter.getStart(),
                                result,
                                rawParameter.getStart(),
                                rawParameter.getEnd(),
                                filename,
                                APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                suggestions));
                    }
                }
            } else {
                // Example: elements "A" and "B" with return values "a" and "b" give "a\nb";
                // unmatched elements are reported and left out of the joined result.
                List<String> arrayResult = new ArrayList<>();
                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) data;
                for (APEXLangDataType entry : dataArray.getData()) {
                    lovFound = false;
                    for (LOVValue value : lovsList) {
                        if (value.getName().equals(entry.toString())) {
                            arrayResult.add(value.getR());
                            lovFound = true;
                            break;
                        }
                    }
                    if (!lovFound) {
                        if (ignoreErrors) {
                            LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                        } else {
                            errors.add(new APEXLangSyntaxError(
                                    rawParameter.getLine(),
                                    rawParameter.getColumn(),
                                    "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs,
                                    rawParameter.getStart(),
                                    result,
                                    rawParameter.getStart(),
                                    rawParameter.getEnd(),
                                    filename,
                                    APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                    suggestions));
                        }
                    }
                }
                result = String.join("\n", arrayResult);
            }
        }
        return result;
    }


    /**
     * Builds one LOV entry per event child of each plugin, with name and return value both prefix
     * + plugin internal name + "|" + plugin type + "|" + event identifier, for example
     * "NATIVE_p|t|change". The internal name and type parameters are read from every plugin that
     * has an event child.
     */
    List<LOVValue> getPluginEventsLovs(Map<Component, List<Component>> pluginChildrenMap, String pluginPrefix) {
        List<LOVValue> pluginLovs = new ArrayList<>();
        for (Component pluginComponent : pluginChildrenMap.keySet()) {
            List<Component> pluginChildren = pluginChildrenMap.get(pluginComponent);
            for (Component eventComponent : pluginChildren) {
                if (eventComponent.getTypeId().equals(getMetametadata().getPlugins().getEvents().getComponentTypeId())) {
                    String pluginStaticId = pluginComponent.getParameters().get(
                            metametadata.getPlugins().getInternalNamePropertyId()
                    ).getData().toString();
                    String pluginType = pluginComponent.getParameters().get(
                            metametadata.getPlugins().getTypePropertyId()
                    ).getData().toString();
                    String pluginEventName = eventComponent.getExternalIdentifier();
                    String lovName = pluginPrefix + pluginStaticId + "|" + pluginType + "|" + pluginEventName;
                    LOVValue lov = new LOVValue();
                    lov.setName(lovName);
                    lov.setR(lovName);
                    pluginLovs.add(lov);
                }
            }
        }
        return pluginLovs;
    }

    void resolveReferences(List<Component> componentsParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {

        for (Component currentComponent : componentsParameters) {

            for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                // Parameters without an LOV are skipped; static and event LOVs were already
                // resolved when the parameter was added.
                if (property.getLov() == null) {
                    continue;
                }

                if (property.getLov().getType() == LOV.LOVType.COMPONENT) {
                    String lovScope = componentParameter.getScope();

                    List<APEXLangSuggestion> suggestions = null;

                    try {
                        // Only plain string data can carry a reference; any other data type is
                        // reported as an invalid reference.
                        if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                            LOGGER.warning("Invalidate LOV (only supported from Strings) " + componentParameter.getData().getClass().getName());
                            throw new Exception("Invalid reference");
                        }

                        APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();

                        String ref = data.getData();

                        if (property.getLov().isNotSupported()) {
                            data.setSupportsNotFlag(true);

                            // The "!" is accepted only when the LOV supports negation; the flag is
                            // kept on the data and the rest of the value resolves as usual.
                            if (ref.startsWith("!")) {
                                data.setNotFlag(true);
                                ref = ref.substring(1);
                            }
                        }

                        // Suggestions are computed before the value is checked, so every error
                        // below can offer them.
                        Map<String, Location> availableReferences = getAvailableReferenceLocations(property, componentParameter.getComponentProperty(), currentComponent, appCtx);

                        if (availableReferences != null) {
                            suggestions = APEXLangSuggestion.fromStrings(availableReferences.keySet(), APEXLangSuggestion.SuggestionType.VALUE);
                            componentParameter.setSuggestions(suggestions);
                        }

                        if (ref.length() != 0 && ref.charAt(0) == '@') {
                            // The leading "@" is dropped before splitting: "@home" gives one
                            // chunk, "@/home" gives "" and "home", and "@/42/home" gives "", "42"
                            // and "home".
                            String[] chunks = ref.substring(1).split("/");
                            if (chunks.length > 0 && chunks.length < 3) {
                                // The last chunk is the identifier stored once the full reference
                                // is found among the available ones.
                                String componentId = chunks[chunks.length - 1];
                                // availableReferences can be null only if the lookup returns null,
                                // and getAvailableReferenceLocations never does.
                                if (availableReferences.containsKey(ref)) {
                                    data.setData(componentId);
                                    // Two chunks refer to a central theme
                                    data.setCentral(chunks.length == 2);
                                } else {
                                    throw new Exception("Reference not found: " + ref);
                                }
                            } else if (chunks.length == 3) {
                                // Three-chunk references point into another application and are
                                // not checked against the available references; a non-numeric app
                                // id is reported unless it is a central theme key, and the data is
                                // set either way.
                                if (LOV_SCOPE_WORKSPACE.equals(lovScope) || LOV_SCOPE_INSTANCE.equals(lovScope)) {
                                    String refAppId = chunks[1];
                                    if (!this.centralThemes.containsKey(refAppId) && !refAppId.matches("\\d+")) {
                                        errors.add(new APEXLangSyntaxError(
                                                componentParameter.getLine(),
                                                componentParameter.getColumn(),
                                                "Subscribed to application ID should be numeric",
                                                componentParameter.getValueRange().getStart(),
                                                refAppId,
                                                componentParameter.getValueRange().getStart(),
                                                componentParameter.getValueRange().getEnd(),
                                                currentComponent.getFilename(),
                                                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                                                null));
                                    }
                                    data.setRefAppId(refAppId);
                                    data.setData(chunks[2]);
                                    //Not associated with a central theme
                                    data.setCentral(false);
                                } else {
                                    throw new Exception("External reference not supported property with scope " + lovScope);
                                }
                            } else {
                                throw new Exception("Invalid reference: " + ref);
                            }

                        } else {
                            // A value without the leading "@", including an empty one, is reported
                            // as an invalid reference.
                            throw new Exception("Invalid reference: " + ref);
                        }
                    } catch (Exception e) {
                        // Each failure above is reported as REFERENCE_NOT_FOUND over the
                        // parameter's range, with the suggestions computed before the failure.
                        errors.add(new APEXLangSyntaxError(
                                componentParameter.getLine(),
                                componentParameter.getColumn(),
                                e.getMessage(),
                                componentParameter.getRange().getStart(),
                                "",
                                componentParameter.getRange().getStart(),
                                componentParameter.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                suggestions));
                    }

                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {

                    try {
                        // Walks from the component itself up to the nearest component holding a
                        // plugin; with none the exception becomes a "lovType error" on the
                        // component.
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions;
                            suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(), APEXLangSuggestion.SuggestionType.VALUE);

                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(
                                        currentComponent.getLine(),
                                        currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionTemplate: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(),
                                        "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(),
                                        APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                        suggestions));
                            } else {
                                APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                                String ref = data.getData();

                                // A valid template records the plugin's identifier and its central
                                // flag on the data.
                                if (pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
                                    data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                                    data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionTemplate: " + ref,
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                            suggestions));
                                }
                            }
                        } else {
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        // Failures here point at the whole component rather than the parameter and
                        // carry an empty suggestion list.
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "lovType error: " + e.getMessage(),
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                List.of()));
                    }

                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) {

                    try {
                        // Same walk and checks as for action templates, against the plugin's
                        // action positions instead.
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions;
                            suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionPositions(), APEXLangSuggestion.SuggestionType.VALUE);

                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(
                                        currentComponent.getLine(),
                                        currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionPosition for: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(),
                                        "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(),
                                        APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                        suggestions));
                            } else {
                                APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                                String ref = data.getData();

                                if (pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                                    data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                                    data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionPosition: " + ref,
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                            suggestions));
                                }
                            }
                        } else {
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "LovType error: " + e.getMessage(),
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                List.of()));
                    }

                }
            }
        }
    }

    /**
     * Only component LOV properties have references; scope and optional filter come from the
     * component property's LOV settings, a missing LOV giving an empty scope and no filter.
     */
    private Map<String, Location> getAvailableReferenceLocations(
            Property property,
            ComponentType.ComponentProperty componentProperty,
            Component component,
            APEXLangCompilerContext appCtx
    ) {
        if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
            String componentTypeId = property.getLov().getComponentTypeId();
            String lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope() : "";
            ComponentType.DependingOn filter = componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
            return getAvailableReferenceLocations(component, appCtx, lovScope, componentTypeId, filter);
        } else {
            return Collections.emptyMap();
        }
    }

    Map<String, Location> getAvailableReferenceLocations(
            Component component,
            APEXLangCompilerContext appCtx,
            String lovScope,
            String componentTypeId,
            ComponentType.DependingOn filter
    ) {
        Map<String, Location> ret = new HashMap<>();
        String componentType = component.getTypeId();

        Function<ComponentParameter, Boolean> scopeChecker = cp -> true;

        // A null or application scope accepts every declaration, and so does any scope without a
        // branch here, such as an empty one.
        if (lovScope == null || lovScope.equals(LOV_SCOPE_APPLICATION)) {
            // do nothing, checker returns true always
        } else if (LOV_SCOPE_COMPONENT.equals(lovScope)) {
            // Component scope: the referenced component's parent must carry this component's
            // external identifier, which selects children of components with that identifier.
            String id = component.getExternalIdentifier();
            scopeChecker = cp -> {
                Component cpComponent = cp.getComponent();
                Component testComponent = cpComponent == null ? null : cpComponent.getParent();
                return id != null && testComponent != null
                        && id.equals(testComponent.getExternalIdentifier());
            };
        } else if ("GRAND_PARENT".equals(lovScope) || LOV_SCOPE_WF_VERSION.equals(lovScope)) {
            // Grand-parent and workflow-version scopes compare by identity: the referenced
            // component's grandparent must be this component's parent object.
            Component parent = component;
            Component gParent = parent == null ? null : parent.getParent();
            scopeChecker = cp -> {
                Component cpParent = cp.getComponent();
                Component cpGParent = cpParent == null ? null : cpParent.getParent();
                return cpGParent == gParent;
            };
        } else if (LOV_SCOPE_REGION.equals(lovScope)) {
            // The nearest ancestor-or-self with type id "5110" is found on both sides and their
            // external identifiers compared; a component with no such ancestor sees no references
            // in this scope.
            Component pointerComponent = component;
            while (pointerComponent != null && !"5110".equals(pointerComponent.getTypeId())) {
                pointerComponent = pointerComponent.getParent();
            }
            if (pointerComponent == null) {
                scopeChecker = cp -> false;
            } else {
                String regionExternalIdentifier = pointerComponent.getExternalIdentifier();
                scopeChecker = cp -> {
                    Component pointerComponentScopeChecker = cp.getComponent();
                    while (pointerComponentScopeChecker != null && !"5110".equals(pointerComponentScopeChecker.getTypeId())) {
                        pointerComponentScopeChecker = pointerComponentScopeChecker.getParent();
                    }
                    if (pointerComponentScopeChecker == null) {
                        return false;
                    }
                    return pointerComponentScopeChecker != null && pointerComponentScopeChecker.getExternalIdentifier().equals(regionExternalIdentifier);
                };
            }
        } else if (LOV_SCOPE_PAGE.equals(lovScope) || LOV_SCOPE_PAGE_AND_GLOBAL.equals(lovScope)) {
            // Page scopes compare page objects by identity, so both components must come from the
            // same parse of the same page; components without a page match nothing.
            Component paramPage = getPage(component);
            scopeChecker = cp -> {
                Component page = getPage(cp);
                return page != null && page == paramPage;
            };
        } else if (LOV_SCOPE_THEME.equals(lovScope)) {
            // The current theme is set on the component of the mapped type (the application):
            // an ancestor, or for a file compiled alone one registered in the context.
            String currentTypeId = metametadata.getMapping().getTheme().getCurrent().getComponentTypeId();
            Component themeHolder = component;
            while (themeHolder != null && !currentTypeId.equals(themeHolder.getTypeId())) {
                themeHolder = themeHolder.getParent();
            }
            for (Map<String, Map<String, Set<ComponentParameter>>> fileTypes : appCtx.getReferencablesMap().values()) {
                for (Set<ComponentParameter> declarations : fileTypes.getOrDefault(currentTypeId, Map.of()).values()) {
                    if (themeHolder == null && !declarations.isEmpty()) {
                        themeHolder = declarations.iterator().next().getComponent();
                    }
                }
            }
            ThemeDefinition td = themeHolder == null ? null : getThemeDefinition(
                    metametadata.getMapping().getTheme().getCurrent(), themeHolder);
            // The decision does not depend on the candidate: every declaration passes when the
            // current theme's definition has an empty app id, and none passes when there is no
            // definition or it has a non-empty app id.
            scopeChecker = cp -> td != null && td.refAppId.length() == 0;
        }

        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry :
                appCtx.getReferencablesMap().entrySet()) {

            Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = entry.getValue();
            Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(componentTypeId);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                    for (ComponentParameter cp : entry2.getValue()) {
                        Component referencedComponent = cp.getComponent();

                        // The filter is a dependingOn rule evaluated on the referenced component,
                        // so only declarations whose parameters satisfy it are offered.
                        if (filter != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(referencedComponent, filter, this.metametadata))
                            continue;

                        // Example: under page scope, identifier "btn" declared on this page is
                        // offered as "@btn"; under page-and-global scope, the same identifier
                        // declared on the global page instead is offered as "@/btn".
                        if (scopeChecker.apply(cp)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            ret.put("@" + entry2.getKey(), new Location(entry.getKey(), pos));
                        } else if (LOV_SCOPE_PAGE_AND_GLOBAL.equals(lovScope) && onGlobalPage(appCtx, cp)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            ret.put("@/" + entry2.getKey(), new Location(entry.getKey(), pos));
                        }
                    }
                }
            }
        }

        // Check if we must search outside current app
        Map<String, Map<String, Map<String, Set<ComponentParameter>>>> additionalReferencablesMap =
                Collections.emptyMap();

        // Set whenever a central theme map is chosen below, so it is not null when the loop over
        // that map runs.
        Function<ComponentParameter, Boolean> additionalScopeChecker = null;

        // When the component's own type id is "2000", its own subscribed-from parameter is read,
        // and the named central theme's identifiers are added if that theme is loaded.
        if (componentType.equals("2000")) {
            // The context is a theme, so search its subscribed central theme
            ThemeDefinition td = getThemeDefinition(
                    metametadata.getMapping().getTheme().getSubscribedFrom(), component
            );
            if (td != null && centralThemes.containsKey(td.refAppId)) {
                additionalReferencablesMap = centralThemes.get(td.refAppId).getReferencablesMap();
                additionalScopeChecker = cp -> true;
            }
        } else if (LOV_SCOPE_THEME.equals(lovScope) || LOV_SCOPE_PAGE_AND_GLOBAL.equals(lovScope)
                || componentType.equals("2040")) {
            // Look for a theme subscribed to a central theme
            boolean subscribedFound = false;
            // For theme or page-and-global scope, or type id "2040", the first declaration of the
            // subscribed-from type in any file whose subscription names a loaded central theme
            // supplies that theme's identifiers.
            for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry :
                    appCtx.getReferencablesMap().entrySet()) {

                Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = entry.getValue();
                String sf = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
                Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(sf);
                if (referencables != null) {
                    for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                        for (ComponentParameter cp : entry2.getValue()) {
                            ThemeDefinition td = getThemeDefinition(
                                    metametadata.getMapping().getTheme().getSubscribedFrom(), cp.getComponent()
                            );
                            if (td != null && centralThemes.containsKey(td.refAppId)) {
                                additionalReferencablesMap = centralThemes.get(td.refAppId).getReferencablesMap();
                                subscribedFound = true;
                                additionalScopeChecker = cp2 -> true;
                                break;
                            }
                        }
                        if (subscribedFound) {
                            break;
                        }
                    }
                    if (subscribedFound) {
                        break;
                    }
                }
            }
            if (!subscribedFound) {
                // Theme subscription parameter not found, so apply some other checkers
                if (LOV_SCOPE_THEME.equals(lovScope)) {
                    additionalScopeChecker = cp -> true;
                } else if (LOV_SCOPE_PAGE_AND_GLOBAL.equals(lovScope)) {
                    additionalScopeChecker = cp -> true;
                } else if (componentType.equals("2040")) {
                    additionalScopeChecker = cp -> true;
                }
            }
        }
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry :
                additionalReferencablesMap.entrySet()) {

            Map<String, Set<ComponentParameter>> referencables =
                    entry.getValue().get(componentTypeId);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                    for (ComponentParameter cp : entry2.getValue()) {
                        // Central theme entries all pass here and carry no location, so
                        // getReferenceLocation returns null for them even though they are valid
                        // references.
                        if (additionalScopeChecker.apply(cp)) {
                            ret.put("@/" + entry2.getKey(), null);
                        }
                    }
                }
            }
        }
        return ret;
    }

    private Component getPage(ComponentParameter componentParameter) {
        return getPage(componentParameter.getComponent());
    }

    /**
     * Walks up from the component itself to the first component whose type's singular name is
     * "page", returning null at the top; each type on the way must exist in the metametadata.
     */
    private Component getPage(Component component) {
        Component parent = component;
        while (parent != null) {
            String componentTypeId = parent.getTypeId();
            String componentType =
                    this.metametadata.getComponentTypes().get(componentTypeId).getName().getSingular();
            if ("page".equals(componentType)) {
                break;
            }
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * True when the declaring component sits on a page whose identifier number equals the
     * context's global page; the identifier data is cast to a numeric type, so it must have been
     * parsed as a number.
     */
    private boolean onGlobalPage(APEXLangCompilerContext appCtx, ComponentParameter componentParameter) {
        Integer globalPageNum = appCtx.getGlobalPage();
        if (globalPageNum != null) {
            Component page = getPage(componentParameter);
            if (page != null) {
                ComponentParameter cp = page.getParameters().get(page.getExternalIdentifierPropertyId());
                if (cp != null) {
                    APEXLangNumericDataType data = (APEXLangNumericDataType) cp.getData();
                    Integer pageNum = data.getNumber().intValue();
                    return globalPageNum.equals(pageNum);
                }
            }
        }
        return false;
    }

    /**
     * Reads a theme reference from the mapped property. A raw "@/app/theme" value is split by the
     * pattern, so "@/42/7" gives app "42" and theme "7"; a value already resolved by
     * resolveReferences, whose app id moved into refAppId, is read from there. Any other form,
     * such as "@/x", or a missing or non-string parameter gives null.
     */
    private ThemeDefinition getThemeDefinition(
            Mapping.ComponentTypePropertyId componentTypePropertyId,
            Component component
    ) {
        String subscriptionProp = componentTypePropertyId.getPropertyId();
        ComponentParameter subsParam = component.getParameters().get(subscriptionProp);
        APEXLangDataType data = subsParam == null ? null : subsParam.getData();
        ThemeDefinition ret = null;
        if (data instanceof APEXLangStringDataType) {
            String ref = ((APEXLangStringDataType) data).getData();
            if (ref.startsWith("@/")) {
                Pattern p = Pattern.compile("^@/([^/]+)/([^/]+)$");
                Matcher m = p.matcher(data.toString());
                if (m.matches()) {
                    ret = new ThemeDefinition();
                    ret.refAppId = m.group(1);
                    ret.themeId = m.group(2);
                }
            } else {
                String refAppId = ((APEXLangStringDataType) data).getRefAppId();
                if (refAppId != null) {
                    ret = new ThemeDefinition();
                    ret.refAppId = refAppId;
                    ret.themeId = ((APEXLangStringDataType) data).getData();
                }
            }
        }
        return ret;
    }

    /**
     * Removes parameters whose dependingOn rule fails on their own component. Keys are collected
     * first and removed after the loop so the map is not changed while its entries are being
     * iterated. Custom attribute keys are matched against the plugin's "group#property" names.
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        for (Component currentComponent : componentsParameters) {
            Set<String> componentPropertyToBeDeleted = new HashSet<>();
            for (Map.Entry<String, ComponentParameter> currentParameter : currentComponent.getParameters().entrySet()) {


                // Each parameter key is a property of the component's type, or a custom attribute
                // "group#name" of its plugin.
                ComponentType.ComponentProperty componentProperty = this.metametadata.getComponentTypes().get(currentComponent.getTypeId())
                        .getProperties().get(currentParameter.getKey());
                // For a custom attribute key the loop keeps the last attribute whose joined name
                // matches.
                if (componentProperty == null && currentComponent.getComponentPlugin() != null) {
                    for (ComponentPlugin.CustomAttribute customAttribute : currentComponent.getComponentPlugin().getCustomAttributes()) {
                        if (currentParameter.getKey().equals(customAttribute.getGroupName() + "#" + customAttribute.getPropertyName())) {
                            componentProperty = customAttribute.getComponentProperty();
                        }
                    }
                }

                boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                        currentComponent,
                        componentProperty.getDependingOn(),
                        this.metametadata
                );

                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }
            for (String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
        }
    }

    /**
     * Fills defaults on every component, on its companions and on their companions, with plugin
     * custom attribute defaults for both companion levels; existing values are kept, since each
     * call stops when a value is present.
     */
    void addDefaultValues(
            List<Component> componentParameters,
            List<Component> previouslyParsedComponents
    ) {
        for (Component currentComponent : componentParameters) {
            Set<String> componentPropertyIds = this.metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().keySet();
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(
                        componentParameters,
                        currentComponent,
                        componentPropertyId,
                        false,
                        currentComponent.getTypeId(),
                        previouslyParsedComponents
                );
            }
            for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                addDefaultValuesForPlugin(componentParameters, oneToOneComponent, previouslyParsedComponents);
                componentPropertyIds = this.metametadata.getComponentTypes().get(oneToOneComponent.getTypeId()).getProperties().keySet();
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(
                            componentParameters,
                            oneToOneComponent,
                            componentPropertyId,
                            false,
                            oneToOneComponent.getTypeId(),
                            previouslyParsedComponents
                    );
                }
                for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                    addDefaultValuesForPlugin(componentParameters, oneToOneToOneComponent, previouslyParsedComponents);
                    ComponentType oneToOneToOneComponentType = this.metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                    componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(
                                componentParameters,
                                oneToOneToOneComponent,
                                componentPropertyId,
                                false,
                                oneToOneToOneComponent.getTypeId(),
                                previouslyParsedComponents
                        );
                    }
                }
            }
        }
    }

    /**
     * Walks nested condition groups down to leaf conditions and fills the default of each leaf's
     * property on the leaf's component type.
     */
    void addDefaultValueRecursiveDependingOnConditions(List<Component> componentParameters, Component component, ComponentType.DependingOn dependingOn, List<Component> previouslyParsedComponents) {
        if (dependingOn.getConditions() != null) {
            for (ComponentType.DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(componentParameters, component, dependingOnConditions, previouslyParsedComponents);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(componentParameters, component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId(), previouslyParsedComponents);
        }
    }

    /**
     * Adds the default of one property when it is required, has a default and has no value yet.
     * The target is the given component, or its nearest ancestor of componentTypeId, or failing
     * that the first previously parsed component of that type; with none it returns. Properties
     * named by its dependingOn rule are filled first, recursively, so the visibility test sees
     * them. Each call returns as soon as its target already holds the value, which ends the
     * recursion once everything reachable is filled.
     */
    void addDefaultValueRecursiveForDependsOn(List<Component> componentParameters, Component component, String parameterId, boolean customAttribute, String componentTypeId, List<Component> previouslyParsedComponents) {

        Component currComponent = component;
        ComponentParameter parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) {
            // DEFAULT VALUE HAS BEEN APPLIED ALREADY
            return;
        }

        ComponentType componentType = null;
        // With no type given, the component's own type is taken; another type is searched for
        // among the ancestors.
        String currentComponentTypeId = componentTypeId == null ? currComponent.getTypeId() : componentTypeId;
        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {
            Component componentCursor = currComponent;
            while (componentCursor.getParent() != null) {
                componentCursor = componentCursor.getParent();
                if (componentCursor.getTypeId().equals(currentComponentTypeId)) {
                    componentType = this.metametadata.getComponentTypes().get(componentCursor.getTypeId());
                    currComponent = componentCursor;
                    break;
                }
            }
        } else {
            componentType = this.metametadata.getComponentTypes().get(currentComponentTypeId);
        }
        // The ancestor chosen above may already hold the value, so the check is repeated on the
        // new target.
        parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) {
            // DEFAULT VALUE HAS BEEN APPLIED ALREADY
            return;
        }

        // When no ancestor has the type, the first component of that type among earlier parsed
        // ones is filled instead, which may come from another file.
        if (componentType == null) {
            for (Component previoslyParsedComponent : previouslyParsedComponents) {
                if (previoslyParsedComponent.getTypeId().equals(currentComponentTypeId)) {
                    componentType = this.metametadata.getComponentTypes().get(previoslyParsedComponent.getTypeId());
                    currComponent = previoslyParsedComponent;
                    break;
                }
            }
        }

        if (componentType == null) {
            // NO COMPONENT OF THE REQUIRED TYPE FOUND
            return;
        }

        ComponentType.ComponentProperty componentPropety = null;
        Property property = null;
        if (customAttribute) {
            int indexOfSeparator = parameterId.indexOf("#");
            // The custom attribute name is the part after "#": "G#size" gives "size", while a key
            // starting with "#" or without one gives null and finds nothing.
            String customPropertyName = indexOfSeparator > 0 && indexOfSeparator < parameterId.length() ? parameterId.substring(indexOfSeparator + 1) : null;
            for (ComponentPlugin.CustomAttribute customAttributeLocal : currComponent.getComponentPlugin().getCustomAttributes()) {
                if (customPropertyName != null && customAttributeLocal.getPropertyName().equals(customPropertyName)) {
                    componentPropety = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            componentPropety = componentType.getProperties().get(parameterId);
            property = this.metametadata.getProperties().get(parameterId);
        }
        if (property == null) {
            // MALFORMED METADATA OR PROPERTY CAN NOT BE INSPECTED
            return;
        }

        PropertyType propertyType = this.metametadata.getPropertyTypes().get(property.getType());
        // PROPERTY NOT DEFINED FOR THIS COMPONENT TYPE
        if (componentPropety == null) {
            return;
        }

        // CHECK I'M REQUIRED AND HAVE A DEFAULT VALUE
        if (componentPropety.getIsRequired() && componentPropety.getDefaultValue() != null) {

            //CHECK REQUIRED PROPERTIES (DEP ON) FOR DEFAULT VALUE
            if (componentPropety.getDependingOn() != null) {
                // Conditions naming a property are filled on the same target; condition groups
                // without a property id are walked by
                // addDefaultValueRecursiveDependingOnConditions.
                for (ComponentType.DependingOn dependingOn : componentPropety.getDependingOn().getConditions()) {
                    if (dependingOn.getPropertyId() != null) {
                        addDefaultValueRecursiveForDependsOn(componentParameters, currComponent, dependingOn.getPropertyId(), customAttribute, dependingOn.getComponentTypeId(), previouslyParsedComponents);
                    } else {
                        addDefaultValueRecursiveDependingOnConditions(componentParameters, currComponent, dependingOn, previouslyParsedComponents);
                    }
                }
            }

            // The default is applied only if the property is visible after its dependencies were
            // filled.
            if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                    currComponent,
                    componentPropety.getDependingOn(),
                    this.metametadata
            )) {
                //TRY APPLY PROPERTY
                String yesValue = property.getYesValue();

                if (yesValue == null || yesValue.equals("")) {
                    yesValue = propertyType.getDefaultYesValue();
                }
                String noValue = property.getNoValue();
                if (noValue == null || noValue.equals("")) {
                    noValue = propertyType.getDefaultNoValue();
                }
                try {
                    List<APEXLangSuggestion> suggestions = null;
                    ComponentType.ApiParameter apiParameter = componentPropety.getApiParameter();
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    String value = componentPropety.getDefaultValue();
                    // Boolean defaults become "true" when equal to the yes value and "false"
                    // otherwise, with true/false suggestions.
                    if ("boolean".equals(propertyType.getDataType())) {
                        value = componentPropety.getDefaultValue().equals(yesValue) ? "true" : "false";
                        suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                    }
                    // A default containing ":" becomes an array: "A:B" is stored as "A\nB" with
                    // the array flag set and ":" as delimiter. Split drops trailing empty parts,
                    // so "A:" leaves one part and stays a single value.
                    String[] values = value.split(":");
                    if (values.length > 1) {
                        value = String.join("\n", values);
                    }
                    currComponent.addParameter(
                            parameterId,
                            new ComponentParameter(
                                    currComponent,
                                    APEXLangDataTypeFactory.createDataType(
                                            value,
                                            propertyType.getDataType(),
                                            yesValue,
                                            noValue,
                                            dataType,
                                            values.length > 1,
                                            ":"
                                    ),
                                    currComponent.getRange().getStart(),
                                    currComponent.getRange().getEnd(),
                                    currComponent.getRange().getStart(),
                                    currComponent.getRange().getEnd(),
                                    currComponent.getLine(),
                                    currComponent.getColumn(),
                                    false,
                                    true,
                                    property,
                                    customAttribute,
                                    false,
                                    componentPropety,
                                    suggestions
                            )
                    );
                } catch (Exception x) {
                    // A failure building the value is logged and the property stays empty, so
                    // checkRequiredAttributes may report it.
                    LOGGER.warning("Something wrong with metametadata: " + x);
                }
            }
        }
    }

    /**
     * Reports each required property that is visible under its dependingOn rule and has no
     * parameter, attaching the Property to the error, and then each required, visible plugin
     * custom attribute missing under its "group#property" key. compile runs this after defaults,
     * so a required property with a default is reported only when that default was not applied.
     */
    void checkRequiredAttributes(List<Component> componentParameters, List<APEXLangSyntaxError> errors) {

        for (Component component : componentParameters) {
            ComponentType componentType = this.getMetametadata().getComponentTypes().get(component.getTypeId());
            for (Map.Entry<String, ComponentType.ComponentProperty> entryProperty : componentType.getProperties().entrySet()) {
                String propertyId = entryProperty.getKey();
                ComponentType.ComponentProperty componentProperty = entryProperty.getValue();
                Property property = this.getMetametadata().getProperties().get(propertyId);
                PropertyType propertyType = this.getMetametadata().getPropertyTypes().get(property.getType());
                Group group = this.getMetametadata().getGroups().get(property.getGroupId());
                if (componentProperty != null && componentProperty.getIsRequired()) {
                    if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            component,
                            componentProperty.getDependingOn(),
                            this.metametadata)) {
                        ComponentParameter componentParameter = component.getParameters().get(entryProperty.getKey());
                        if (componentParameter == null) {
                            APEXLangMissingRequiredPropertyError error = new APEXLangMissingRequiredPropertyError(
                                    component.getLine(),
                                    component.getColumn(),
                                    "Missing required parameter (" + entryProperty.getKey() + "): " + group.getName() + " - " + property.getName() + " (" + propertyType.getDataType() + ")",
                                    component.getRange().getStart(),
                                    "",
                                    component.getRange().getStart(),
                                    component.getRange().getEnd(),
                                    component.getFilename(),
                                    APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, null);
                            error.setMisssingProperty(property);
                            errors.add(error);
                        }
                    }
                }
            }

            // Check required atributes plugin
            if (component.getComponentPlugin() != null && component.getComponentPlugin().getCustomAttributes() != null) {
                for (ComponentPlugin.CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes()) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            component,
                            customAttribute.getComponentProperty().getDependingOn(),
                            this.metametadata
                    );
                    if (isVisible && customAttribute.getComponentProperty().getIsRequired()) {
                        ComponentParameter componentParameter = component.getParameters().get(customAttribute.getGroupName() + "#" + customAttribute.getPropertyName());
                        if (componentParameter == null) {
                            errors.add(new APEXLangSyntaxError(
                                    component.getLine(),
                                    component.getColumn(),
                                    "Missing required parameter: " + customAttribute.getGroupName() + " - " + customAttribute.getPropertyName(),
                                    component.getRange().getStart(),
                                    "",
                                    component.getRange().getStart(),
                                    component.getRange().getEnd(),
                                    component.getFilename(),
                                    APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, null
                            ));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the context compile needs: parses every source file into a fresh context to record
     * referencables, theme and global page, then compiles only the plugin files plus an empty root
     * file with a new context and maps each compiled component to its children. Calling the
     * two-argument compile keeps compile(Map) from recursing back into this method.
     */
    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap) {
        Collection<Component> componentsFromSource = new ArrayList<>();
        APEXLangCompilerContext compilerContext = new APEXLangCompilerContext();
        List<Component> parsedComponents = new ArrayList<>();
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        this.readFileMap(fileMap, compilerContext, this.determineProjectRoot(fileMap), errors, componentsFromSource, parsedComponents, new ArrayList<>());
        String pluginComponentTypeId = this.metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = this.metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        // The plugin folder is the plugin type's file path up to the placeholder:
        // "shared/plugins/#plugin_type#/#external_identifier##ext#" gives "shared/plugins/". If
        // the placeholder is missing or at the start, the prefix is empty and every file passes
        // the filter.
        int indexPluginTypeExternalId = pluginComponentTypeFilePath.indexOf("#plugin_type#/#external_identifier#");
        String pluginsFile = indexPluginTypeExternalId > 0 ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId) : "";
        Map<String, APEXAppFile> pluginsFileMap = fileMap.entrySet()
                .stream()
                .filter(entry -> entry.getKey().startsWith(pluginsFile))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // The empty file sits at the top level, so determineProjectRoot returns "" for this subset
        // instead of a folder inside the plugin tree.
        pluginsFileMap.put(APP_ROOT_COMPONENT_PATH + getFileNameExtension(this.metametadata), new APEXAppFile(""));
        APEXLangCompilationResult plugins = compile(pluginsFileMap, new APEXLangCompilerContext());
        Map<Component, List<Component>> pluginChildrenMap = new HashMap<>();
        // Components with a parent are listed under that parent; a parentless one gets an entry
        // with an empty list if it has none yet, so every plugin root appears as a key.
        for (Component currComponent : plugins.getComponentsParameters()) {
            if (currComponent.getParent() != null) {
                if (pluginChildrenMap.get(currComponent.getParent()) == null) {
                    pluginChildrenMap.put(currComponent.getParent(), new ArrayList<>());
                }
                pluginChildrenMap.get(currComponent.getParent()).add(currComponent);
            } else {
                if (pluginChildrenMap.get(currComponent) == null) {
                    pluginChildrenMap.put(currComponent, new ArrayList<>());
                }
            }
        }
        compilerContext.setPluginChildrenMap(pluginChildrenMap);
        return compilerContext;
    }

    /**
     * Values read from the parsed components in readFileMap and copied into the compiler context.
     */
    private static class AppCtxData {
        private String centralThemeAppId;
        private String currentThemeId;
        private Integer globalPage;

        public AppCtxData(String centralThemeAppId, String currentThemeId, Integer globalPage) {
            this.centralThemeAppId = centralThemeAppId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
        }

        public String getCentralThemeAppId() {
            return centralThemeAppId;
        }

        public String getCurrentThemeId() {
            return currentThemeId;
        }

        public Integer getGlobalPage() {
            return globalPage;
        }
    }

    /**
     * The last component carrying the current theme property sets the theme id, with a leading "@"
     * removed, and the last one carrying the global page property sets the page number. The
     * central theme app id then comes from parameter "498" of the type "2000" component whose
     * identifier is that theme: "@/t1/7" splits into "@", "t1" and "7", giving "t1". Both strings
     * default to "" and the page to 0.
     */
    private AppCtxData getAppCtxData(List<Component> componentsParameters) {
        String centralThemeAppId = "";
        String currentThemeId = "";
        Integer globalPage = 0;
        String currThemeProp = this.metametadata.getMapping().getTheme().getCurrent().getPropertyId();
        String globalPageProp = this.metametadata.getMapping().getPage().getGlobalPageId().getPropertyId();
        for (Component c : componentsParameters) {
            Map<String, ComponentParameter> params = c.getParameters();
            ComponentParameter currentThemeCP = params.get(currThemeProp);
            ComponentParameter globalPageCP = params.get(globalPageProp);
            if (currentThemeCP != null) {
                currentThemeId = currentThemeCP.getValue();
                if (currentThemeId.startsWith("@")) {
                    currentThemeId = currentThemeId.substring(1);
                }
            }
            if (globalPageCP != null) {
                APEXLangIntegerDataType data = (APEXLangIntegerDataType) globalPageCP.getData();
                globalPage = data.getNumber().intValue();
            }
        }
        for (Component component : componentsParameters) {
            if (component.getTypeId().equals("2000") && component.getExternalIdentifier().equals(currentThemeId)) {
                ComponentParameter subscription = component.getParameters().get("498");
                if (subscription != null) {
                    if (subscription != null && subscription.getData() instanceof APEXLangStringDataType) {
                        String ref = subscription.getData().toString();
                        // The value is still the raw source text here, since reference resolution
                        // runs later in compile.
                        String[] chunks = ref.split("/");
                        if (chunks.length == 3) {
                            centralThemeAppId = chunks[1];
                            break;
                        }
                    }
                }
            }
        }
        return new AppCtxData(centralThemeAppId, currentThemeId, globalPage);
    }

    /**
     * Runs the full pipeline: files are parsed, the manifest is read, references resolved,
     * external files attached and implicit file components created, defaults filled, required
     * properties checked and page filenames validated, and the result is transpiled. A null
     * context is replaced by a new one; a given context is updated in place by readFileMap. Errors
     * and warnings collected along the way are returned with the generated output and the parsed
     * components.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext appCtx) {

        Collection<Component> componentsFromSource = new ArrayList<Component>();
        List<APEXLangSyntaxError> errors = new ArrayList<APEXLangSyntaxError>();
        List<APEXLangWarning> warnings = new ArrayList<>();

        APEXLangCompilerContext compilerContext = appCtx == null ? new APEXLangCompilerContext() : appCtx;
        List<Component> parsedComponents = new ArrayList<>();
        this.readFileMap(fileMap, compilerContext, this.determineProjectRoot(fileMap), errors, componentsFromSource, parsedComponents, warnings);

        APEXLangManifest manifest = new APEXLangManifest();
        for (String filename : fileMap.keySet()) {
            // Every file ending with config.json is read. If there are several, the last one read
            // wins. A read failure is an error and keeps the previous or empty manifest.
            if (filename.endsWith(MANIFEST_FILENAME)) {
                try {
                    String manifestFile = fileMap.get(filename).getContentString();
                    ObjectMapper mapper = new ObjectMapper();
                    APEXLangManifestObject manifestObject = mapper.readValue(manifestFile, APEXLangManifestObject.class);
                    String importStatement = this.metametadata.getPreImport();
                    String endStatement = getMetametadata().getPostImport();
                    manifest = new APEXLangManifest(
                            manifestObject.getApex_version(),
                            manifestObject.getApi_version(),
                            manifestObject.getApp_id(),
                            manifestObject.getDefault_id_offset(),
                            manifestObject.getDefault_owner(),
                            manifestObject.getWorkspace_id(),
                            importStatement,
                            endStatement,
                            filename
                    );
                } catch (Exception x) {
                    LOGGER.warning("Error reading manifest");
                    errors.add(new APEXLangSyntaxError(1, 0, "Error reading manifest: " + x.getMessage(), 0, "", 0, 0, filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
                }
            }
        }

        /*
         * Filter problematic component types
         */
        parsedComponents = parsedComponents.stream()
                .filter(c -> !componentTypesPLSQLWrong.contains(c.getTypeId()))
                .collect(Collectors.toList());

        // Runs after every file is parsed, because a reference may point to an identifier declared
        // in any file.
        this.resolveReferences(
                parsedComponents,
                errors,
                compilerContext
        );

        // Runs before defaults and required checks so components created for unclaimed files are
        // filled and checked too.
        this.resolveExternalFiles(parsedComponents, errors, fileMap);

        // The parsed list serves both as the components to fill and as the place to look for
        // components of other types.
        this.addDefaultValues(parsedComponents, parsedComponents);

        // After defaults, so a required property whose default was applied is not reported.
        this.checkRequiredAttributes(parsedComponents, errors);

        this.validateFiles(fileMap, parsedComponents, errors, warnings);

        // Generated SQL files are handed to the Transpiler together with the manifest and the
        // context.
        String savedSQLReports = getGeneratedSQLArtifacts(fileMap);


        // The error and warning lists are copied into arrays for the result.
        return new APEXLangCompilationResult(Transpiler.transpile(parsedComponents, savedSQLReports, manifest, compilerContext),
                errors.toArray(new APEXLangSyntaxError[errors.size()]),
                warnings.toArray(new APEXLangWarning[warnings.size()]),
                parsedComponents
        );
    }

    /**
     * Sorts the source files into root files with child files using SortedFilePaths, parses each
     * root and its children with readParameters, appends the results to parsedComponents, and then
     * stores theme and global page data in the context. Source files SortedFilePaths did not
     * identify get a FILE_IGNORED warning.
     */
    private void readFileMap(Map<String, APEXAppFile> fileMap,
                             APEXLangCompilerContext compilerContext,
                             String projectRootDirectory,
                             List<APEXLangSyntaxError> errors,
                             Collection<Component> componentsFromSource,
                             List<Component> parsedComponents,
                             List<APEXLangWarning> warnings
    ) {
        List<String> filenames = new ArrayList<>();
        for (String filename : fileMap.keySet()) {
            if (this.isAPEXLangFile(filename)) {
                filenames.add(filename);
            }
        }

        SortedFilePaths.SortedFilePathsResult sortedFilePathsResult = SortedFilePaths.createSortedFilePathsFromList(
                filenames,
                this.metametadata,
                this.filenameComponentTypeMap,
                projectRootDirectory,
                null
        );

        // A single unidentified file is parsed as is
        if (sortedFilePathsResult.getFilesIdentified().size() == 0 && filenames.size() == 1) {
            // The path is also listed as identified, so a lone file that could not be identified,
            // such as the "file" path compile(String) creates, is parsed as a root and gets no
            // ignored warning.
            SortedFilePaths newSortedFilePaths = new SortedFilePaths(
                    filenames.get(0),
                    null,
                    "",
                    Map.of()
            );
            sortedFilePathsResult = new SortedFilePaths.SortedFilePathsResult(List.of(newSortedFilePaths), filenames);
        }

        for (SortedFilePaths sortedFilePaths : sortedFilePathsResult.getSortedFilePaths()) {
            String filename = sortedFilePaths.getFilePath();
            // parsedComponents grows as files are read, so each later root file sees every earlier
            // component as previously parsed.
            List<Component> originalParsedComponents = this.readParameters(
                    fileMap.get(filename).getContentString(),
                    filename,
                    errors,
                    parsedComponents,
                    compilerContext,
                    fileMap,
                    null,
                    sortedFilePaths
            );
            for (Component component : originalParsedComponents) {
                parsedComponents.add(component);
                componentsFromSource.add(component);
            }
        }

        // Get app context data and store in context
        AppCtxData appCtxData = getAppCtxData(parsedComponents);
        // Context data is read only after all files are parsed, since the theme and global page
        // may be set in any file.
        compilerContext.setCentralThemeAppId(appCtxData.getCentralThemeAppId());
        compilerContext.setCurrentTheme(appCtxData.getCurrentThemeId());
        compilerContext.setGlobalPage(appCtxData.getGlobalPage());

        // search for APEXlang files that were not identified
        Set<String> allFiles = fileMap.keySet();
        // Starts from every source file and loses those SortedFilePaths identified; what remains
        // was never parsed.
        Set<String> remainingFiles = new HashSet<>();
        for (String filename : allFiles) {
            if (this.isAPEXLangFile(filename)) {
                remainingFiles.add(filename);
            }
        }

        for (String identifiedFiles : sortedFilePathsResult.getFilesIdentified()) {
            remainingFiles.remove(identifiedFiles);
        }

        // create entries in the warning list for unidentified APEXlang files
        for (String unidentifiedAPEXLangFile : remainingFiles) {
            // Ignored-file warnings carry only the path, with zero positions.
            warnings.add(new APEXLangWarning(
                    0, 0, "APEXlang source file ignored.", 0, "", 0, 0, unidentifiedAPEXLangFile,
                    APEXLangWarning.WarningType.FILE_IGNORED, List.of()
            ));
        }

    }

    /**
     * Attaches file contents in three steps. Components of a type with an external file spec get
     * their file resolved from the declaring file's folder, the type's path and the file name
     * parameter, with its bytes stored as hex and the content parameter set to a fixed expression.
     * Parameters written as "<name>File" get the referenced file's text as their value. Then, for
     * every external file type, files under the expected folders that no component claims get new
     * components.
     */
    private void resolveExternalFiles(
            List<Component> parsedComponents,
            List<APEXLangSyntaxError> errors,
            Map<String, APEXAppFile> fileMap) {

        List<Component> existingExternalFileComponents = new ArrayList<>();
        //Load external files
        for (Component currentComponent : parsedComponents) {
            Map<String, ComponentParameter> componentParameters = currentComponent.getParameters();
            if (currentComponent.getComponentType().getExternalFile() != null) {
                try {
                    // Any exception here, such as a missing file name parameter, is reported as a
                    // reference error on the component.
                    ComponentParameter fileNameParameter = componentParameters.get(currentComponent.getComponentType().getExternalFile().getFileNamePropertyId());
                    String fileName = fileNameParameter.getValue();
                    if (fileName == null) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "fileName property not found",
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, null
                        ));
                        continue;
                    }

                    // External files resolve relative to the declaring file's directory plus the
                    // type's external file path.
                    int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
                    // Example: a component in "shared/files.apx" with type path "files/" and file
                    // name "a.png" resolves to "shared/files/a.png"; a declaring file at the top
                    // level adds no folder.
                    String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
                    String componentFilesRootDirectory = (relativeDirectory.isEmpty() ? "" : relativeDirectory + "/") + currentComponent.getComponentType().getExternalFile().getPath();
                    String externalFileName = componentFilesRootDirectory + fileName;

                    // Suggestions list every file under that folder by its path relative to it and
                    // are attached to the identifier parameter even when the file is found.
                    List<APEXLangSuggestion> suggestions = fileMap.keySet()
                            .stream()
                            .filter(path -> path.startsWith(componentFilesRootDirectory))
                            .map(path -> new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, path.substring(componentFilesRootDirectory.length()), null))
                            .collect(Collectors.toUnmodifiableList());
                    componentParameters.get(currentComponent.getExternalIdentifierPropertyId()).setSuggestions(suggestions);

                    APEXAppFile externalFile = fileMap.get(externalFileName);

                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "referenced file " + externalFileName + " in the " + "fileName" + " property is not found",
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                        ));
                        continue;
                    }

                    currentComponent.setExternalFilePath(externalFileName);
                    currentComponent.setExternalFileHexContent(externalFile.getContentHex());
                    ComponentType.ComponentProperty fileContentComponentProperty = currentComponent.getComponentType().getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId());
                    ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
                    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
                    ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
                    componentProperty.setApiParameter(apiParameter);
                    // The content parameter becomes a fixed expression string, while the file
                    // bytes travel separately as the hex content set above.
                    componentParameters.put(
                            currentComponent.getComponentType().getExternalFile().getFileContentPropertyId(),
                            new ComponentParameter(
                                    currentComponent,
                                    APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", "string", outputDataType),
                                    currentComponent.getRange().getStart(),
                                    currentComponent.getRange().getEnd(),
                                    currentComponent.getRange().getStart(),
                                    currentComponent.getRange().getEnd(),
                                    currentComponent.getLine(),
                                    currentComponent.getColumn(),
                                    false,
                                    false,
                                    this.metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()),
                                    false,
                                    false,
                                    componentProperty,
                                    null
                            )
                    );

                    // Components recorded here claim their file path, so
                    // processImplicitExternalFiles creates no second component for it.
                    existingExternalFileComponents.add(currentComponent);

                } catch (Exception e) {
                    errors.add(new APEXLangSyntaxError(
                            currentComponent.getLine(),
                            currentComponent.getColumn(),
                            e.getMessage(),
                            currentComponent.getRange().getStart(),
                            "",
                            currentComponent.getRange().getStart(),
                            currentComponent.getRange().getEnd(),
                            currentComponent.getFilename(),
                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
                }
            }

            // This loop runs for every component, whether or not its type has an external file
            // spec.
            for (String currentParameterKey : componentParameters.keySet()) {

                ComponentParameter currentParameter = componentParameters.get(currentParameterKey);

                // A "<name>File" parameter resolves as declaring folder + "/" + the property's
                // external file path + the value: "pages/p1.apx" with path "sql/" and value
                // "q.sql" gives "pages/sql/q.sql". A declaring file at the top level has an empty
                // folder, so its path starts with "/".
                if (currentParameter.isMultilineFile()) {
                    String fileName = currentParameter.getValue();
                    ComponentType currentComponentType = currentComponent.getComponentType();
                    ComponentType.ComponentProperty componentProperty = currentComponentType.getProperties().get(currentParameterKey);
                    String externalFilePath = componentProperty.getExternalFilePath();

                    int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
                    String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
                    String sourceFilePath;
                    if (externalFilePath != null && !externalFilePath.equals("")) {
                        sourceFilePath = relativeDirectory + "/" + externalFilePath;
                    } else {
                        sourceFilePath = relativeDirectory + "/";
                    }

                    String externalFileName = sourceFilePath + fileName;

                    APEXAppFile externalFile = fileMap.get(externalFileName);

                    // Suggestions are the non-source files under that folder with the folder text
                    // removed.
                    List<String> suggestedFiles = fileMap.keySet()
                            .stream()
                            .filter(file -> file.startsWith(sourceFilePath) && !isAPEXLangFile(file))
                            .map(file -> file.replace(sourceFilePath, ""))
                            .collect(Collectors.toList());

                    List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(suggestedFiles, APEXLangSuggestion.SuggestionType.VALUE);
                    currentParameter.setSuggestions(suggestions);

                    // A missing file is reported with the suggestions and the parameter keeps the
                    // file name as its value.
                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "referenced file " + externalFileName + " in the " + currentParameter.getProperty().getName() + "File" + " property is not found",
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        continue;
                    }

                    APEXLangDataType parameterData = currentParameter.getData();
                    // The text is wrapped in fences so it has the same fenced form as a multiline
                    // value written inline.
                    if (parameterData instanceof APEXLangStringDataType) {
                        ((APEXLangStringDataType) parameterData).setData("```\n" + externalFile.getContentString() + "\n```");
                    } else {
                        LOGGER.warning("Something is wrong with metametadata!");
                    }
                }
            }
        }

        //Generate implicit generated components.
        Map<String, ComponentType> externalFileComponentTypesMap = this.metametadata.getComponentTypes()
                .entrySet().stream().filter(entry -> entry.getValue().getExternalFile() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // For each type with an external file spec whose parent is a non-root type, every parsed
        // component of the parent type is scanned under its own folder plus the type's file path
        // without "#ext#"; other types are scanned once under getFullFilePath with the root path
        // text removed.
        for (String fileComponentTypeId : externalFileComponentTypesMap.keySet()) {
            ComponentType fileComponentType = externalFileComponentTypesMap.get(fileComponentTypeId);

            if (fileComponentType.getParent() != null
                    && fileComponentType.getParent().getComponentTypeId() != null
                    && !fileComponentType.getParent().getComponentTypeId().equals(APP_ROOT_COMPONENT_TYPE_ID)) {

                List<Component> validComponents = parsedComponents.stream()
                        .filter(entry -> entry.getTypeId().equals(fileComponentType.getParent().getComponentTypeId()))
                        .toList();

                for (Component component : validComponents) {
                    // Example: a parent declared in "shared/themes.apx" and a type path
                    // "files/#ext#" give "shared/files/".
                    String staticFilePath = component.getFilename().substring(0,
                            component.getFilename().lastIndexOf("/") + 1) + fileComponentType.getFilePath().replace("#ext#", "");
                    Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet()
                            .stream()
                            .filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
                            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                    processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, component.getExternalIdentifier());
                }

            } else {
                // replace removes every occurrence of the root path text in the full path, not
                // only a leading one.
                String staticFilePath = getFullFilePath(fileComponentType).replace(APP_ROOT_COMPONENT_PATH, "");
                Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet()
                        .stream()
                        .filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, null);
            }
        }

    }

    /**
     * Creates a component for each file in externalFilesMap that no existing component claims by
     * path, with zero positions, no filename and the given parent identifier. Content, file name,
     * MIME type and character set are set directly as string parameters. Example: with
     * staticFilesPath "shared/files" the file "shared/files/img/a.png" gets file name "img/a.png".
     */
    private void processImplicitExternalFiles(
            List<Component> parsedComponents,
            List<APEXLangSyntaxError> errors,
            Map<String, APEXAppFile> externalFilesMap,
            List<Component> existingExternalFileComponents,
            String fileComponentTypeId,
            ComponentType fileComponentType,
            String staticFilesPath,
            String parentExternalIdentifier
    ) {
        for (String fullFileName : externalFilesMap.keySet()) {
            boolean fileImported = false;
            // Each file is compared against every claimed component by exact path.
            for (Component existingComponent : existingExternalFileComponents) {
                if (fullFileName.equals(existingComponent.getExternalFilePath())) {
                    fileImported = true;
                    break;
                }
            }
            if (!fileImported) {
                Component newComponent = new Component(
                        fileComponentTypeId,
                        fileComponentType,
                        fileComponentType.getParent().getComponentTypeId(),
                        0,
                        0,
                        0,
                        0,
                        null,
                        parentExternalIdentifier,
                        null,
                        null
                );
                newComponent.setExternalFilePath(fullFileName);
                newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName).getContentHex());
                // The content parameter gets the same fixed expression as explicitly declared file
                // components, with the bytes kept as hex on the component.
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileContentPropertyId(), "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", errors);
                String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileNamePropertyId(), fileNamePropertyValue, errors);
                Path path = new File(fullFileName).toPath();
                String mimeTypePropertyValue = DEFAULT_EXT_FILE_MIME_TYPE;
                try {
                    // probeContentType may return null when it cannot tell; both null and an
                    // IOException lead to the default type.
                    mimeTypePropertyValue = Files.probeContentType(path);
                } catch (IOException e) {
                    LOGGER.warning("Could not determine mime type for file " + fullFileName + "\ndefaulting to " + DEFAULT_EXT_FILE_MIME_TYPE);
                }
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getMimeTypePropertyId(), mimeTypePropertyValue == null ? DEFAULT_EXT_FILE_MIME_TYPE : mimeTypePropertyValue, errors);
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileCharacterSetPropertyId(), DEFAULT_EXT_FILE_CHARSET, errors);
                parsedComponents.add(newComponent);
            }
        }
    }

    /**
     * Warns when a file directly inside a "pages" folder and named like "p10-home.apx" declares a
     * page whose number or alias differs from the name. Path parts are split on both "/" and "\".
     * A non-numeric page identifier skips the number check, the alias is compared ignoring case so
     * "Home" matches "home", and the alias check runs even when the number check was skipped.
     */
    private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings) {
        for (Map.Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
            String filepath = entry.getKey();
            String[] chunks = filepath.split("[\\/]");
            if (chunks.length > 1 && "pages".equals(chunks[chunks.length - 2])) {
                String filename = chunks[chunks.length - 1];
                Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
                if (matcher.matches()) {
                    // The first component declared in this file whose type's singular name is
                    // "page" is the one compared.
                    Component pageComp = parsedComponents
                            .stream()
                            .filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && "page".equals(c.getComponentType().getName().getSingular()))
                            .findFirst().orElse(null);
                    if (pageComp != null) {
                        String pageId = pageComp.getExternalIdentifier();
                        if (pageId != null) {
                            try {
                                // parseInt reads "007" and "7" as the same number, so leading
                                // zeros cause no warning.
                                Integer pageInSource = Integer.parseInt(pageId);
                                Integer pageNumberInFileName = Integer.parseInt(matcher.group(1));
                                if (!pageInSource.equals(pageNumberInFileName)) {
                                    ComponentParameter cp = pageComp.getParameters().get(pageComp.getExternalIdentifierPropertyId());
                                    warnings.add(
                                            new APEXLangWarning(
                                                    cp.getLine(),
                                                    cp.getColumn(),
                                                    PAGE_NUMBER_DOES_NOT_MATCH,
                                                    cp.getColumn(),
                                                    cp.getProperty().getName(),
                                                    cp.getRange().getStart(),
                                                    cp.getRange().getEnd(),
                                                    filepath,
                                                    APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                    null
                                            )
                                    );
                                }
                            } catch (NumberFormatException e) {
                                // Just ignore this
                            }

                            String pageAliasInFileName = matcher.group(2);
                            if (pageAliasInFileName != null && !pageAliasInFileName.isEmpty()) {
                                for (Map.Entry<String, ComponentType.ComponentProperty> e : pageComp.getComponentType().getProperties().entrySet()) {
                                    // The alias is found by the component property name "alias",
                                    // so every property with that name is checked.
                                    if ("alias".equals(e.getValue().getPropertyName())) {
                                        ComponentParameter cp = pageComp.getParameters().get(e.getKey());
                                        if (cp != null && !pageAliasInFileName.equalsIgnoreCase(cp.getValue())) {
                                            warnings.add(
                                                    new APEXLangWarning(
                                                            cp.getLine(),
                                                            cp.getColumn(),
                                                            PAGE_ALIAS_DOES_NOT_MATCH,
                                                            cp.getColumn(),
                                                            cp.getProperty().getName(),
                                                            cp.getRange().getStart(),
                                                            cp.getRange().getEnd(),
                                                            filepath,
                                                            APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                            null
                                                    )
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Concatenates the file paths of the type's ancestors from the top down, then its own, and
     * drops "#ext#": a parent path "a/" and own path "b/" give "a/b/". The recursion stops at a
     * parent type missing from the metametadata or without a file path.
     */
    private String getFullFilePath(ComponentType componentType) {
        String fullFilePath = "";
        if (componentType.getParent() != null) {
            ComponentType parentComponentType = this.getMetametadata().getComponentTypes().get(componentType.getParent().getComponentTypeId());
            fullFilePath += parentComponentType != null && parentComponentType.getFilePath() != null ? getFullFilePath(parentComponentType) : "";
        }
        fullFilePath += componentType.getFilePath() != null ? componentType.getFilePath() : "";
        return fullFilePath.replace("#ext#", "");
    }

    /**
     * Stores a string parameter with zero positions on a generated component, typed by the
     * property's API data type; a conversion failure is added as an error showing property name
     * and value. The property must be defined on the component's type.
     */
    private void addParameterIntoComponent(Component component, String propertyId, String value, List<APEXLangSyntaxError> errors) {
        Map<String, ComponentParameter> componentParameters = component.getParameters();
        ComponentType.ComponentProperty fileContentComponentProperty = component.getComponentType().getProperties().get(propertyId);
        ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        componentProperty.setApiParameter(apiParameter);
        try {
            componentParameters.put(
                    propertyId,
                    new ComponentParameter(
                            component,
                            APEXLangDataTypeFactory.createDataType(value, "string", outputDataType),
                            0, 0, 0, 0, 0, 0, false, false, this.metametadata.getProperties().get(propertyId),
                            false,
                            false,
                            componentProperty,
                            null
                    )
            );
        } catch (APEXLangException e) {
            errors.add(
                    new APEXLangSyntaxError(
                            component.getLine(),
                            component.getColumn(),
                            e.getMessage(),
                            component.getRange().getStart(),
                            fileContentComponentProperty.getPropertyName() + ":" + value,
                            component.getRange().getStart(),
                            component.getRange().getEnd(),
                            component.getFilename(),
                            APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                            null
                    )
            );
        }
    }

    /**
     * Gives "" when the metametadata sets no generated artifacts path or no ".sql" file lies under
     * it.
     */
    private String getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap) {

        String generatedSQLArtifiacts = "";
        // The content of every .sql file under the generated artifacts path is joined, each part
        // preceded by a newline, in path order.
        if (this.getMetametadata().getGeneratedArtifactsPath() != null) {
            Map<String, String> sqlReportsMap = fileMap.entrySet()
                    .stream()
                    .filter(entry -> entry.getKey().startsWith(this.getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().toString()));

            for (String file : sqlReportsMap.keySet().stream().sorted().toList()) {
                generatedSQLArtifiacts += "\n" + sqlReportsMap.get(file);
            }
        }
        return generatedSQLArtifiacts;
    }


    /**
     * Builds a context first and compiles against it, so source files are parsed once by
     * getCompilerContext and once by the final compile, and plugin files once more in between.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap) {
        APEXLangCompilerContext appCtx = this.getCompilerContext(fileMap);
        return compile(fileMap, appCtx);
    }

    /**
     * Counts the path's parent elements: "a/b/c.apx" has "a/b" and "a", giving 2, while "c.apx"
     * gives 0.
     */
    private int getNumParentDirectories(Path path) {
        int count = 0;
        Path parent = path.getParent();
        while (parent != null) {
            count++;
            parent = parent.getParent();
        }
        return count;
    }

    /**
     * Takes the folder of the shallowest source file as project root, with a trailing "/". A
     * source file at the top level makes the root "", as does having no source file. Example:
     * "app/x/a.apx" and "app/b.apx" give "app/". Between files of equal depth in different folders
     * the first one seen wins, which depends on map iteration order.
     */
    private String determineProjectRoot(Map<String, APEXAppFile> fileMap) {
        Path projectRootPath = null;
        Integer smallestNumParentDir = null;
        String extension = getFileNameExtension(this.metametadata);
        for (String filePath : fileMap.keySet()) {
            if (!filePath.endsWith(extension)) {
                continue;
            }
            Path currFilePath = Path.of(filePath);
            int currNumParentDir = getNumParentDirectories(currFilePath);
            if (projectRootPath == null) {
                smallestNumParentDir = currNumParentDir;
                projectRootPath = currFilePath.getParent();
            } else if (currNumParentDir < smallestNumParentDir) {
                smallestNumParentDir = currNumParentDir;
                projectRootPath = currFilePath.getParent();
            }
            // A top-level file cannot be beaten, so the search stops; the null becomes "" below.
            if (smallestNumParentDir == 0) {
                projectRootPath = null;
                break;
            }
        }
        if (projectRootPath == null) {
            return "";
        }
        return projectRootPath + "/";
    }

    /**
     * Reads every entry of the zip into a file map and compiles it as a project.
     */
    public APEXLangCompilationResult compile(InputStream zip) throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return this.compile(fileMap);
    }

    /**
     * The source becomes a single file named "file" plus the extension, which readFileMap parses
     * as a root even when SortedFilePaths does not identify it.
     */
    public APEXLangCompilationResult compile(String source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + getFileNameExtension(this.getMetametadata()), new APEXAppFile(source.getBytes(StandardCharsets.UTF_8)));
        return this.compile(fileMap);
    }

    public APEXLangCompilationResult compile(APEXAppFile source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + getFileNameExtension(this.getMetametadata()), source);
        return this.compile(fileMap);
    }

    /**
     * Finds the property id through inversePropertyIdMap and returns the available reference keys
     * sorted; a property not defined on the component's type gives an empty list.
     */
    @Deprecated
    public List<String> getAvailableReferences(Property property, Component component, APEXLangCompilerContext appCtx) {
        String propertyId = this.inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);

        if (componentProperty == null) {
            return List.of();
        }

        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        List<String> ret = new ArrayList<>(refLocations.keySet());
        ret.sort(Comparator.naturalOrder());
        return ret;
    }

    /**
     * Returns null when the property or its use on the component's type is unknown, when the
     * reference is not available, and for central "@/" entries, which carry no location.
     */
    public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext appCtx, String reference) {
        Property property = this.getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = this.getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property == null || componentProperty == null) {
            return null;
        }
        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        return refLocations.get(reference);
    }

    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext appCtx) {
        Property property = this.getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = this.getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property == null || componentProperty == null)
            return List.of();
        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        List<String> ret = new ArrayList<>(refLocations.keySet());
        ret.sort(Comparator.naturalOrder());
        return ret;
    }

    /**
     * Property-keyed form of getReferenceLocation, mapping the Property back to its id through
     * inversePropertyIdMap.
     */
    @Deprecated
    public Location getReferenceLocation(Property property, Component component, APEXLangCompilerContext appCtx, String reference) {
        String propertyId = this.inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if (componentProperty == null) {
            return null;
        }
        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        return refLocations.get(reference);
    }

    /**
     * Returns null when fileName is not in fileMap; otherwise the provider gets this compiler, the
     * plugins loader and a predicate that accepts a parent for a type only when the type declares
     * a parent and isValidParent holds.
     */
    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext appCtx, String fileName, int offset) {
        if (fileMap.containsKey(fileName)) {
            APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, fileMap, appCtx, fileName, offset, (parent, componentType) -> componentType.getParent() != null && isValidParent(parent, componentType), this.pluginsLoader);
            return suggestionProvider.getSuggestions();
        }
        return null;
    }

    /**
     * A theme reference split into the referenced app id and theme id, built by
     * getThemeDefinition.
     */
    private static class ThemeDefinition {
        String refAppId;
        String themeId;
    }

    /**
     * One possible target for a raw parameter in addParameterIntoComponent, holding what is needed
     * to store it: the property and key, the component property with its rules, whether it is a
     * plugin custom attribute, the component that would receive it (the owner or a companion) and
     * whether the key was the "<name>File" form.
     */
    private class PropertyCandidate {
        private Property property;
        private String propertyKey;
        private ComponentType.ComponentProperty componentProperty;
        private Boolean pluginProperty;
        private Component componentToAssignProperty;
        private boolean isMultilineFile;


        public PropertyCandidate(
                Property property,
                String propertyKey,
                ComponentType.ComponentProperty componentProperty,
                Boolean pluginProperty,
                Component componentToAssignProperty
        ) {
            this.property = property;
            this.propertyKey = propertyKey;
            this.componentProperty = componentProperty;
            this.pluginProperty = pluginProperty;
            this.componentToAssignProperty = componentToAssignProperty;
        }

        /**
         * Constructor for "<name>File" candidates; the shorter constructor leaves the file flag
         * false.
         */
        public PropertyCandidate(
                Property property,
                String propertyKey,
                ComponentType.ComponentProperty componentProperty,
                Boolean pluginProperty,
                Component componentToAssignProperty,
                boolean isMultilineFile
        ) {
            this(property, propertyKey, componentProperty, pluginProperty, componentToAssignProperty);
            this.isMultilineFile = isMultilineFile;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public Component getComponentToAssignProperty() {
            return componentToAssignProperty;
        }

        public Boolean isPluginProperty() {
            return pluginProperty;
        }

        public Property getProperty() {
            return property;
        }


        public ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        public boolean isMultilineFile() {
            return isMultilineFile;
        }

    }

}
