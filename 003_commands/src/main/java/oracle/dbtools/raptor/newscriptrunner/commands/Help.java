package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.StructuredHelpPage;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

/**
 * The Help class provides functionality to display help information for commands in a console application.
 * It handles various types of help requests including general help, command-specific help, and structured help pages.
 * <p>
 * The class supports features such as:
 * <ul>
 *   <li>Displaying general help information</li>
 *   <li>Command-specific help</li>
 *   <li>Structured help pages with sections</li>
 *   <li>Handling SET and SHOW commands as special cases</li>
 *   <li>Colored output for SQLPlus commands</li>
 * </ul>
 */
public class Help extends ParsedCommandListener {
    private final String linesep = System.lineSeparator();
    private final int defaultWidth = 82;

    /**
     * Handles the event when the Help command is executed.
     *
     * @param conn The database connection
     * @param ctx The script runner context containing environment information and output capabilities
     * @param cmd The SQL command that triggered this event (ignored)
     * @param parsedCommand The parsed command containing help arguments
     * @return Always returns true to indicate the command was handled
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            HelpArgs args = (HelpArgs) parsedCommand.getGrammarValue();
            String command = args.command;
            String subcommand = args.subcommand;
            // The page path is the upper-cased command followed by the subcommand's components
            // (COMMAND/SUB/...); the subcommand is also tried on its own as a section name below.
            String pagePath = command != null ? (subcommand != null ? command + "/" + subcommand : command).toUpperCase() : "";

            // Handle structured help request 
            if (subcommand != null && !subcommand.isEmpty()) {
                // Structured lookup needs a command name, so only a named command with a parser
                // type can return a page here; otherwise flow falls through to the plain help text
                // below.
                Optional<StructuredHelpPage> structuredPage = getStructuredHelpForCommand(command, pagePath, ctx);
                if (structuredPage.isPresent()) {
                    Optional<Integer> lineNumber = structuredPage.get().getSectionLineNumber(subcommand);
                    if (lineNumber.isPresent()) {
                        // The whole page is written, and the section's line number is passed so an
                        // overriding write can scroll or position at that section; the base write
                        // ignores it.
                        write(ctx, structuredPage.get().getContent() + linesep, lineNumber.get());
                        return true;
                    }
                }
            }

            // existing help behaviour
            String helpContent = HelpOnOrIndex(command, pagePath, ctx) + linesep;
            write(ctx, helpContent);
        } catch (Exception e) {
            // Every failure, including a bad line size setting or missing help keys, ends up here,
            // so the command still reports itself as handled.
            ctx.write(e.getLocalizedMessage() + "\n");
            // The first stack frame is used as the log message so the warning points at where the
            // failure arose, while the user only sees the localized message.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
        return true;
    }

    /**
     * Highlights a string using bold formatting.
     * <p>
     * This default implementation returns the text unchanged.
     * Subclasses may override this method to apply actual highlighting.
     *
     * @param text The text to highlight
     * @return The highlighted text (same as input in this implementation)
     */
    protected String highlightBold(String text) {
        return text;
    }

    /**
     * Writes help content to the context.
     * <p>
     * This method delegates to {@link #write(ScriptRunnerContext, String, int)} with line number 0.
     *
     * @param ctx The script runner context
     * @param content The content to write
     */
    protected void write(ScriptRunnerContext ctx, String content) {
        write(ctx, content, 0);
    }

    /**
     * Writes help content to the context with an optional line number.
     * <p>
     * This default implementation simply writes the content to the context.
     * Subclasses may override this method to use the line number for additional functionality.
     *
     * @param ctx The script runner context
     * @param content The content to write
     * @param lineNumber The line number (0 for the entire help page)
     */
    protected void write(ScriptRunnerContext ctx, String content, int lineNumber) {
        ctx.write(content);
    }

    /**
     * Retrieves help information for a specific command or an index of available commands.
     * This method routes help requests to appropriate handlers based on the command provided.
     *
     * @param command The specific command name for which help is requested. If null or empty,
     *                an index of available commands is shown.
     * @param pagePath The path to a specific help page within a command's help documentation.
     * @param ctx The script runner context containing environment information and capabilities.
     * @return A string containing the help information, either for the specific command
     *         or an index of all available commands.
     * @throws Exception If there are issues retrieving the help information.
     */
    private String HelpOnOrIndex(String command, String pagePath, ScriptRunnerContext ctx) throws Exception {
        
        // command = "", will just show index
        if (command == null || command.isBlank()) {
            return getHelpProperty("", "", ctx);
        }
        else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("?")) {
            return getHelp(ctx, Id.HELP.getName()).orElse("");
        }

