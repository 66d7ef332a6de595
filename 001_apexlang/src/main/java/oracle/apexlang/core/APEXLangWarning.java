/*
 * Carries a compile alert that does not stop the build, tagged with a WarningType; every location,
 * message and suggestion argument is passed straight to APEXLangAlert.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * A compile alert that does not stop the application from being built.
 */
public class APEXLangWarning extends APEXLangAlert {

    public enum WarningType {
        FILE_IGNORED,
        FILENAME_MISMATCH
    }

    /**
     * Stored exactly as passed, null included; getWarningType is the only way to read it.
     */
    private WarningType warningType;

    public APEXLangWarning(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int end, String filename, WarningType warningType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, suggestions);
        this.warningType = warningType;
    }

    public WarningType getWarningType() {
        return warningType;
    }
}
