package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.commands.CodeScan.CodeScanOption.Options;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * The codescan command's parser type: its name, its options and its help text, which is kept in
 * the CodescanMessages bundle under CODESCAN and CODESCAN.&lt;option&gt;.
 */
public final class CodeScanType {

    private CodeScanType() {
    }

    public static Type commandType() {
        // The help bundle is named by string and must match the class name of CodescanMessages.
        // The option spellings here are what users type.
        return Factory.type(Commands.CODESCAN)
                      .addHelpContainer(new HelpBundleBuilder("oracle.dbtools.codescan.CodescanMessages").build())
                      .option(Options.PATH, "-path")
                      .option(Options.FORMAT, "-format")
                      .option(Options.OUTPUT, "-output")
                      .option(Options.IGNORE, "-ignore")
                      .option(Options.SETTINGS, "-settings")
                      .flag(Options.LIST_RULES, "-rules")
                      .build();
    }
}
