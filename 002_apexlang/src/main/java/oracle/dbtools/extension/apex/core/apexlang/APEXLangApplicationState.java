/*
 * Holds the state of one application rooted at a directory and runs the compiler over its files.
 * The constructor scans the root, reads the application id from config.json and builds a compiler
 * context once. compile and getSuggestions build a map of the root's non-.apx files plus the
 * edited file and run it against that stored context. compileApplication and importApplication
 * instead build a new context from the full directory plus any open editor buffers.
 * processManifest resets applicationId on every call, so the id follows the last file map it
 * processed, and importApplication keeps its errors for getImportErrors to filter per file.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangAlert;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangManifestObject;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class APEXLangApplicationState {

    /**
     * One shared instance stands in for every non-.apx file other than config.json, so the
     * compiler sees those paths without the files being read.
     */
    private static final APEXAppFile EMPTY_APEX_APP_FILE = new APEXAppFile("");
    private final Path rootPath;
    /**
     * Stays null until a config.json with a parsable app_id has been processed, and goes back to
     * null whenever a processed map lacks one.
     */
    private BigDecimal applicationId;
    private final APEXLangTranspiler apexLangTranspiler;
    /**
     * Built once; compile, getSuggestions and the reference lookups all reuse this context rather
     * than rebuilding it.
     */
    private final APEXLangCompilerContext apexLangCompilerContext;
    /**
     * Maps each substitution name to its boolean flags, as read from the bundled JSON resource;
     * unmodifiable after construction.
     */
    private final Map<String, Map<String, Boolean>> apexSubstitutionDefinitions;
    /**
     * Maps an old substitution name to the name it is looked up under now.
     */
    private final Map<String, String> legacySubstitutionVariableNames;
    /**
     * Errors from the last import that reached the importer; starts empty.
     */
    private APEXLangSyntaxError[] importErrors;

    public APEXLangApplicationState(Path rootPath) {
        this.rootPath = rootPath;
        this.apexLangTranspiler = new APEXLangTranspiler();
        this.applicationId = null;
        importErrors = new APEXLangSyntaxError[0];
        // With no root there is nothing to scan, so an empty context is used; apart from getUri,
        // the methods that resolve paths need a non-null root.
        if (rootPath != null) {
            Map<String, APEXAppFile> fileMap = getApplicationFileMap(null);
            // Runs before the context is built, so the application id is known once construction
            // ends.
            processManifest(fileMap);
            this.apexLangCompilerContext = apexLangTranspiler.getCompiler().getCompilerContext(fileMap);
        } else {
            this.apexLangCompilerContext = new APEXLangCompilerContext();
        }

        HashMap<String, Map<String, Boolean>> substDefns = new HashMap<>();
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            try (InputStream is = classLoader.getResourceAsStream(
                    "oracle/dbtools/extension/apex/core/apexlang/SubstitutionDefinitions.json")) {
                Map<String, Object> parsed = JSON.std.mapFrom(is);
                parsed.forEach((k, v) -> {
                    // Top-level entries that are not JSON objects are dropped. Inner values are
                    // cast to String and Boolean, so a non-boolean flag raises ClassCastException.
                    if (v instanceof Map) {
                        HashMap<String, Boolean> map = new HashMap<>();
                        ((Map<?, ?>) v).forEach((k2, v2) -> map.put((String) k2, (Boolean) v2));
                        substDefns.put(k, map);
                    }
                });
            }
            apexSubstitutionDefinitions = Collections.unmodifiableMap(substDefns);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Read by getApexSubstitutionDefinitionKey, which replaces a legacy name with its current
        // key before the definitions are looked up.
        legacySubstitutionVariableNames = new HashMap<>();
        legacySubstitutionVariableNames.put("IMAGE_PREFIX", "APEX_FILES");
        legacySubstitutionVariableNames.put("SESSION", "APP_SESSION");
        legacySubstitutionVariableNames.put("APP_IMAGES", "APP_FILES");
        legacySubstitutionVariableNames.put("THEME_DB_IMAGES", "THEME_DB_FILES");
        legacySubstitutionVariableNames.put("THEME_IMAGES", "THEME_FILES");
        legacySubstitutionVariableNames.put("WORKSPACE_IMAGES", "WORKSPACE_FILES");
    }

    public Map<String, APEXAppFile> getApplicationFileMap(Map<URI, String> openFiles) {
        FileLoader fileLoader = new FileLoader();
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try {
            fileMap = fileLoader.getFilesFromDirectory(this.rootPath.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An effectively final copy is needed for the lambda below.
        final Map<String, APEXAppFile> finalMap = fileMap;
        if (openFiles != null) {
            openFiles.forEach((uri, source) -> {
                String osIndepPath = Path.of(uri).toUri().getPath();
                // Both paths are taken in URI form so the key is the same on every platform
                String osIndepRoot = this.rootPath.toUri().getPath();
                // Every open-file URI must lie under rootPath, because the root's length is cut
                // off without a check.
                String key = osIndepPath.substring(osIndepRoot.length());
                finalMap.put(key, new APEXAppFile(source));
            });
        }
        return fileMap;
    }

    public APEXLangCompilationResult compileApplication(Map<URI, String> openFiles) {
        // Builds a fresh compiler context from the same files, so application plugins resolve,
        // unlike compile, which reuses the one built in the constructor.
        Map<String, APEXAppFile> fileMap = getApplicationFileMap(openFiles);
        return apexLangTranspiler.transpile(fileMap, apexLangTranspiler.getCompiler().getCompilerContext(fileMap));
    }

    /**
     * Compiles one edited file against the stored context. The map holds config.json's content,
     * placeholders for the other non-.apx files and the edited source; other .apx files on disk
     * are left out. The logger may be null, and a failing transpile returns null.
     */
    public APEXLangCompilationResult compile(URI uri, String source, System.Logger logger) {
        String relativePath = getRelativeFilePath(uri.getPath());

        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try {
            addNonApexFiles(fileMap, rootPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Put after the scan so the editor text replaces any entry for the same path.
        fileMap.put(relativePath, new APEXAppFile(source));
        // If the edited file is config.json itself, its unsaved text sets the application id.
        processManifest(fileMap);

        APEXLangCompilationResult result = null;
        try {
            result = apexLangTranspiler.transpile(fileMap, apexLangCompilerContext);
        } catch (Exception e) {
            // A failing transpile is logged and yields a null result
            if (logger != null) {
                logger.log(System.Logger.Level.ERROR, e);
            }
        }
        return result;
    }

    public APEXLangDocumentState newDocumentState(String text, int version, URI uri, System.Logger logger) {
        // Passes this state so the document can call back into the application.
        return new APEXLangDocumentState(text, version, uri, this, logger);
    }

    /**
     * Strips the root's URI path prefix; paths outside the root come back unchanged. Example: with
     * root /w/app/, "/w/app/p.apx" becomes "p.apx" while "/tmp/x.apx" stays as it is.
     */
    String getRelativeFilePath(String uri) {
        String root = rootPath.toUri().getPath();
        if (uri.startsWith(root)) {
            return uri.substring(root.length());
        } else {
            return uri;
        }
    }

    /**
     * Reverses getRelativeFilePath by resolving against the root; returns null when there is no
     * root.
     */
    public URI getUri(String relativeFilePath) {
        if (rootPath != null) {
            return rootPath.resolve(relativeFilePath).toUri();
        }
        return null;
    }

    public Path getRootPath() {
        return rootPath;
    }

    public List<String> getAvailableReferences(String propertyId, ComponentParameter componentParameter) {
        // Both arguments are required; the compiler lists candidates for the parameter's component
        // from the stored context.
        Objects.requireNonNull(propertyId);
        Objects.requireNonNull(componentParameter);
        return apexLangTranspiler.getCompiler().getAvailableReferences(
                propertyId, componentParameter.getComponent(), apexLangCompilerContext);
    }

    public Location getReferenceLocation(String propertyId, ComponentParameter componentParameter) {
        if (propertyId != null && componentParameter != null) {
            String reference = componentParameter.getValue();
            // A bare value such as "P1" is looked up as "@P1"; a value already starting with "@"
            // is unchanged, and null is passed through.
            if (reference != null && !reference.startsWith("@")) {
                // Assume we are dealing with a named reference
                reference = "@" + reference;
            }
            Location loc = apexLangTranspiler.getCompiler().getReferenceLocation(
                    propertyId, componentParameter.getComponent(), apexLangCompilerContext, reference);
            if (loc != null) {
                // The compiler returns a path relative to the root, so it is turned into an
                // absolute URI string for the editor.
                return new Location(getUri(loc.getFilePath()).toString(), loc.getPostion());
            }
        }
        return null;
    }

    /**
     * Scans every component type in the metadata and keeps those whose parent type id equals this
     * component's type id; a component with no type id gets an empty list.
     */
    public List<ComponentType> getAvailableChildComponentTypes(Component component) {
        Metametadata mmd = getMetaMetaData();
        ArrayList<ComponentType> ret = new ArrayList<>();
        String parentComponentTypeId = component.getTypeId();
        if (parentComponentTypeId != null) {
            for (Map.Entry<String, ComponentType> entry : mmd.getComponentTypes().entrySet()) {
                ComponentType componentType = entry.getValue();
                ComponentType.Parent parent = componentType.getParent();
                if (parent != null && parentComponentTypeId.equals(parent.getComponentTypeId())) {
                    ret.add(componentType);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the properties that the component's type allows but that the component does not set
     * yet, in the order of the metadata's property map.
     */
    public List<oracle.apexlang.metametadata.Property> getAvailableProperties(Component component) {
        Metametadata mmd = getMetaMetaData();
        Set<String> setPropIds = component.getParameters().keySet();
        ComponentType componentType = mmd.getComponentTypes().get("" + component.getTypeId());
        Set<String> availablePropIds = componentType.getProperties().keySet();

        ArrayList<oracle.apexlang.metametadata.Property> ret = new ArrayList<>();
        for (Map.Entry<String, oracle.apexlang.metametadata.Property> entry : mmd.getProperties().entrySet()) {
            if (availablePropIds.contains(entry.getKey()) && !setPropIds.contains(entry.getKey())) {
                ret.add(entry.getValue());
            }
        }

        return ret;
    }

    /**
     * The edited file is put after the directory scan, so the editor text wins over a non-.apx file
     * of the same path on disk.
     */
    public List<APEXLangSuggestion> getSuggestions(URI uri, String source, int offset) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        String relativePath = getRelativeFilePath(uri.getPath());
        try {
            addNonApexFiles(fileMap, rootPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fileMap.put(relativePath, new APEXAppFile(source));
        processManifest(fileMap);

        List<APEXLangSuggestion> suggestions = apexLangTranspiler.getCompiler().getSuggestions(
                fileMap, apexLangCompilerContext, relativePath, offset);

        // The compiler may return null, which becomes an empty list so callers can always iterate.
        if (suggestions == null) {
            return List.of();
        }
        return suggestions;
    }

    public BigDecimal getApplicationId() {
        return applicationId;
    }

    public Metametadata getMetaMetaData() {
        return apexLangTranspiler.getMetaMetaData();
    }

    /**
     * Walks the tree depth first. Only a config.json directly under the root is read with its
     * content; a nested one such as sub/config.json gets the placeholder like any other non-.apx
     * file, and .apx files are skipped.
     */
    private void addNonApexFiles(Map<String, APEXAppFile> fileMap, Path path) throws IOException {
        try (Stream<Path> stream = Files.list(path)) {
            // The listing is collected before recursing, so the directory stream is read fully
            // first.
            for (Path childPath : stream.collect(Collectors.toList())) {
                if (Files.isDirectory(childPath)) {
                    addNonApexFiles(fileMap, childPath);
                } else {
                    // Taken in URI form, as the root is, so the key is the same on every platform
                    String relativePath = getRelativeFilePath(childPath.toUri().getPath());
                    if (relativePath.equals("config.json")) {
                        fileMap.put(relativePath, new APEXAppFile(Files.readString(childPath)));
                    } else if (!relativePath.endsWith(".apx")) {
                        fileMap.put(relativePath, EMPTY_APEX_APP_FILE);
                    }
                }
            }
        }
    }

    private void processManifest(Map<String, APEXAppFile> fileMap) {
        // Cleared first, so a map without config.json, with unreadable JSON or with a non-numeric
        // app_id leaves the id null.
        applicationId = null;
        if (fileMap.containsKey("config.json")) {
            try {
                String configContent = fileMap.get("config.json").getContentString();
                APEXLangManifestObject manifestObject = JSON.std.beanFrom(APEXLangManifestObject.class, configContent);
                if (manifestObject != null && manifestObject.getApp_id() != null) {
                    applicationId = new BigDecimal(manifestObject.getApp_id());
                }
            } catch (IOException | NumberFormatException e) {
                // An unreadable manifest leaves the application id unset
            }
        }
    }

    Map<String, Map<String, Boolean>> getApexSubstitutionDefinitions() {
        return apexSubstitutionDefinitions;
    }

    /**
     * Maps a substitution name to its key in the definitions. APP_AJAX_X01 through APP_AJAX_X10
     * collapse to APP_AJAX_Xnn, while APP_AJAX_X11 falls through unchanged; IMAGE_PREFIX becomes
     * APEX_FILES; any other name is returned as is.
     */
    String getApexSubstitutionDefinitionKey(String name) {
        if (name.matches("APP_AJAX_X(0[1-9]|10)")) {
            return "APP_AJAX_Xnn";
        }
        if (legacySubstitutionVariableNames.containsKey(name)) {
            return legacySubstitutionVariableNames.get(name);
        }
        return name;
    }

    /**
     * Compiles the whole application from disk with no open buffers. If there are compile errors
     * they are returned without importing, and importErrors keeps its old value. Otherwise the
     * result is imported over the connection, using default overrides when none are given, and the
     * errors are stored for getImportErrors.
     */
    public List<APEXLangMessage> importApplication(Connection connection, APEXApplicationInstallOverrides installOverrides) {
        APEXLangCompilationResult result = compileApplication(null);
        APEXLangSyntaxError[] errors;
        if (result.getErrors().length > 0) {
            errors = result.getErrors();
        } else {
            ScriptRunnerContext context = new ScriptRunnerContext();
            APEXApplicationInstallOverrides overrides = installOverrides != null ? installOverrides :
                    APEXApplicationInstallOverrides.builder().build();
            APEXLangImporter importer = new APEXLangImporter(connection, context, overrides);
            APEXLangSyntaxError plsError;
            try {
                plsError = importer.importResult(result);
                // The importer reports at most one error, so the array holds zero or one entry.
                errors = plsError == null ? new APEXLangSyntaxError[]{}: new APEXLangSyntaxError[]{plsError};
                importErrors = errors;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Arrays.stream(errors).map(
                e -> convertAlertToMessage(e)).collect(Collectors.toUnmodifiableList());
    }

    APEXLangMessage convertAlertToMessage(APEXLangAlert alert) {
        APEXLangMessage.Status status = alert instanceof APEXLangSyntaxError ?
                APEXLangMessage.Status.Error : APEXLangMessage.Status.Warning;
        return APEXLangMessage.builder().status(status)
                .startLine(alert.getLine() - 1)
                .startCharacter(alert.getColumn())
                .filename(this.getUri(alert.getFilename()).toString())
                .message(alert.getMsg())
                .endLine(alert.getLine() - 1)
                .endCharacter(alert.getColumn() + alert.getOffendingSymbol().length())
                .build();
    }

    /**
     * Keeps only the stored errors whose filename equals the argument exactly.
     */
    List<APEXLangSyntaxError> getImportErrors(String filename) {
        if (importErrors != null) {
            return Arrays.stream(importErrors)
                    .filter(e -> filename.equals(e.getFilename()))
                    .collect(Collectors.toUnmodifiableList());
        } else {
            return List.of();
        }
    }
}
