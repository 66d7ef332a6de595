/*
 * Runs CommandHost.main with System.in replaced by the typed lines and System.out captured,
 * restoring both in finally. The lines are joined with "\n" plus a final one so the last command
 * is read.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.raptor.newscriptrunner.CommandHost;

/**
 * Runs the stand-in command-line host on lines typed at its standard input, returning what it printed.
 */
final class HostSession {

    private HostSession() {
    }

    static String type(String... lines) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            CommandHost.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Platform line separators are turned into "\n" so expected texts match on any operating
        // system.
        return printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }
}
