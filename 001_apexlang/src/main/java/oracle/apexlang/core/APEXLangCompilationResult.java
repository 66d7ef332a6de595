/*
 * Carries what one compile run produces: the generated install script, the error and warning
 * arrays, and the components with their parameters, which the suggestion provider and the plugin
 * and theme loaders read back after calling compile.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * The outcome of compiling an application: the install script, the errors and warnings, and the
 * components.
 */
public class APEXLangCompilationResult {

    private String script;
    private APEXLangSyntaxError[] errors;
    private APEXLangWarning[] warnings;
    /**
     * The components found in the compiled sources, each holding its parameters.
     */
    private List<Component> componentsParameters;

    public APEXLangCompilationResult(String script, APEXLangSyntaxError[] errors, APEXLangWarning[] warnings, List<Component> componentsParameters) {
        this.script = script;
        this.errors = errors;
        this.warnings = warnings;
        this.componentsParameters = componentsParameters;
    }

    public String getScript() {
        return script;
    }

    public APEXLangSyntaxError[] getErrors() {
        return errors;
    }

    public APEXLangWarning[] getWarnings() {
        return warnings;
    }

    public List<Component> getComponentsParameters() {
        return componentsParameters;
    }
}