        // look up the help
        return getHelpProperty(command, pagePath, ctx);
    }

    private Optional<StructuredHelpPage> getStructuredHelpForCommand(String command, String pagePath,
                                                                      ScriptRunnerContext ctx) {
        if (command == null || command.isBlank()) {
            return Optional.empty();
        }

        String reqKey = command.toUpperCase();
        for (final IHelp help : CommandRegistry.getCommandsWithHelp()) {
            // Matching is case-insensitive on the command name, and only CommandListener entries
            // can supply a parser type for structured pages.
            if (!help.getCommand().toUpperCase().equals(reqKey) || !(help instanceof CommandListener)) {
                continue;
            }

            Type type = ((CommandListener) help).getParserType();
            if (type != null) {
                return buildHelpPagesForCommand(help, type, ctx).getStructured(pagePath);
            }
            // The first matching command decides the result; if it has no parser type, no later
            // registration with the same name is tried.
            break;
        }
        return Optional.empty();
    }

    private HelpPages buildHelpPagesForCommand(IHelp help, Type type, ScriptRunnerContext ctx) {
        // The line size setting must hold an integer; a missing or non-numeric value throws here
        // and is reported by handleEvent.
        int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        return new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize)
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(help)
                .addPages(new CommandPageAssemblers(type))
                .build();
    }

    @Override
    protected Type createType() {
        return Factory.type(Id.HELP)
                      .abbrevs("?")
                      .addHelpContainer(
                              new HelpBundleBuilder("oracle.dbtools.raptor.newscriptrunner.commands.help.Help").build()
                      )
                      .set(
                              Factory.grammar()
                                     .dataType(HelpArgs.class)
                                     .defaultValue(new HelpArgs(null,null))
                                     .add(
                                             Factory.rule(Id.HELP)
                                                    .helpId()
                                                    .eq(
                                                            Factory.choice(
                                                                    Factory.ref(Id.SET_VARIABLE),
                                                                    Factory.ref(Id.SHOW_VARIABLE),
                                                                    Factory.ref(Id.PATH)
                                                            )
                                                    )
                                     )
                                     .add(
                                             Factory.rule(Id.SET_VARIABLE)
                                                    .flattened()
                                                    .helpId()
                                                    .eq(
                                                            Factory.seq(
                                                                    HelpArgs::fromSet,
                                                                    Factory.word("set")
                                                                           .helpId(),
                                                                    Factory.var("VARIABLE")
                                                                           .helpId("VARIABLE")
                                                            )
                                                    )
                                     )
                                     .add(
                                             Factory.rule(Id.SHOW_VARIABLE)
                                                    .flattened()
                                                    .helpId()
                                                    .eq(
                                                            Factory.seq(
                                                                    HelpArgs::fromShow,
                                                                    Factory.word("show")
                                                                           .helpId(),
                                                                    Factory.var("VARIABLE")
                                                                           .helpId("VARIABLE")
                                                            )
                                                    )
                                     )
                                     .add(
                                             Factory.rule(Id.PATH)
                                                    .flattened()
                                                    .helpId()
                                                    .eq(Factory.star(
                                                            HelpArgs::fromPath,
                                                            Factory.var("PATH")
                                                    )
                                             )
                                     )
                                     .build()
                      )
                      .build();
    }

    /**
     * Returns the description of this class.
     *
     * @return null, as no description is provided for this class
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * The Id enum represents unique identifiers for various parts of the help system.
     * Each identifier corresponds to a specific component of the help structure.
     */
    private enum Id implements oracle.dbtools.raptor.newscriptrunner.util.parser.Id {
        /**
         * The main help command identifier
         */
        HELP,

        /**
         * Identifier for setting variables within the help system
         */
        SET_VARIABLE,

        /**
         * Identifier for showing variables within the help system
         */
        SHOW_VARIABLE,

        /**
         * Identifier for variables in paths
         */
        PATH
    }

    /**
     * Retrieves help information for a specific command or all available commands.
     * This method collects help strings for all registered commands and their descriptions.
     *
     * @param command The command for which help is requested
     * @param pagePath The path to a specific help page within the command's help documentation
     * @param ctx The script runner context
     * @return A string containing the help information
     * @throws Exception If there are no help keys available
     */
    private String getHelpProperty(String command, String pagePath, ScriptRunnerContext ctx) throws Exception {
        // Sorted maps keep SET variables, SHOW variables and the topic index in alphabetical key
        // order when listed.
        SortedMap<String, Supplier<String>> setHelps = new TreeMap<>();
        SortedMap<String, Supplier<String>> showHelps = new TreeMap<>();
        SortedMap<String, Supplier<String>> commandHelps = new TreeMap<>();
        Collection<String> sqlplusTags = new HashSet<>();
        Map<String, String> commandDescriptions = new HashMap<>();
        // add in the description from the HelpMessages
        // if some unfound keys exist and were not added in by
        // the registered commands those will be processed!
        Enumeration<String> tagsEnumeration = HelpMessages.getKeys();
        if (tagsEnumeration == null) {
            throw new Exception(Messages.getString("NO_HELP_KEYS"));
        }
        // The enumeration is copied into a list so it is read once before any map is filled.
        ArrayList<String> tags = Collections.<String>list(tagsEnumeration);
        //sqlplus tags
        for (String tag : tags) {
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                commandDescriptions.put(tag, HelpMessages.getString("SET_DESC"));
                // The SET supplier is lazy and holds the setHelps map itself, so when it is
                // finally called it lists every SET variable, including those added by registered
                // commands after this point.
                commandHelps.put(key, ()-> buildSetHelp(() -> buildHelpMessageHelp("SET"), setHelps));
            } else if (key.startsWith("SET")) {
                commandDescriptions.put(tag, HelpMessages.getString("SET_DESC"));
                // Any key starting with SET other than SET itself is treated as a SET variable,
                // not a top-level topic, and so stays out of the index.
                setHelps.put(key, () -> buildHelpMessageHelp(tag));
            } else if (key.equals("SHOW")) {
                commandDescriptions.put(tag, HelpMessages.getString("SHOW_DESC"));
                // Same lazy pattern as SET: the SHOW listing reflects the fully built showHelps
                // map.
                commandHelps.put(key, ()-> buildShowHelp(() -> buildHelpMessageHelp("SHOW"), showHelps));
            } else if (key.startsWith("SHOW")) {
                commandDescriptions.put(tag, HelpMessages.getString("SHOW_DESC"));
                showHelps.put(key, () -> buildHelpMessageHelp(tag));
            } else if (tag.trim().length() > 0) {
                // Descriptions are looked up under the upper-cased tag plus the _DESC suffix.
                commandDescriptions.put(tag, HelpMessages.getString(tag.toUpperCase() + "_DESC"));
                commandHelps.put(key, () -> buildHelpMessageHelp(tag));
            }
        }

        // This map associates expanded command synonyms to their parent command name.
        Map<String, String> expandedCommands = new HashMap<>();

        // associate unique tag with the help object for 
        // all help classes that have been registered
        for (final IHelp help : CommandRegistry.getCommandsWithHelp()) {
            String tag = help.getCommand();
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                commandHelps.put(key, () -> buildSetHelp(getHelpSupplier(help, ctx, pagePath), setHelps));
            } else if (key.startsWith("SET")) {
                setHelps.put(key, getHelpSupplier(help, ctx, pagePath));
            } else if (key.equals("SHOW")) {
                commandHelps.put(key, () -> buildShowHelp(getHelpSupplier(help, ctx, pagePath), showHelps));
            } else if (key.startsWith("SHOW")) {
                showHelps.put(key, getHelpSupplier(help, ctx, pagePath));
            } else if (tag.trim().length() > 0) {

                // Check for parser type
                if (help instanceof CommandListener) {
                    Type type = ((CommandListener)help).getParserType();

                    // Register synonyms pointing to parser type
                    if (type != null) {
                        // Every synonym maps to the parser type name, letting a request for an
                        // abbreviation find the entry stored under the full name.
                        for (String synonym : type.getSynonyms().get()) {
                            expandedCommands.put(synonym, type.getName());
                        }
                        // With a parser type the entry is keyed by the type name rather than the
                        // upper-cased command tag, and its page path is expanded through nested
                        // types.
                        commandHelps.put(type.getName(), getHelpSupplier(help, type, ctx, pagePath));
                    }
                    else {
                        commandHelps.put(key, getHelpSupplier(help, ctx, pagePath));
                    }
                }
                else {
                    commandHelps.put(key, getHelpSupplier(help, ctx, pagePath));
                }
            }
            // Keys of commands whose isSqlPlus() returns false are collected here; those names are
            // the ones highlighted in the index.
            if (!help.isSqlPlus()) {
                sqlplusTags.add(key);
            }
            // A registered description replaces any description taken from HelpMessages for the
            // same key; a command without one keeps the HelpMessages description.
            if (help.getDescription() != null) {
                commandDescriptions.put(key, help.getDescription());
            }
        
        }
        
        String retVal = null;
        String reqKey = command.toUpperCase();
        // Lookup order is direct topic, then synonym, then SET variable, then SHOW variable; the
        // first non-null help text wins.
        Supplier<String> helpSupplier = commandHelps.get(reqKey);
        if (helpSupplier == null) {
            // Check for expanded command synonym
            String expandedReqKey = expandedCommands.get(reqKey);
            if (expandedReqKey != null) {
                helpSupplier = commandHelps.get(expandedReqKey);
            }
        }
        if (helpSupplier != null) {
            // A supplier can yield null when its help is empty or missing, which lets the SET and
            // SHOW maps still be tried.
            retVal = helpSupplier.get();
        }
        // check SET
        if (retVal == null) {
            helpSupplier = setHelps.get(reqKey);
            if (helpSupplier != null) {
                retVal = helpSupplier.get();
            }
        }
        // check SHOW
        if (retVal == null) {
            helpSupplier = showHelps.get(reqKey);
            if (helpSupplier != null) {
                retVal = helpSupplier.get();
            }
        }
        // Nothing matched, so the topic index is returned, prefixed by a not-found message naming
        // the request with slashes shown as spaces.
        if (retVal == null) {
            retVal = buildHelpHelp(ctx, pagePath.replace("/", " "), commandHelps, sqlplusTags, commandDescriptions);
        }
        return retVal;
    }
    
    private Supplier<String> getHelpSupplier(IHelp iHelp, ScriptRunnerContext ctx, String pagePath) {
        return () -> {
            Optional<String> stringOpt = iHelp.getHelp(ctx, pagePath);
            // An empty Optional becomes null so the caller's null checks treat it as "no help
            // found".
            return stringOpt.isPresent() ? stringOpt.get() : null;
        };
    }

    private Supplier<String> getHelpSupplier(IHelp iHelp, Type type, ScriptRunnerContext ctx, String pagePath) {
        return () -> {
            // Path expansion is deferred into the supplier so it only runs if this topic is
            // actually requested.
            String expandedPagePath = expandPagePath(type, pagePath);
            if (expandedPagePath != null) {
                Optional<String> stringOpt = iHelp.getHelp(ctx, expandedPagePath);
                return stringOpt.isPresent() ? stringOpt.get() : null;
            }
            else {
                return null;
            }
        };
    }

    /**
     * The first path component is always replaced by the type's name; each later one is replaced
     * by the name of the nested type whose synonyms contain it, and that nested type becomes the
     * base for the next component. Components with no matching synonym are kept as written. For
     * example, "X/B" where a nested type named BB has synonym B becomes the type name followed by
     * "/BB".
     */
    private String expandPagePath(Type type, String pagePath) {
        StringBuilder buff = new StringBuilder(type.getName());
        String[] pageComponents = pagePath.split("/");
        for (int c = 1; c < pageComponents.length; c++) {
            String pageComponent = pageComponents[c];
            buff.append('/');
            boolean foundComponent = false;
            for (Type nestedType : type.getNestedTypes()) {
                // Synonym matching is an exact, case-sensitive contains check on the component
                // text.
                if (nestedType.getSynonyms().get().contains(pageComponent)) {
                    buff.append(nestedType.getName());
                    type = nestedType;
                    foundComponent = true;
                    break;
                }
            }
            if (!foundComponent) {
                buff.append(pageComponent);
            }
        }
        return buff.toString();
    }

    /**
     * Formats a collection of items into columns for display in the console.
     * Handles special formatting for SQLPlus commands by highlighting them in bold.
     *
     * @param items The collection of items to format in columns
     * @param ctx The script runner context containing console information
     * @param sqlplusTags Collection of tags that identify SQLPlus commands which should be highlighted
     * @return A formatted string with items arranged in columns
     */
    private String printColumns(Collection< ? extends CharSequence> items, ScriptRunnerContext ctx, Collection<String> sqlplusTags) {
        StringBuilder s = new StringBuilder();
        if (items != null && !items.isEmpty()) {
            // The console width is only used on the command line and only when it is wider than
            // the default of 82.
            int width = defaultWidth;
            // use max console width, but only if greater than defaultWidth
            if (ctx.isCommandLine() && ctx.getSQLPlusConsoleReader() != null && ctx.getSQLPlusConsoleReader().getWidth() > width) {
                width = ctx.getSQLPlusConsoleReader().getWidth();
            }
            int maxWidth = 0;
            // find width of column = length of longest item + 3
            for (CharSequence item : items) {
                maxWidth = Math.max(maxWidth, item.length());
            }
            // Each column is the longest item plus 3 spaces of gap.
            maxWidth += 3;
            // Now output the items in columns
            StringBuilder buff = new StringBuilder();
            // With a width of 82 and a longest item of 10, each column is 13 wide, giving 6
            // columns per line.
            int cols = width / maxWidth;
            int col = 0;
            for (CharSequence item : items) {
                String name = item.toString();
                // hack for basic sqlplus - should be using getHelp :TODO
                if (sqlplusTags.contains(name)) {
                    // Padding below is computed from the unhighlighted item length, so any markup
                    // added by highlightBold does not change the visible alignment.
                    name = highlightBold(name);
                }
                if (col < cols) {
                    buff.append(name);
                    for (int i = 0; i < (maxWidth - item.length()); i++) {
                        buff.append(' ');
                    }
                    col++;
                }
                else {
                    s.append(buff.toString()).append(linesep);
                    buff.setLength(0);
                    col = 0;
                    buff.append(name);
                    for (int i = 0; i < (maxWidth - item.length()); i++) {
                        buff.append(' ');
                    }
                    col++;
                }
            }
            // The last partial line is added without a trailing line separator.
            if (buff.length() > 0) {
                s.append(buff.toString());
            }
            return s.toString();
        }
        return "";
    }

    /**
     * Formats a collection of items into columns with descriptions for display in the console.
     * Uses a table format with command names and their descriptions side by side.
     *
     * @param items The collection of command names to format in columns
     * @param ctx The script runner context containing console information
     * @param sqlplusTags Collection of tags that identify SQLPlus commands which should be highlighted
     * @param commandDescriptions Map of command names to their descriptions
     * @return A formatted string with items arranged in a table with descriptions
     */
    private String printColumns(Collection< ? extends CharSequence> items, ScriptRunnerContext ctx, Collection<String> sqlplusTags, Map<String, String> commandDescriptions) {
        if (items != null && !items.isEmpty()) {
            // Unlike the other overload, any available console width is used here, even outside
            // the command line.
            int width = ctx.getSQLPlusConsoleReader() != null ? ctx.getSQLPlusConsoleReader().getWidth() : defaultWidth;
            List<List<String>> helpTable = new ArrayList<>();
            PrintTheme setTheme = PrintTheme.getTheme(String.valueOf(PrintTheme.EMPTY));
            for (CharSequence item : items) {
                List<String> cols = new ArrayList<>();
                String name = item.toString();
                String description = commandDescriptions.get(name);
                // hack for basic sqlplus - should be using getHelp :TODO
                if (sqlplusTags.contains(name)) {
                    name = highlightBold(name);
                }
                // Null names and descriptions become empty cells so the table formatter always
                // gets two columns per row.
                cols.add(name == null ? "" : name);
                cols.add(description == null ? "" : description);
                
                helpTable.add(cols);
            }
            // Rows keep the iteration order of items, which is sorted when the keys come from a
            // sorted map.
            TerminalTableFormatter terminalTableFormatter = new TerminalTableFormatter(helpTable, setTheme, true, width);
            FormattedTable formattedTable = terminalTableFormatter.format();
            return terminalTableFormatter.renderToString(formattedTable);

        }
        return "";
    }

    /**
     * Builds the help text for the SET command and its variables.
     * Organizes the SET variables in a multi-column format.
     *
     * @param setHeaderSupplier Supplier that provides the header text for the SET command
     * @param setHelps Map of SET variable names to their help text
     * @return A formatted string containing the help text for the SET command and its variables
     */
    private String buildSetHelp(Supplier<String> setHeaderSupplier, SortedMap<String, Supplier<String>> setHelps) {
        StringBuilder retBuff = new StringBuilder();
        retBuff.append(setHeaderSupplier.get());
        List<String> commands = new ArrayList<>();
        for (String mytag : setHelps.keySet()) {
            // Underscores become spaces and the leading SET is removed, so a key such as SET_ECHO
            // is listed as ECHO.
            String name = mytag.replace("_", " ");
            if (name.startsWith("SET")) {
                commands.add(name.substring(3).trim());
            }
        }
        // The variables are laid out three to a row, each padded to 25 characters after a
        // two-space indent.
        int columns = 3;
        int columnWidth = 25;
        retBuff.append(linesep);
        for (int i = 0; i < commands.size(); i++) {
            String cmd = commands.get(i);
            retBuff.append(String.format("  %-" + columnWidth + "s", cmd));
            // A line break follows every third entry and the last one, so a partial final row
            // still ends the line; an empty list leaves only the separator after the header.
            if (((i + 1) % columns == 0) || i == commands.size() - 1) {
                retBuff.append(linesep);
            }
        }
        return retBuff.toString();
    }

    /**
     * Builds the help text for the SHOW command and its variables.
     * Organizes the SHOW variables in a multi-column format.
     *
     * @param showHeaderSupplier Supplier that provides the header text for the SHOW command
     * @param showHelps Map of SHOW variable names to their help text
     * @return A formatted string containing the help text for the SHOW command and its variables
     */
    private String buildShowHelp(Supplier<String> showHeaderSupplier, SortedMap<String, Supplier<String>> showHelps) {
        StringBuilder retBuff = new StringBuilder();
        retBuff.append(showHeaderSupplier.get());
        List<String> commands = new ArrayList<>();
        for (String mytag : showHelps.keySet()) {
            String name = mytag.replace("_", " ");
            // The SHOW prefix is four characters, so a key such as SHOW_ERRORS is listed as
            // ERRORS.
            if (name.startsWith("SHOW")) {
                commands.add(name.substring(4).trim());
            }
        }
        int columns = 3;
        int columnWidth = 25;
        retBuff.append(linesep);
        for (int i = 0; i < commands.size(); i++) {
            String cmd = commands.get(i);
            retBuff.append(String.format("  %-" + columnWidth + "s", cmd));
            // Same row rule as SET: break after every third entry and after the last.
            if (((i + 1) % columns == 0) || i == commands.size() - 1) {
                retBuff.append(linesep);
            }
        }
        return retBuff.toString();
    }

    /**
     * Builds the general help text when a specific help topic is requested.
     * Provides guidance on how to use the help system and lists available help topics.
     *
     * @param ctx The script runner context containing console information
     * @param requestedTag The help tag that was requested, or null for general help
     * @param commandHelps Map of all available help topics and their content suppliers
     * @param sqlplusTags Collection of tags for SQLPlus commands that should be highlighted
     * @param commandDescriptions Map of command names to their descriptions
     * @return A formatted string containing general help information and a list of available help topics
     */
    private String buildHelpHelp(ScriptRunnerContext ctx, String requestedTag, SortedMap<String, Supplier<String>> commandHelps, Collection<String> sqlplusTags, Map<String, String> commandDescriptions) {
        String retVal = "";
        // The not-found message is only added for a non-empty request, so the plain index has no
        // such prefix.
        if (requestedTag != null && requestedTag.length() > 0) {
            retVal += MessageFormat.format(Messages.getString("Help.ObjectNotFound"), requestedTag);
        }
        retVal += (Messages.getString("LIST_OF_HELP_TOPICS"));
        
        // Classic mode uses a fixed 120-character layout of bare topic names instead of the
        // description table.
        if (ctx.getProperty("sqlplus.classic.mode") != null && Boolean.parseBoolean(ctx.getProperty("sqlplus.classic.mode").toString())) {
            int cols = 120;
            int maxlen = 0;
            for (String item : commandHelps.keySet()) {
                if (item.length() > maxlen) {
                    maxlen = item.length();
                }
            }

            // number of columns that fit in a 120 character line
            int noscols =  cols / (maxlen+1);
            String output="";
            String line="";

            int col = 0;
            for (String item : commandHelps.keySet()) {
                // A new line is started before adding the item once the current line already holds
                // the maximum column count.
                if (col>=noscols) {
                    output = output+line+linesep;
                    line="";
                    col = 0;
                }

                // A char array starts filled with NUL characters, which are turned into spaces to
                // make the padding.
                String pad = new String(new char[maxlen+1-item.length()]).replace('\0', ' ');
                line = line + item + pad;
                col++;
            }
            if (line.length()>0) {
                output = output+line+linesep;
            }
            retVal+= output;
        }
        else {
            retVal+= printColumns(commandHelps.keySet(), ctx, sqlplusTags, commandDescriptions);
        }
        return retVal;
    }

    private String buildHelpMessageHelp(String tag) {
        String help = HelpMessages.getString(tag);
        // A value wrapped in exclamation marks is treated as a missing key, the same as null, so
        // the caller falls through to other lookups.
        if (wasError(help)) help = null;
        return help;
    }
    
    private boolean wasError(String retval) {
        return retval == null || (retval.startsWith("!") && retval.endsWith("!"));
    }

    /**
     * A data class that stores command and subcommand information for the Help command.
     * This class is used to hold parsed arguments from the help command syntax.
     */
    private static class HelpArgs {
        /**
         * The main command for which help is requested
         */
        final String command;

        /**
         * The subcommand or path component for which help is requested
         */
        final String subcommand;

        /**
         * Private constructor to ensure instances are created only through the static factory methods.
         *
         * @param command The main command
         * @param subcommand The subcommand or path component
         */
        private HelpArgs(String command, String subcommand) {
            this.command = command;
            this.subcommand = subcommand;
        }

        /**
         * Factory method for creating a HelpArgs instance from a SET command.
         *
         * @param nodes The parse nodes from the SET command
         * @param context The transform context
         * @param environment The environment
         * @return A new HelpArgs instance for the SET command
         */
        static HelpArgs fromSet(List<Node> nodes, TransformContext context, Environment environment) {
            // SET and the variable name are joined with no space; for variable ECHO the command is
            // setECHO, which upper-cases to the SETECHO key.
            return new HelpArgs("set" + nodes.get(1).getValue(), null);
        }

        /**
         * Factory method for creating a HelpArgs instance from a SHOW command.
         *
         * @param nodes The parse nodes from the SHOW command
         * @param context The transform context
         * @param environment The environment
         * @return A new HelpArgs instance for the SHOW command
         */
        static HelpArgs fromShow(List<Node> nodes, TransformContext context, Environment environment) {
            // Built the same way as SET: for variable ERRORS the command is showERRORS, matched
            // after upper-casing.
            return new HelpArgs("show" + nodes.get(1).getValue(), null);
        }

        /**
         * Factory method for creating a HelpArgs instance from a path expression.
         *
         * @param nodes The parse nodes from the path expression
         * @param context The transform context
         * @param environment The environment
         * @return A new HelpArgs instance for the path expression
         */
        static HelpArgs fromPath(List<Node> nodes, TransformContext context, Environment environment) {
            if (nodes.isEmpty()) {
                // No words after HELP gives a null command, which leads to the topic index.
                return new HelpArgs(null, null);
            }
            else if (nodes.size() == 1) {
                return new HelpArgs((String)nodes.get(0).getValue(), null);
            }
            else {
                String cmd = (String)nodes.get(0).getValue();
                // Words after the first are joined with slashes; for words A B C the command is A
                // and the subcommand is B/C, which is then looked up as a section name.
                String sub = nodes.subList(1, nodes.size()).stream().map(node -> (String)node.getValue()).collect(Collectors.joining("/"));
                return new HelpArgs(cmd, sub);
            }
        }
    }
}
