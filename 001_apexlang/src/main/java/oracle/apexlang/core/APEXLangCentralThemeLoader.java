package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;

/**
 * The compiler contexts of the central theme applications shipped with the compiler.
 */
public class APEXLangCentralThemeLoader {

    private Map<String, APEXLangCompilerContext> centralThemes = new HashMap<>();

    public APEXLangCentralThemeLoader(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeFiles) {
    }

    /**
     * Keyed by central theme app id.
     */
    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }
}
