/*
 * Runs the CODESCAN command: it reads the path, format, output, ignore, settings and list-rules
 * options from the parsed command and builds the rule exclusion set on the BestPractice instance.
 * It then walks the scan directory for SQL and PL/SQL source files and merges the BestPractice and
 * PsrChecks reports for each file. The findings are gathered into one text or JSON buffer, which
 * is written to a file or to the script context. The class also acts as a SQLcl service, supplying
 * its command type and its message-based name, description and version.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.BestPractice;
import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.PsrChecks;
import oracle.dbtools.codescan.CodescanMessages;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.util.Directory;
import oracle.dbtools.util.Service;

/**
 * One object serves as both the command listener and the service descriptor; getCommandListener
 * hands back this same class.
 */
public class CodeScanExtension extends ParsedCommandListener implements SQLCLService {

	/**
	 * Used only as a fallback when writing to the script context throws.
	 */
	private final Logger logger = Logger.getLogger(getClass().getName());

	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        Id command = parsedCommand.getType().getId();
        // Any other command id returns false, so other listeners can handle it.
        if (command == Commands.CODESCAN) {
            BestPractice scanner = BestPractice.getInstance();
            PsrChecks    psrScanner = PsrChecks.getInstance();
            String pathDir     = (String) parsedCommand.getOptionValue(CodeScanOption.Options.PATH);
            String format      = (String) parsedCommand.getOptionValue(CodeScanOption.Options.FORMAT);
            String output      = (String) parsedCommand.getOptionValue(CodeScanOption.Options.OUTPUT);
            String ignoreNo    = (String) parsedCommand.getOptionValue(CodeScanOption.Options.IGNORE);
            String settingsFile = (String) parsedCommand.getOptionValue(CodeScanOption.Options.SETTINGS);
            Boolean AllRules   = (Boolean) parsedCommand.getOptionValue(CodeScanOption.Options.LIST_RULES);

            // reset ruleExclusions
            scanner.ruleExclusions = new HashSet<>();

            // -ignore option: space separated rule list
            if (ignoreNo != null) {
                // Tokens split on spaces only; for "\"G-1010 G-2130:text\"" the tokens "\"G-1010"
                // and "G-2130:text\"" become "G-1010" and "G-2130" after quote and colon trimming.
                StringTokenizer ignoreTokens = new StringTokenizer(ignoreNo, " ");

                while (ignoreTokens.hasMoreTokens()) {
                    String ignoreRule = ignoreTokens.nextToken();
                    if (ignoreRule.startsWith("\"")) {
                        ignoreRule = ignoreRule.substring(1);
                    }
                    if (ignoreRule.endsWith("\"")) {
                        ignoreRule = ignoreRule.substring(0, ignoreRule.length() -1);
                    }
                    int ic = ignoreRule.indexOf(':');
                    // A colon at position 0 is not treated as a separator, so such a token is kept
                    // whole.
                    if (0 < ic) {
                        // just the rule number, not text
                        ignoreRule = ignoreRule.substring(0, ic);
                    }
                    scanner.ruleExclusions.add(ignoreRule);
                }
            }

            // default to current directory
            if (pathDir == null) {
                // Falls back to the _PWD variable, which may itself be absent and leave pathDir
                // null.
                pathDir = (String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString());
            }

            // -settings file with an "ignore" list
            if (settingsFile != null) {
                if (settingsFile.startsWith("\"")) {
                    settingsFile = settingsFile.substring(1);
                }
                if (settingsFile.endsWith("\"")) {
                    settingsFile = settingsFile.substring(0, settingsFile.length() -1);
                }

                // A relative settings path is resolved against the scan directory, which by now
                // may be the current working directory; an absolute one is kept.
                if (pathDir != null && !new java.io.File(settingsFile).isAbsolute()) {
                    // Plain '/' joining, so "rules.json" with pathDir "/src" becomes
                    // "/src/rules.json".
                    settingsFile = pathDir + '/' + settingsFile;
                }
                try {
                    String settings = Service.readFile(settingsFile);
                    Map<String,Object> map = JSON.std.mapFrom(settings);

                    // A non-list "ignore" value fails this cast, and a non-string element fails in
                    // the loop below; both land in the generic Exception handler.
                    List<String>rules = (List<String>) map.get("ignore");
                    if (rules == null) {
                        log_error(ctx, "Missing attribute \"ignore\"\n");
                        return true;
                    }
                    // The settings list replaces any exclusions from -ignore rather than adding to
                    // them.
                    scanner.ruleExclusions = new HashSet<String>();
                    for (String rule : rules) {
                        scanner.ruleExclusions.add(rule);
                    }
                } catch (AssertionError e) {
                    // Unlike the other failures, this one is reported without returning, so the
                    // command carries on.
                    log_error(ctx, e.getMessage() + "\n");
                } catch (IOException e) {
                    log_error(ctx, "File " + settingsFile + " not found \n");
                    return true;
                } catch (Exception e) {
                    log_error(ctx, "File " + settingsFile + " has no list of rule names in \"ignore\"\n");
                    return true;
                }
            }

            // print out available rules and exit
            if (AllRules != null) {
	            Map<String,String> all;
	            try {
		            all = CodeScan.listRules();
	            } catch (IOException e) {
		            throw new RuntimeException(e);
	            }
                for (String name : all.values()) {
                    // Strips one leading and one trailing double quote from each rule text.
                    ctx.writeln(name.replaceAll("^\"|\"$",""));
                }
                return true;
            }

            // Compared case-insensitively; any other value, or none, gives the text layout.
            boolean isJson = (format != null && "json".equals(format.toLowerCase()));
            StringBuilder ret = new StringBuilder(isJson ? "[\n" : "");

	        // The runner is used both by the directory walk and for the cancellation check on each
	        // file.
	        ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");

            // Longer files are cut to their first million characters, so issues past that point
            // are not reported.
            int threshold = 1_000_000; // max chars to scan
            int i = 0;
            try {
                List<String> files = Directory.visitor4Directory(pathDir, new String[] {"sql", "pks", "pkb", "pkh", "pls", "plb", "pck", "tps", "tpb"}, sqlcl);

                int total = 0;
                for (String file : files) {
                    // check for cancellation
                    if (sqlcl.getInterrupted()) {
                        // Progress and cancellation messages go to standard output, not to the
                        // script context.
                        System.out.println("\nCancelled codescan");
                        return true;
                    }

                    i++;
                    String msg = "scanned " + i + " files...";
                    // The carriage return makes each count overwrite the last on the console.
                    System.out.print(msg + "\r");
                    String code = Service.readFile(file);
                    if (threshold < code.length()) {
                        code = code.substring(0, threshold);
                    }
                    Set<Issue> report = scanner.report(code);
                    // Both rule engines add into one set; duplicates are filtered only when
                    // results go to the screen, not to an output file.
                    report.addAll(psrScanner.report(code));
                    if (output == null) {
                        report = Issue.filterUnique(report);
                    }
                    // Counts issues after any filtering, so the summary matches what is printed.
                    total += report.size();
                    if (0 < report.size()) {
                        if (isJson) {
                            ret.append("{\"file\": " + JSON.std.asString(file) + ", \"issues\": [\n");
                        } else {
                            ret.append("***** " + file + "\n");
                            ret.append("*** " + report.size() + " distinct warnings\n");
                        }
                        for (Issue iss : report) {
                            if (isJson) {
                                ret.append("     " + iss.toJson() + ",\n");
                            } else {
                                ret.append(iss.toString() + "\n");
                            }
                        }
                        if (isJson) {
                            // The last issue line ends ",\n", so the character at length-2 is that
                            // comma; the report is non-empty here, so at least one issue line
                            // exists.
                            ret.deleteCharAt(ret.length()-2); // remove extra comma
                            ret.append("]},\n");
                        }
                    }
                }
                log_info(ctx, i + " files, " + total + " total distinct warnings\n");
            } catch (NullPointerException e) {
                // This exception is reported as a missing directory, and unlike other exceptions
                // it falls through, so whatever was collected is still emitted.
                log_error(ctx, "Directory " + pathDir + " does not exist\n");
            } catch (Exception e) {
                log_error(ctx, e.getMessage());
                return true;
            }
            if (isJson) {
                // remove the trailing comma after the last file entry and close the array
                if (ret.length() <= "[\n".length()) {
                    // nothing scanned, reset ret
                    ret.setLength(0);
                } else {
                    // Each file entry ends "]},\n", so this drops that comma and closes the array,
                    // giving "...]}\n]\n".
                    ret.deleteCharAt(ret.length()-2);
                    ret.append("]\n");
                }
            }

            // create dump file
            if (output != null) {
                try {
                   // The output path is used as given, not resolved against the scan directory.
                   BufferedWriter writer = new BufferedWriter(new FileWriter(output));
                   writer.write(ret.toString());
                   writer.close();
                } catch (Exception e) {
                    log_error(ctx, e.getMessage());
                }
            } else {
                // With no file entries in JSON mode the buffer was reset, so an empty string is
                // written.
                log_info(ctx, ret.toString());
            }
            return true;

        }
		return false;
	}


	/**
	 * Writes to the script context; if that throws, the message goes to the logger at SEVERE
	 * instead.
	 */
	private void log_error(ScriptRunnerContext ctx, String msg){
		try {
			ctx.write(msg);
		}catch(Throwable t){
			logger.log(Level.SEVERE,msg);	
		}
	}
	/**
	 * Same fallback as log_error, but logged at INFO.
	 */
	private void log_info(ScriptRunnerContext ctx, String msg){
		try {
			ctx.write(msg);
		}catch(Throwable t){
			logger.log(Level.INFO,msg);	
		}
	}

	
	@Override
	protected Type createType() {
		// Supplies the command type whose options are read back from parsedCommand in handleEvent.
		return CodeScanType.commandType();
	}



	@Override
    public Class<? extends CommandListener> getCommandListener() {
        // Returns the runtime class, so a subclass would report itself.
        return this.getClass();
    }



	@Override
	public String getExtensionDescription() {
		// Reads the same message key as getDescription.
		return CodescanMessages.format("CODESCAN_CMD_DESC");
	}

	@Override
	public String getExtensionName() {
		return CodescanMessages.format("CODESCAN_CMD_NAME");
	}

	@Override
	public String getExtensionVersion() {
		return CodescanMessages.format("CODESCAN_VERSION");
	}

	@Override
	public String getDescription(){
		return CodescanMessages.format("CODESCAN_CMD_DESC");
	}



}
