package oracle.dbtools.extension.apex.core.apexlang;

import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Gives the application state its compiler: the shared default-version instance.
 */
public class APEXLangTranspiler {

    /**
     * getCompiler hands out this same instance, so callers and transpile share one compiler and
     * its metadata.
     */
    private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

    public APEXLangCompiler getCompiler() {
        return compiler;
    }

    /**
     * Compiles the files into the install script, its errors and warnings.
     */
    public APEXLangCompilationResult transpile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext context) {
        // Whatever the compiler returns is passed on unchanged.
        return compiler.compile(fileMap, context);
    }

    public Metametadata getMetaMetaData() {
        return compiler.getMetametadata();
    }
}
