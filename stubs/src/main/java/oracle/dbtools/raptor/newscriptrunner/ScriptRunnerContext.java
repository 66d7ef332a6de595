// Stands in for the command-line host's script-runner context (its session state for running
// scripts), which can't be had here. Only the no-argument constructor is needed by 002.
package oracle.dbtools.raptor.newscriptrunner;

public class ScriptRunnerContext {

    public ScriptRunnerContext() {
    }
}
