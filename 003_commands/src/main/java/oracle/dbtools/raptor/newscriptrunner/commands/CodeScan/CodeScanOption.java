package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Options of the codescan command; their spellings are declared in {@link CodeScanType}.
 */
public final class CodeScanOption {

    private CodeScanOption() {
    }

    /**
     * PATH to SETTINGS take a value. LIST_RULES is the flag -rules.
     */
    public enum Options implements Id {
        PATH,
        FORMAT,
        OUTPUT,
        IGNORE,
        SETTINGS,
        LIST_RULES
    }
}
