/*
 * Runs the codescan command through HostSession and checks the text report, the JSON report, the
 * -output file, the -ignore and -settings filters, the -rules listing and the missing-folder
 * message. APP is the test resource folder codescan/app. Only a.sql has findings, so the report
 * has one block or one JSON entry, although the summary counts both scanned files.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.jr.ob.JSON;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The codescan command, typed in the stand-in host, over a folder holding a script full of issues
 * (a.sql) and a package body with none (lib/b.pkb).
 */
class CodeScanCommandTest {
    /**
     * Going through File puts the resource URL's path in the platform's form, matching the paths
     * the command prints.
     */
    private static final String APP = new File(CodeScanCommandTest.class.getResource("/codescan/app").getPath()).getPath();
    private static final String SCRIPT = APP + File.separator + "a.sql";

    @Test
    void textReportHasABlockPerFileWithFindingsAndTheSummary() throws Exception {
        String out = HostSession.type("codescan -path " + APP);
        // The summary counts every scanned file, including lib/b.pkb, which has no findings.
        assertTrue(out.contains("2 files, 6 total distinct warnings\n"), out);
        // Findings are listed in line order, each as line, column, rule number and text, under a
        // header with the file's count.
        assertTrue(out.contains("***** " + SCRIPT + "\n*** 6 distinct warnings\n"
                + "  line 2, col 1: 1001 SELECT * used: name the columns the statement needs\n"
                + "  line 5, col 36: 2001 Function applied to a column in a WHERE condition, which prevents index use\n"
                + "  line 6, col 5: 2002 Row-by-row DML inside a cursor loop: use FORALL or one set-based statement\n"
                + "  line 7, col 5: 1003 COMMIT inside a loop\n"
                + "  line 12, col 3: 1004 GOTO used\n"
                + "  line 17, col 3: 1002 WHEN OTHERS handler that does not raise\n"), out);
        // A file without findings gets no block at all.
        assertFalse(out.contains("b.pkb"), out);
    }

    @Test
    @SuppressWarnings("unchecked")
    void jsonFormatPrintsValidJson(@TempDir Path dir) throws Exception {
        String out = HostSession.type("codescan -path " + APP + " -format JSON");
        // The JSON array is read from its first "[\n", skipping anything the host printed before
        // it.
        List<Object> files = JSON.std.listFrom(out.substring(out.indexOf("[\n")));
        assertEquals(1, files.size());
        Map<String, Object> file = (Map<String, Object>) files.get(0);
        assertEquals(SCRIPT, file.get("file"));
        List<Map<String, Object>> issues = (List<Map<String, Object>>) file.get("issues");
        assertEquals(6, issues.size());
        // Line and column come back as JSON numbers, not strings.
        assertEquals(Map.of("rule", "1001", "message", "SELECT * used: name the columns the statement needs",
                "line", 2, "column", 1), issues.get(0));

        // A file name with a double quote and a backslash checks that the path is escaped in the
        // JSON and reads back unchanged.
        Path quoted = Files.copy(Path.of(SCRIPT), dir.resolve("say \"hi\\there\".sql"));
        // Format is matched ignoring case, since lower-case json works as JSON did.
        out = HostSession.type("codescan -path " + dir + " -format json");
        files = JSON.std.listFrom(out.substring(out.indexOf("[\n")));
        assertEquals(quoted.toString(), ((Map<String, Object>) files.get(0)).get("file"));
    }

    @Test
    void outputWritesTheReportToTheFile(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("report.txt");
        String out = HostSession.type("codescan -path " + APP + " -output " + report);
        // With -output the report blocks are not printed to the screen.
        assertFalse(out.contains("*****"), out);
        String written = Files.readString(report);
        assertTrue(written.startsWith("***** " + SCRIPT + "\n*** 6 distinct warnings\n"), written);
    }

    @Test
    void ignoreDropsTheRulesNamed() throws Exception {
        // Two entries separated by a space; the first carries text after a colon and still drops
        // rule 1001. Dropping 1001 and 2002 takes the count from 6 to 4.
        String out = HostSession.type("codescan -path " + APP + " -ignore \"1001:select 2002\"");
        assertTrue(out.contains("2 files, 4 total distinct warnings"), out);
        assertFalse(out.contains(" 1001 ") || out.contains(" 2002 "), out);
    }

    @Test
    void settingsIgnoreListDropsRulesAndNeedsTheAttribute() throws Exception {
        // Three commands in one session: an absolute settings file with an ignore list, then a
        // relative file without the "ignore" attribute, then a relative file that does not exist.
        String out = HostSession.type("codescan -path " + APP + " -settings " + APP + "/ignore.json",
                "codescan -path " + APP + " -settings noignore.json",
                "codescan -path " + APP + " -settings missing.json");
        assertTrue(out.contains("2 files, 4 total distinct warnings"), out);
        assertFalse(out.contains(" 1001 ") || out.contains(" 2002 "), out);
        assertTrue(out.contains("Missing attribute \"ignore\"\n"), out);
        // The relative settings name is resolved against the scanned folder.
        assertTrue(out.contains("File " + APP + "/missing.json not found"), out);
    }

    @Test
    void rulesListsTheRules() throws Exception {
        String out = HostSession.type("codescan -rules");
        assertTrue(out.contains("1001: SELECT * used: name the columns the statement needs\n1002: "), out);
        assertTrue(out.contains("2002: Row-by-row DML inside a cursor loop"), out);
        // Listing rules runs no scan, so no summary is printed.
        assertFalse(out.contains("files,"), out);
    }

    @Test
    void missingFolderIsReported() throws Exception {
        String out = HostSession.type("codescan -path " + APP + "/nowhere");
        assertTrue(out.contains("Directory " + APP + "/nowhere does not exist\n"), out);
    }
}
