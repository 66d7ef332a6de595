// Stands in for the command-line host's start: registers the built-in help command and every
// extension ServiceLoader finds, then reads typed commands from standard input and hands each to
// the registered listeners until one handles it. "exit" or "quit" (or end of input) stops it;
// Ctrl-C sets the runner's interrupt flag while a command runs, and stops the host otherwise.
// A -Dsqlplus.classic.mode system property, when given, is copied into the context at start.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import sun.misc.Signal;

import oracle.dbtools.extension.SQLCLService;

public final class CommandHost {
    /** The built-in help command, which lives in the commands module this stand-in can't depend on. */
    private static final String HELP = "oracle.dbtools.raptor.newscriptrunner.commands.Help";

    private CommandHost() {
    }

    public static void main(String[] args) throws Exception {
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        ScriptExecutor runner = new ScriptExecutor();
        ctx.putProperty("runner", runner);
        ctx.putProperty("script.runner.setlinesize", 80);
        if (System.getProperty("sqlplus.classic.mode") != null) {
            ctx.putProperty("sqlplus.classic.mode", System.getProperty("sqlplus.classic.mode"));
        }
        AtomicBoolean running = new AtomicBoolean();
        Signal.handle(new Signal("INT"), signal -> {
            if (running.get()) {
                runner.setInterrupted(true);
            } else {
                System.exit(130);
            }
        });
        CommandRegistry.clear();
        CommandRegistry.addListener((CommandListener) Class.forName(HELP).getDeclaredConstructor().newInstance());
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            ctx.writeln(service.getExtensionName() + " " + service.getExtensionVersion() + ": "
                    + service.getExtensionDescription());
            CommandRegistry.addListener(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            if (System.console() != null) {
                ctx.write("SQL> ");
            }
            String line = in.readLine();
            if (line == null || line.trim().equalsIgnoreCase("exit") || line.trim().equalsIgnoreCase("quit")) {
                return;
            }
            if (!line.isBlank()) {
                runner.setInterrupted(false);
                running.set(true);
                dispatch(ctx, line.trim());
                running.set(false);
            }
        }
    }

    private static void dispatch(ScriptRunnerContext ctx, String line) {
        for (CommandListener listener : CommandRegistry.getCommandsWithHelp()) {
            if (listener.handleEvent(null, ctx, () -> line)) {
                return;
            }
        }
        ctx.writeln("Unknown command: " + line.split("\\s+")[0]);
    }
}
