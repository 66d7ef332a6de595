// Stands in for the host's script runner: holds the flag Ctrl-C sets to cancel a running command.
package oracle.dbtools.raptor.newscriptrunner;

public class ScriptExecutor {
    private volatile boolean interrupted;

    public boolean getInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
}
