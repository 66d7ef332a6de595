package oracle.apexlang.core;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns compiled components into the install script.
 */
public class Transpiler {

    /**
     * Replaces each bind variable that is not part of a longer name with the value, literally.
     */
    public static String replaceAllSafely(String template, String bindVariable, String value) {
        return template.replaceAll(Pattern.quote(bindVariable) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(value));
    }

    public static String transpile(List<Component> components, String generatedSqlReports, APEXLangManifest manifest, APEXLangCompilerContext context) {
        return "";
    }

    public static APEXLangSyntaxError parsePLSQLError(String output) {
        return null;
    }
}
