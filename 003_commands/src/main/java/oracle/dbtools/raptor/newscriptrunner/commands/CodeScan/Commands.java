package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Ids of the commands this extension adds.
 */
public enum Commands implements Id {
    /**
     * CODESCAN is also the key of the command's help text in CodescanMessages.
     */
    CODESCAN
}
