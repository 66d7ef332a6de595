package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;

/**
 * Completion suggestions at an offset of a source file.
 */
public class APEXLangSuggestionProvider {

    private APEXLangCompiler compiler;
    private Map<String, APEXAppFile> fileMap;
    private APEXLangCompilerContext context;
    private String fileName;
    private int offset;
    private BiPredicate<Component, ComponentType> parentRule;
    private APEXLangNativePluginsLoader pluginsLoader;

    public APEXLangSuggestionProvider(APEXLangCompiler compiler, Map<String, APEXAppFile> fileMap, APEXLangCompilerContext context, String fileName, int offset, BiPredicate<Component, ComponentType> parentRule, APEXLangNativePluginsLoader pluginsLoader) {
        this.compiler = compiler;
        this.fileMap = fileMap;
        this.context = context;
        this.fileName = fileName;
        this.offset = offset;
        this.parentRule = parentRule;
        this.pluginsLoader = pluginsLoader;
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return new ArrayList<>();
    }
}
