/*
 * Listens to an ANTLR walk of an APEXLang parse tree and turns each component node into a
 * RawComponent. A stack mirrors component nesting: enterComponent pushes and exitComponent pops,
 * and the top of the stack is the component that parameters and groups are attached to. The walk
 * must visit enter and exit events in order, because a body group depends on its enclosing
 * component already being on the stack. All components, nested ones included, go into one flat
 * list in the order they are entered.
 */
package oracle.apexlang;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.apexlang.antlr.APEXLangBaseListener;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.ComponentGroup;
import oracle.apexlang.core.ParsingUtil;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;

import org.antlr.v4.runtime.tree.TerminalNode;

public class APEXLangListener extends APEXLangBaseListener {

    private List<APEXLangSyntaxError> errors;
    private String filename;
    /**
     * Flat list in entry order, so a parent always comes before its children; nesting is expressed
     * only through each component's parent link.
     */
    private List<RawComponent> rawComponents;

    /**
     * Holds the components whose enter event has fired but whose exit event has not yet fired; the
     * innermost open component is on top.
     */
    private Stack<RawComponent> currentRawComponentStack;

    public APEXLangListener(String filename) {
        this.filename = filename;
        this.errors = new ArrayList<>();
        this.rawComponents = new ArrayList<>();
        this.currentRawComponentStack = new Stack<>();
    }

    public List<APEXLangSyntaxError> getErrors() {
        return this.errors;
    }

    public List<RawComponent> getRawComponents() {
        return this.rawComponents;
    }

    /**
     * Null nodes are ignored. Otherwise the stack must not be empty, because peek throws
     * EmptyStackException when nothing is open.
     */
    private void addParameter(TerminalNode terminalNode, String groupName, boolean isArray) {
        if (terminalNode == null) {
            return;
        }

        RawComponent topComponent = this.currentRawComponentStack.peek();

        topComponent.getRawParameters().add(ParsingUtil.contentParser(terminalNode, groupName, isArray));
    }

    /**
     * Balances the push in enterComponent; without it, later components would get the wrong
     * parent.
     */
    private void handleComponentExit() {
        this.currentRawComponentStack.pop();
    }

    @Override
    public void enterComponent(APEXLangParser.ComponentContext ctx) {
        // The stop index is inclusive and both indexes are character offsets into the input; line
        // and column come from the first token.
        Integer rangeStart = ctx.getStart().getStartIndex();
        Integer rangeEnd = ctx.getStop().getStopIndex();
        Integer line = ctx.getStart().getLine();
        Integer column = ctx.getStart().getCharPositionInLine();

        TerminalNode declarationNode = ctx.COMPONENT_DECLARATION();

        // Without a declaration token the text is "", and splitting "" yields [""], so the type
        // name is empty.
        String componentLine = declarationNode != null ? declarationNode.getText() : "";

        // The first whitespace-separated element is the component type name
        String[] componentLineElements = componentLine.split("\\s+");
        String componentTypeName = componentLineElements[0];

        // Strip quotes off of external id, if present.  For example,
        //
        //    Target app_972518648512151967 "Page \"1\" Name" {...}
        //
        // would yield `Page "1" Name`.
        int startQuoteIndex = componentLine.indexOf("\"");
        int endQuoteIndex = componentLine.lastIndexOf("\"");
        // A quote must appear after index 0. Then the id runs from the first quote to the last
        // one, with each \" turned into ". Otherwise the id is the second whitespace-separated
        // word, for example "r1" in `Region r1`, or "" when there is none.
        String id = startQuoteIndex > 0 ? componentLine.substring(startQuoteIndex + 1, endQuoteIndex).replaceAll("\\\\\"", "\"") : (componentLineElements.length > 1 ? componentLineElements[1] : "");

        RawComponent rawComponent = new RawComponent(componentTypeName, this.filename, line, column, rangeStart, rangeEnd);

        // The parent is read before the push, so it is the enclosing component, or none at top
        // level.
        if (!this.currentRawComponentStack.isEmpty()) {
            rawComponent.setParent(this.currentRawComponentStack.peek());
        }

        // Any exception while computing the ranges is swallowed, so some or all of the external
        // identifier fields may stay unset while the component is still recorded.
        try {
            if (!id.equals("}")) {
                rawComponent.setExternalIdentifierRange(ParsingUtil.externalIDRange(declarationNode));
                rawComponent.setExternalIdentifierKeyRange(ParsingUtil.externalIDKeyRange(declarationNode));
                rawComponent.setExternalIdentifierValueRange(ParsingUtil.externalIDValueRange(declarationNode));
                rawComponent.setExternalIdentifierValue(id);
            }
        } catch (Exception e) {
        }

        // The push must happen before the body's parameters are read, because addParameter
        // attaches them to the top of the stack.
        this.currentRawComponentStack.push(rawComponent);
        this.rawComponents.add(rawComponent);

        APEXLangParser.ComponentBodyContext bodyCtx = ctx.componentBody();
        if (bodyCtx != null) {
            // Process the parameters declared directly inside the component body.
            for (APEXLangParser.ParamLineContext paramCtx : bodyCtx.paramLine()) {
                // A line may carry an ARRAY node, a LINE_UNKNOWN node or both. Both are checked,
                // array first, and a null group name marks a parameter outside any group.
                TerminalNode arrayNode = paramCtx.ARRAY();
                if (arrayNode != null) {
                    addParameter(arrayNode, null, true);
                }

                TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
                if (paramNode != null) {
                    addParameter(paramNode, null, false);
                }
            }
        }
    }

    @Override
    public void exitComponent(APEXLangParser.ComponentContext ctx) {
        this.handleComponentExit();
    }


    @Override
    public void enterComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx) {
        TerminalNode groupStart = ctx.GROUP_IDENTIFICATION();
        String groupToken = groupStart.getText();
        // Drops the last character and trims whitespace, so token text `Layout {` becomes
        // `Layout`.
        groupToken = groupToken.substring(0, groupToken.length() - 1).trim(); // Cleanup
        TerminalNode groupEnd = ctx.CLOSE_GROUP();
        // The group is recorded only when its closing token exists. Its range end adds 1 to the
        // inclusive stop index: start 40 and stop 90 give Range(40, 91). The name range assumes
        // the name begins at the token start, giving 40 to 46 for "Layout".
        if (groupEnd != null) {
            RawComponent topComponent = this.currentRawComponentStack.peek();
            int start = groupStart.getSymbol().getStartIndex();
            int end = groupEnd.getSymbol().getStopIndex();
            Range range = new Range(start, end + 1);
            Range nameRange = new Range(start, start + groupToken.length());
            ComponentGroup grp = new ComponentGroup(groupToken, range, nameRange);
            topComponent.getComponentGroups().add(grp);
        }

        // Parameters are tagged with the group name even when the group itself was not recorded
        // because its closing token was missing.
        for (APEXLangParser.ParamLineContext paramCtx : ctx.paramLine()) {
            TerminalNode arrayNode = paramCtx.ARRAY();
            if (arrayNode != null) {
                addParameter(arrayNode, groupToken, true);
            }

            TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
            if (paramNode != null) {
                addParameter(paramNode, groupToken, false);
            }
        }
    }

}
