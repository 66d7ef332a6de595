package oracle.apexlang.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;

/**
 * The compiler contexts of the central theme applications shipped with the compiler.
 */
public class APEXLangCentralThemeLoader {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCentralThemeLoader.class.getName());

    private Map<String, APEXLangCompilerContext> centralThemes = new HashMap<>();

    /**
     * Compiles each central theme application into its own context, which then holds the
     * components an application subscribed to that theme can reference.
     */
    public APEXLangCentralThemeLoader(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeFiles) {
        for (Map.Entry<String, Map<String, APEXAppFile>> centralTheme : centralThemeFiles.entrySet()) {
            // A fresh context per theme keeps one theme's identifiers out of another theme's
            // lookups.
            APEXLangCompilerContext context = new APEXLangCompilerContext();
            APEXLangCompilationResult result = compiler.compile(centralTheme.getValue(), context);
            // A theme that fails is still kept with whatever did compile; its errors are only
            // logged.
            if (result.getErrors().length > 0) {
                LOGGER.warning("Errors compiling the central theme " + centralTheme.getKey() + ": " + Arrays.toString(result.getErrors()));
            }
            // The key is the central theme app id; a repeated key would replace the earlier
            // context.
            centralThemes.put(centralTheme.getKey(), context);
        }
    }

    /**
     * Keyed by central theme app id.
     */
    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }
}
