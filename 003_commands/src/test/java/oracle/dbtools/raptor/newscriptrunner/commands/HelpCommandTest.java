/*
 * Types help commands into HostSession and checks the topic listing in both layouts, a topic's
 * text, the SET variable list and one variable, unknown topics, and a command's section page.
 * TOPICS is the normal listing: names padded to a ten-character column, with long descriptions
 * wrapped and indented to that column.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The help command, typed in the stand-in host, which also has the codescan extension.
 */
class HelpCommandTest {
    /**
     * The CODESCAN description wraps after "performance", and its second line is indented to the
     * description column.
     */
    private static final String TOPICS = "For help on a topic type help <topic>\nList of help topics:\n"
            + "CODESCAN  Scan SQL and PL/SQL source files for best-practice and performance\n"
            + "          issues\n"
            + "HELP      Help on a topic, or the list of topics\n"
            + "SET       Set a session variable\n"
            + "SHOW      Show a session variable\n";

    @Test
    void helpListsTheTopicsInTwoColumns() throws Exception {
        String out = HostSession.type("help");
        assertTrue(out.contains(TOPICS), out);
        assertFalse(out.contains("No help found"), out);
    }

    @Test
    void classicModeListsBareNamesInColumnsWithAGapAfterEach() throws Exception {
        // The system property switches to classic mode; it is cleared in finally so later tests
        // get the normal layout.
        System.setProperty("sqlplus.classic.mode", "true");
        try {
            String out = HostSession.type("help");
            // In classic mode each name is padded to nine characters, so "CODESCAN" takes one
            // trailing space and "SHOW" takes five.
            assertTrue(out.contains("List of help topics:\nCODESCAN HELP     SET      SHOW     \n"), out);
        } finally {
            System.clearProperty("sqlplus.classic.mode");
        }
    }

    @Test
    void helpOnHelpAndQuestionMarkOnCodescanPrintTheirTexts() throws Exception {
        // "?" works like help, and the topic is matched without regard to case.
        String out = HostSession.type("help help", "? codescan");
        assertTrue(out.contains("HELP\nShows help on a topic, or the list of topics.\n\n"
                + "  help | ? [<topic> [<section>] | set <variable> | show <variable>]\n\nSET_VARIABLE\n"), out);
        assertTrue(out.contains("CODESCAN\nScans the SQL and PL/SQL files"), out);
        assertTrue(out.contains("-settings\n  JSON file, relative to the scanned folder"), out);
    }

    @Test
    void helpSetListsTheVariablesAndPrintsOne() throws Exception {
        String out = HostSession.type("help set", "HELP SET linesize");
        // Variables are laid out three to a row, each padded to 25 characters.
        assertTrue(out.contains("Variables:\n" + String.format("  %-25s  %-25s  %-25s\n  %-25s\n",
                "ECHO", "LINESIZE", "PAGESIZE", "SERVEROUTPUT")), out);
        assertTrue(out.contains("SET LINESIZE {80|n}\nNumber of characters on a line of output.\n"), out);
    }

    @Test
    void unknownTopicSaysSoAndListsTheTopics() throws Exception {
        // Unknown topics are echoed in upper case. After set, the variable is joined without a
        // space (SETNOSUCH), and two unknown words are kept together.
        String out = HostSession.type("help nosuch", "help set nosuch", "help nosuch topic");
        assertTrue(out.contains("No help found on NOSUCH\n" + TOPICS), out);
        assertTrue(out.contains("No help found on SETNOSUCH\n" + TOPICS), out);
        assertTrue(out.contains("No help found on NOSUCH TOPIC\n" + TOPICS), out);
    }

    @Test
    void helpOnACommandSectionPrintsItsPage() throws Exception {
        String out = HostSession.type("help codescan ignore");
        // A command followed by a section name prints the command's page, which starts with its
        // name and version.
        assertTrue(out.startsWith("codescan 1.0: "), out);
        assertTrue(out.contains("  codescan [-path <folder>] [-format json] [-output <file>]\n"
                + "           [-ignore \"<rule> ...\"] [-settings <file>] [-rules]\n\n-path\n"), out);
        assertTrue(out.contains("-ignore\n  Rules not to report, by number, separated by spaces;"), out);
    }
}
