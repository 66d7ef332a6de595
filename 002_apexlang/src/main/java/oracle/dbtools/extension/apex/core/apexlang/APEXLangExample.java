/*
 * Runs the application state from the command line against one application folder. One
 * APEXLangApplicationState is built and shared by every step. It creates a document state for each
 * .apx file to print messages, and a fresh one for the chosen page's outline. The same state then
 * computes completions for that page and imports the application into a database object, whose
 * statement count and errors are printed.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import standin.database.StandInDatabase;

/**
 * Opens an application folder as an editor would: prints each file's diagnostics, the outline of
 * one page, the suggestions at a line and column of it (both 1-based), and the outcome of an
 * import into the stand-in database.
 * Arguments: folder page-file line column, e.g. app pages/p1.apx 3 5.
 */
public class APEXLangExample {

    public static void main(String[] args) throws Exception {
        // Files.walk below yields paths under this absolute, normalised root, so relativize gives
        // short paths like pages/p1.apx.
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        APEXLangApplicationState app = new APEXLangApplicationState(root);
        System.out.println("Application " + app.getApplicationId());
        try (Stream<Path> files = Files.walk(root)) {
            // Sorted so messages print in a stable path order.
            for (Path file : files.filter(f -> f.toString().endsWith(".apx")).sorted().toList()) {
                APEXLangDocumentState document = app.newDocumentState(Files.readString(file), 1, file.toUri(), null);
                for (APEXLangMessage message : document.getMessages()) {
                    // Message lines and characters are 0-based, so one is added to each for
                    // printing.
                    System.out.println(root.relativize(file) + ":" + (message.startLine() + 1) + ":"
                            + (message.startCharacter() + 1) + ": " + message.message());
                }
            }
        }

        URI page = root.resolve(args[1]).toUri();
        String text = Files.readString(Path.of(page));
        System.out.println("Outline of " + args[1]);
        printOutline(app.newDocumentState(text, 1, page, null).getOutline(), "  ");

        // The -1 limit keeps trailing empty lines, so a position on the last, empty line still has
        // an entry.
        String[] lines = text.split("\n", -1);
        int offset = Integer.parseInt(args[3]) - 1;
        for (int i = 0; i < Integer.parseInt(args[2]) - 1; i++) {
            offset += lines[i].length() + 1;
        }
        System.out.println("Suggestions at " + args[2] + ":" + args[3] + ": " + app.getSuggestions(page, text, offset));

        StandInDatabase database = new StandInDatabase();
        List<APEXLangMessage> importErrors = app.importApplication(database.connection(), null);
        System.out.println("Import sent " + database.statements().size() + " statements, "
                + importErrors.size() + " errors");
        importErrors.forEach(m -> System.out.println(m.filename() + ":" + (m.startLine() + 1) + ": " + m.message()));
    }

    private static void printOutline(List<APEXLangDocumentNode> nodes, String indent) {
        for (APEXLangDocumentNode node : nodes) {
            // Only property, component and group nodes print, and the name, value and type-name
            // nodes are skipped with their subtrees. Newlines in a value are flattened so each
            // node stays on one line.
            boolean property = node.nodeType().name().endsWith("_PROPERTY");
            if (property || node.nodeType() == APEXLangDocumentNode.NodeType.COMPONENT
                    || node.nodeType() == APEXLangDocumentNode.NodeType.GROUP) {
                System.out.println(indent + node.nodeType() + " " + node.name() + (property ? ": " + node.detail().replace("\n", " ") : ""));
                printOutline(node.children(), indent + "  ");
            }
        }
    }
}
