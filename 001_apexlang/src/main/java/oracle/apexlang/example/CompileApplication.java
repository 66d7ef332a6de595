/*
 * Compiles the sources loaded from the path in the first argument through the compiler singleton,
 * then prints each error and each warning as "file:line:column message", and finally the script.
 * The script is printed whether or not errors were reported.
 */
package oracle.apexlang.example;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;

/**
 * Compiles the application folder or .zip given as the argument and prints its errors, its warnings
 * and its install script.
 */
public class CompileApplication {

    public static void main(String[] args) throws Exception {
        // args[0] is read without a length check, so running with no argument throws
        // ArrayIndexOutOfBoundsException before anything is loaded.
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(new FileLoader().loadAPEXLangSourceFiles(args[0]));
        for (APEXLangSyntaxError error : result.getErrors()) {
            System.out.println("error: " + error.getFilename() + ":" + error.getLine() + ":" + error.getColumn() + " " + error.getMsg());
        }
        for (APEXLangWarning warning : result.getWarnings()) {
            System.out.println("warning: " + warning.getFilename() + ":" + warning.getLine() + ":" + warning.getColumn() + " " + warning.getMsg());
        }
        // Printed last, so the errors and warnings above come before the script in the output.
        System.out.println(result.getScript());
    }
}
