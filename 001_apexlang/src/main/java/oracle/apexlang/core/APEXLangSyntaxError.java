/*
 * An alert with the positional and message data of APEXLangAlert that also carries an ErrorType,
 * telling which kind of problem it reports, from plain syntax errors through missing properties to
 * PL/SQL errors.
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangSyntaxError extends APEXLangAlert {

    public enum ErrorType {
        SYNTAX,
        INVALID_PROPERTY,
        PLUGIN_NOT_FOUND,
        LOV_NOT_FOUND,
        MISSING_REQUIRED_PROPERTY,
        REFERENCE_NOT_FOUND,
        PLSQL_ERROR
    }

    private ErrorType errorType;

    public APEXLangSyntaxError(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int end, String filename, ErrorType errorType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, suggestions);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
