// Stands in for the host's builder of help pages: assembles each command's page from the help
// containers given, wrapped to the line size, with section headings in bold when colour is on.
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public class HelpPagesBuilder {
    private final List<HelpContainer> containers = new ArrayList<>();
    private final List<CommandPageAssemblers> assemblers = new ArrayList<>();
    private int lineSize = 80;
    private boolean colorCode;

    public HelpPagesBuilder(Environment environment) {
    }

    public HelpPagesBuilder lineSize(int lineSize) {
        this.lineSize = lineSize;
        return this;
    }

    public HelpPagesBuilder enableColorCode(boolean colorCode) {
        this.colorCode = colorCode;
        return this;
    }

    /** Takes the help containers of the command's parser type. */
    public HelpPagesBuilder addHelpContainerFor(IHelp help) {
        if (help instanceof CommandListener) {
            Type type = ((CommandListener) help).getParserType();
            if (type != null) {
                containers.addAll(type.getHelpContainers());
            }
        }
        return this;
    }

    public HelpPagesBuilder addPages(CommandPageAssemblers pages) {
        assemblers.add(pages);
        return this;
    }

    public HelpPages build() {
        Map<String, StructuredHelpPage> pages = new HashMap<>();
        for (CommandPageAssemblers assembler : assemblers) {
            pages.put(assembler.getName().toUpperCase(), assembler.assemble(containers, lineSize, colorCode));
        }
        return new HelpPages(pages);
    }
}
