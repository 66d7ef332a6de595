/*
 * A syntax error for a required property that a component leaves unset; alongside the usual
 * position, message and suggestions it carries the metadata property that is missing.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.Property;

/**
 * A required property that a component does not set.
 */
public class APEXLangMissingRequiredPropertyError extends APEXLangSyntaxError {

    private Property misssingProperty;

    public APEXLangMissingRequiredPropertyError(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int end, String filename, ErrorType errorType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, errorType, suggestions);
    }

    /**
     * Set after construction, since the constructor takes only the base error's arguments.
     */
    public void setMisssingProperty(Property misssingProperty) {
        this.misssingProperty = misssingProperty;
    }
}
