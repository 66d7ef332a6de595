// Stands in for the host's assembler of a command's help page from its type: the text under the
// command's name, then a section per option and per grammar help id that has text under
// "<COMMAND>.<ID>" in the help containers.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.StructuredHelpPage;

public class CommandPageAssemblers {
    private final Type type;

    public CommandPageAssemblers(Type type) {
        this.type = type;
    }

    public String getName() {
        return type.getName();
    }

    public StructuredHelpPage assemble(List<HelpContainer> containers, int lineSize, boolean colorCode) {
        List<String> lines = new ArrayList<>();
        Map<String, Integer> sectionLines = new HashMap<>();
        text(containers, type.getName()).ifPresent(t -> wrap(t, "", lineSize, lines));
        Set<String> ids = new LinkedHashSet<>();
        for (Type.Option option : type.options) {
            ids.add(option.id.getName());
        }
        if (type.grammar != null) {
            ids.addAll(type.grammar.helpIds());
        }
        ids.remove(type.getName());
        for (String id : ids) {
            Optional<String> text = text(containers, type.getName() + "." + id);
            if (text.isEmpty()) {
                continue;
            }
            List<String> names = new ArrayList<>(List.of(id));
            type.options.stream().filter(o -> o.id.getName().equals(id)).forEach(o -> names.addAll(o.spellings));
            String heading = String.join(", ", names.subList(names.size() > 1 ? 1 : 0, names.size()));
            lines.add("");
            lines.add(colorCode ? "\u001B[1m" + heading + "\u001B[0m" : heading);
            for (String name : names) {
                sectionLines.put(name.toUpperCase(), lines.size());
            }
            wrap(text.get(), "  ", lineSize, lines);
        }
        return new StructuredHelpPage(String.join(System.lineSeparator(), lines), sectionLines);
    }

    private static Optional<String> text(List<HelpContainer> containers, String key) {
        return containers.stream().map(c -> c.getText(key)).flatMap(Optional::stream).findFirst();
    }

    /** Adds the text's lines, indented, breaking at spaces those longer than the line size. */
    private static void wrap(String text, String indent, int lineSize, List<String> lines) {
        for (String line : text.split("\n", -1)) {
            StringBuilder current = new StringBuilder(indent);
            boolean first = true;
            for (String word : line.split(" ", -1)) {
                if (!first && current.length() + 1 + word.length() > lineSize && !current.toString().isBlank()) {
                    lines.add(current.toString());
                    current = new StringBuilder(indent).append(word);
                } else {
                    current.append(first ? "" : " ").append(word);
                }
                first = false;
            }
            lines.add(current.toString());
        }
    }
}
