/*
 * Checks the install script built from the sales application and the way a database error is
 * traced back to a source position. compileSales adds a config.json, whose values feed the
 * import_begin call, and two generated SQL files, added out of order. block splits the script on
 * lines holding a single slash so each PL/SQL block can be found by a call it contains, and lineOf
 * gives a one-based line within a block for building error text of the kind the database reports.
 * Other cases cover static files written as hex, code loaded from a named file, and warnings for
 * ignored or misnamed files.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Transpiler;
import org.junit.jupiter.api.Test;

class APEXLangTranspileTest {

    /**
     * Each value reappears in the import_begin call, for example default_id_offset 7 as
     * p_default_id_offset => 7; the extra key shows that an unknown key causes no error.
     */
    private static final String CONFIG = "{\"apex_version\": \"24.2.0\", \"api_version\": \"2024.11.30\", \"app_id\": \"113\", "
            + "\"default_id_offset\": \"7\", \"default_owner\": \"SALES\", \"workspace_id\": \"1001\", \"extra\": 1}";

    private static APEXLangCompilationResult compileSales() throws Exception {
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles("src/test/resources/sales");
        files.put("config.json", new APEXAppFile(CONFIG));
        // b.sql is added before a.sql, yet the script ends with a then b, so generated files are
        // appended in path order.
        files.put("generated/b.sql", new APEXAppFile("insert into t values (2);"));
        files.put("generated/a.sql", new APEXAppFile("insert into t values (1);"));
        return APEXLangCompiler.getInstance().compile(files);
    }

    private static String block(String script, String call) {
        // Takes the first block containing the call and throws NoSuchElementException when none
        // does, so the call text must be specific enough to pick one block.
        return Arrays.stream(script.split("\n/\n")).filter(b -> b.contains(call)).findFirst().orElseThrow();
    }

    /**
     * Returns the one-based line of the first match and throws AssertionError naming the text when
     * no line has it.
     */
    private static int lineOf(String block, String text) {
        List<String> lines = block.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i + 1;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    void applicationCompilesIntoInstallScript() throws Exception {
        APEXLangCompilationResult result = compileSales();
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        String script = result.getScript();

        assertTrue(script.startsWith("begin\n  wwv_flow_imp.import_begin(p_version_yyyy_mm_dd => '2024.11.30', p_release => '24.2.0', "
                + "p_default_workspace_id => 1001, p_default_application_id => 113, p_default_id_offset => 7, p_default_owner => 'SALES');\nend;\n/\n"), script);
        // The generated SQL follows import_end after a blank line, outside any PL/SQL block.
        assertTrue(script.endsWith("begin\n  wwv_flow_imp.import_end(p_auto_install_sup_obj => false);\n  commit;\nend;\n/\n"
                + "\ninsert into t values (1);\ninsert into t values (2);"), script);
        String page = block(script, "create_page(");
        String region = block(script, "create_page_plug(");
        String item = block(script, "create_page_item(");
        String process = block(script, "create_page_process(");
        // The blocks appear in tree order: page, then region, then item, then process.
        assertTrue(script.indexOf(page) < script.indexOf(region) && script.indexOf(region) < script.indexOf(item) && script.indexOf(item) < script.indexOf(process));
        assertTrue(page.contains("\n,p_id => 1 ") && page.contains("\n,p_name => 'Home' ") && page.contains("\n,p_page_mode => 'MODAL' "), page);
        // p_flow_step_id ties the region to page 1, and the CSS class array is joined with single
        // spaces.
        assertTrue(region.contains("\n,p_flow_step_id => 1\n") && region.contains("\n,p_static_id => 'Main \"report\"' ")
                && region.contains("\n,p_region_css_classes => 't-Report is-wide' "), region);
        // A boolean is written as the bare word true and a number such as 2.5 without quotes.
        assertTrue(item.contains("\n,p_name => 'P1_NAME' ") && item.contains("\n,p_is_required => true ")
                && item.contains("\n,p_cSize => 2.5 "), item);
        // a multi-line value, and a default value
        assertTrue(process.contains("\n,p_process_sql_clob => wwv_flow_string.join_clob(wwv_flow_t_varchar2( -- @apx pages/p1-home.apx:32:12\n"
                + "'begin',\n'    null;',\n'end;'))\n"), process);
        // The process source sets no process point, so AFTER_SUBMIT comes from a default.
        assertTrue(process.contains("\n,p_process_point => 'AFTER_SUBMIT'\n"), process);
    }

    @Test
    void staticFilesBecomeHexContent() throws Exception {
        // one declared in the root file, one found in the folder
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles("src/test/resources/sales");
        // app.css is declared in the root file and also exists in the folder, while a.txt exists
        // only in the folder.
        files.put("application.apx", new APEXAppFile("application SALES {\n    name: Sales\n    staticFile app.css {\n    }\n}\n"));
        files.put("static-files/app.css", new APEXAppFile("body{}".getBytes(StandardCharsets.UTF_8)));
        files.put("static-files/a.txt", new APEXAppFile("hi".getBytes(StandardCharsets.UTF_8)));
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);

        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        String declared = block(result.getScript(), "'app.css'");
        // The content goes in as uppercase hex with two digits per byte, so the six bytes of
        // body{} give twelve digits in a single table entry.
        assertTrue(declared.startsWith("begin\n-- @apx application.apx:3:4\nwwv_flow_imp.g_varchar2_table := wwv_flow_imp.empty_varchar2_table;\n"
                + "wwv_flow_imp.g_varchar2_table(1) := '626F64797B7D';\n"), declared);
        assertTrue(declared.contains("\n,p_file_content => wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)\n"), declared);
        String found = block(result.getScript(), "'a.txt'");
        assertTrue(found.contains("wwv_flow_imp.g_varchar2_table(1) := '6869';\n") && found.contains("\n,p_file_charset => 'utf-8'\n"), found);
        // Splitting on the call gives one more part than there are calls, so this requires exactly
        // two static file blocks, with app.css written only once.
        assertEquals(2, result.getScript().split("create_app_static_file\\(").length - 1);
    }

    @Test
    void databaseErrorMapsBackToSourceLine() throws Exception {
        String item = block(compileSales().getScript(), "create_page_item(");
        // The fake database output is the block, a slash line, and an ORA-06550 line that points
        // at the p_prompt line of that block, column 13.
        String output = item + "\n/\nORA-06550: line " + lineOf(item, "p_prompt") + ", column 13:\nPLS-00201: identifier 'X' must be declared";

        APEXLangSyntaxError error = APEXLangCompiler.parsePLSQLError(output);
        assertEquals(APEXLangSyntaxError.ErrorType.PLSQL_ERROR, error.getErrorType());
        assertEquals("pages/p1-home.apx", error.getFilename());
        assertEquals(21, error.getLine());
        assertEquals(12, error.getColumn());
        // The message keeps only the database text after the block.
        assertEquals("ORA-06550: line " + lineOf(item, "p_prompt") + ", column 13:\nPLS-00201: identifier 'X' must be declared", error.getMsg());
    }

    @Test
    void databaseErrorWithoutLineOrMarkerFallsBack() throws Exception {
        String script = compileSales().getScript();
        // no line: the component itself
        APEXLangSyntaxError error = Transpiler.parsePLSQLError(block(script, "create_page_item(") + "\nORA-20001: item exists");
        assertEquals("pages/p1-home.apx", error.getFilename());
        assertEquals(20, error.getLine());
        assertEquals("ORA-20001: item exists", error.getMsg());
        // the pre-import carries no marker: it is built from the manifest
        error = Transpiler.parsePLSQLError(block(script, "import_begin(") + "\nORA-06550: line 2, column 3:\nPLS-00302: component must be declared");
        assertEquals("config.json", error.getFilename());
        assertEquals(1, error.getLine());
    }

    @Test
    void malformedConfigJsonIsAnError() throws Exception {
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles("src/test/resources/sales");
        // Dropping the first character removes the opening brace, so the JSON no longer parses,
        // and the error is reported against config.json.
        files.put("config.json", new APEXAppFile(CONFIG.substring(1)));
        APEXLangSyntaxError[] errors = APEXLangCompiler.getInstance().compile(files).getErrors();
        assertEquals(1, errors.length, Arrays.toString(errors));
        assertEquals("config.json", errors[0].getFilename());
    }

    @Test
    void namedFileValueLoadsTheFileText() {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile("application APP {\n    name: App\n}\n"));
        files.put("pages/p1-home.apx", new APEXAppFile("page 1 {\n    name: Home\n    process p {\n        source {\n            codeFile: run.sql\n        }\n    }\n"
                + "    process q {\n        source {\n            codeFile: missing.sql\n        }\n    }\n}\n"));
        files.put("pages/plsql/run.sql", new APEXAppFile("begin\n  x := 'a';\nend;"));
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);

        // The single quotes in the loaded code are doubled inside the PL/SQL string literals, so
        // 'a' becomes ''a''.
        assertTrue(block(result.getScript(), "'p'").contains("p_process_sql_clob => wwv_flow_string.join_clob(wwv_flow_t_varchar2( -- @apx pages/p1-home.apx:5:12\n"
                + "'begin',\n'  x := ''a'';',\n'end;'))"), result.getScript());
        // The missing file is the only error; its message gives the full path it tried.
        assertEquals(1, result.getErrors().length, Arrays.toString(result.getErrors()));
        assertEquals(APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, result.getErrors()[0].getErrorType());
        assertTrue(result.getErrors()[0].getMsg().contains("pages/plsql/missing.sql"), result.getErrors()[0].getMsg());
    }

    @Test
    void ignoredFileAndMismatchedPageFileNameGiveWarnings() {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile("application APP {\n    name: App\n}\n"));
        files.put("pages/p2-start.apx", new APEXAppFile("page 1 {\n    name: Home\n    alias: HOME\n}\n"));
        files.put("notes/todo.apx", new APEXAppFile("page 3 {\n    name: Todo\n}\n"));
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);

        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        // Each warning is reduced to type, file and line, then sorted, so the list below does not
        // depend on the order of the warnings.
        List<String> warnings = Arrays.stream(result.getWarnings()).map(w -> w.getWarningType() + " " + w.getFilename() + ":" + w.getLine()).sorted().toList();
        assertEquals(List.of("FILENAME_MISMATCH pages/p2-start.apx:1", "FILENAME_MISMATCH pages/p2-start.apx:3", "FILE_IGNORED notes/todo.apx:0"), warnings);
        assertTrue(Arrays.stream(result.getWarnings()).anyMatch(w -> w.getWarningType() == APEXLangWarning.WarningType.FILENAME_MISMATCH
                && w.getMsg().equals(APEXLangCompiler.PAGE_ALIAS_DOES_NOT_MATCH)));
    }
}
