/*
 * Tests importing an APEXLang application folder into a database whose connection records each
 * statement sent. A compile error stops the import before anything is sent. A clean folder sends
 * the compiled script's statements in order, leaving out only the "/" separators. Files under
 * generated are sent one statement at a time after the post-import statement. A database failure
 * is mapped back to the page file, and a region using an application plugin is imported. Tests
 * that change a page copy the shared folder with appWithPage2; the others read ROOT directly.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.database.StandInDatabase;

class APEXLangImportTest {

    /**
     * The same application folder the application-state tests use, so both sets of tests run
     * against one set of files.
     */
    static final Path ROOT = APEXLangApplicationStateTest.ROOT;
    /**
     * Page 2's URI under ROOT, which the failure test expects to see as the error's filename.
     */
    static final URI P2 = ROOT.resolve("pages/p2.apx").toUri();

    /**
     * JUnit makes a new test instance for each test method by default, so each test starts with an
     * empty record of sent statements.
     */
    private final StandInDatabase database = new StandInDatabase();

    /**
     * The test application copied to root, with p2.apx holding the given text.
     */
    private static APEXLangApplicationState appWithPage2(Path root, String page2) throws Exception {
        // Files.walk lists ROOT itself and each directory before its contents, so every target
        // directory exists before files are copied into it. ROOT maps to root, the empty temp
        // directory, which REPLACE_EXISTING lets the copy replace.
        try (Stream<Path> files = Files.walk(ROOT)) {
            for (Path file : files.toList()) {
                Files.copy(file, root.resolve(ROOT.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Written after the copy so the given text replaces the copied p2.apx.
        Files.writeString(root.resolve("pages/p2.apx"), page2);
        // The root is made absolute and normalized here, which is why the compile-error test
        // builds its expected filename the same way.
        return new APEXLangApplicationState(root.toAbsolutePath().normalize());
    }

    @Test
    void aCompileErrorIsReturnedAndNothingIsSent(@TempDir Path root) throws Exception {
        // "colour" is not a page property, so compiling fails before any connection work.
        APEXLangApplicationState app = appWithPage2(root, "page 3 {\n    name: Orders\n    colour: red\n}\n");

        List<APEXLangMessage> messages = app.importApplication(database.connection(), null);
        assertEquals(1, messages.size());
        assertEquals("Invalid property: colour", messages.get(0).message());
        assertEquals(root.toAbsolutePath().normalize().resolve("pages/p2.apx").toUri().toString(), messages.get(0).filename());
        // The bad property is on the third line of the text, so startLine 2 shows message lines
        // are counted from 0.
        assertEquals(2, messages.get(0).startLine());
        assertEquals(List.of(), database.statements());
    }

    @Test
    void aCleanFolderSendsTheScriptsStatementsInOrder() {
        // The unmodified folder compiles cleanly; compileApplication(null) gives the script the
        // import splits and sends.
        APEXLangApplicationState app = new APEXLangApplicationState(ROOT);
        String script = app.compileApplication(null).getScript();

        assertEquals(List.of(), app.importApplication(database.connection(), null));
        List<String> sent = database.statements();
        int from = 0;
        for (String statement : sent) {
            // Each statement must appear at or after the end of the previous one. If the script
            // holds "a ... b" but "b" was sent first, "a" is then searched for after "b" and is
            // not found.
            int at = script.indexOf(statement, from);
            assertTrue(at >= from, "sent out of order or not in the script: " + statement);
            from = at + statement.length();
        }
        // Nothing but the "/" separators is left out
        assertEquals(script.replaceAll("(?m)^\\s*/\\s*$", "").replaceAll("\\s+", ""),
                String.join("", sent).replaceAll("\\s+", ""));
        // Page 3 of the folder is named Orders, so at least one sent statement must hold that
        // literal.
        assertTrue(sent.stream().anyMatch(s -> s.contains("'Orders'")), "no statement for page 3");
    }

    @Test
    void aGeneratedFileIsSentOneStatementAtATime(@TempDir Path root) throws Exception {
        APEXLangApplicationState app = appWithPage2(root, "page 3 {\n    name: Orders\n}\n");
        Files.createDirectories(root.resolve("generated"));
        // A plain statement ending in ";" and a PL/SQL trigger ending in "/", with a leading
        // comment on the first.
        Files.writeString(root.resolve("generated/stock.sql"), "-- Stock\ncreate table stock (\n  id number\n);\n"
                + "create or replace trigger stock_t before insert on stock for each row\nbegin\n  :new.id := 1;\nend;\n/\n");

        assertEquals(List.of(), app.importApplication(database.connection(), null));
        List<String> sent = database.statements();
        // The table statement keeps its leading comment but loses its ";". The trigger keeps
        // "end;" and loses the "/".
        assertEquals(List.of("-- Stock\ncreate table stock (\n  id number\n)",
                "create or replace trigger stock_t before insert on stock for each row\nbegin\n  :new.id := 1;\nend;"),
                sent.subList(sent.size() - 2, sent.size()));
        // The generated statements come after the statement holding import_end, which is sent
        // separately rather than merged with them.
        assertTrue(sent.get(sent.size() - 3).contains("import_end"), "the post-import is not sent on its own");
    }

    @Test
    void aFailureInAPagesStatementComesBackOnThatPageFile() {
        APEXLangApplicationState app = new APEXLangApplicationState(ROOT);
        // The database names the line of the page's statement that holds its name
        String statement = APEXLangImporter.splitStatements(app.compileApplication(null).getScript()).stream()
                .filter(s -> s.contains("'Orders'")).findFirst().orElseThrow();
        int line = statement.substring(0, statement.indexOf("'Orders'")).split("\n", -1).length;
        // The database fails that statement with a message naming the line, and the importer must
        // map that line back to the page file.
        database.failStatementContaining("'Orders'", "ORA-06550: line " + line + ", column 5:\nPLS-00306: wrong number or types of arguments in call");

        List<APEXLangMessage> messages = app.importApplication(database.connection(), null);
        assertEquals(1, messages.size());
        APEXLangMessage error = messages.get(0);
        assertEquals(APEXLangMessage.Status.Error, error.status());
        assertEquals(P2.toString(), error.filename());
        assertEquals(1, error.startLine());
        assertTrue(error.message().contains("PLS-00306"), error.message());
        // The last statement sent is the one that failed, so the import stops at the first
        // database error.
        assertTrue(database.statements().get(database.statements().size() - 1).contains("'Orders'"), "import went on after the failure");

        // Import errors are kept per file, looked up by the path relative to the application
        // folder.
        assertEquals(1, app.getImportErrors("pages/p2.apx").size());
        assertEquals(List.of(), app.getImportErrors("pages/p1-home.apx"));
        // The open document shows it too
        assertTrue(app.newDocumentState("page 3 {\n    name: Orders\n}\n", 1, P2, null).getMessages().stream()
                .anyMatch(m -> m.message().equals(error.message())));
    }

    @Test
    void aRegionOfAnApplicationPluginIsImported(@TempDir Path root) throws Exception {
        // Page 2 gets a region of type plugin/MyChart whose settings group sets color to red.
        APEXLangApplicationState app = appWithPage2(root, "page 3 {\n    name: Orders\n    region chart {\n        title: Chart\n"
                + "        type: plugin/MyChart\n        settings {\n            color: red\n        }\n    }\n}\n");
        Files.createDirectories(root.resolve("plugins/region"));
        // The plugin file declares color as an attribute in the settings group, which is how the
        // region's settings block resolves.
        Files.writeString(root.resolve("plugins/region/my_chart.apx"),
                "plugin MyChart {\n    type: REGION\n    attribute color {\n        group: settings\n    }\n}\n");

        assertEquals(List.of(), app.importApplication(database.connection(), null));
        // Red appearing in a sent statement shows the plugin attribute was compiled into the
        // region.
        assertTrue(database.statements().stream().anyMatch(s -> s.contains("'red'")), "no statement for the chart region");
    }
}
