// Stands in for the host's directory utility: lists the files under a folder, by extension.
package oracle.dbtools.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

public final class Directory {

    private Directory() {
    }

    /**
     * Paths of the files under dir and its sub-folders whose extension is one of those given (any
     * case), in name order; stops early once the runner is interrupted. A folder that can't be
     * listed (missing, or not a folder) throws NullPointerException.
     */
    public static List<String> visitor4Directory(String dir, String[] extensions, ScriptExecutor runner) {
        List<String> files = new ArrayList<>();
        visit(new File(dir), extensions, runner, files);
        return files;
    }

    private static void visit(File dir, String[] extensions, ScriptExecutor runner, List<String> files) {
        File[] entries = dir.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            if (runner != null && runner.getInterrupted()) {
                return;
            }
            String name = entry.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (entry.isDirectory()) {
                visit(entry, extensions, runner, files);
            } else if (name.contains(".") && Arrays.stream(extensions).anyMatch(extension::equalsIgnoreCase)) {
                files.add(entry.getPath());
            }
        }
    }
}
