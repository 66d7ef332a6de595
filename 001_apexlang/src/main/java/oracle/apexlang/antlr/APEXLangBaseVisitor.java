/*
 * Supplies a default APEXLang visitor in which every rule method delegates to visitChildren.
 * Subclasses therefore override only the rules they care about and traverse the rest.
 */
package oracle.apexlang.antlr;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Results of child visits are combined through AbstractParseTreeVisitor's defaultResult and
 * aggregateResult, which a subclass can override.
 */
public class APEXLangBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements APEXLangVisitor<T> {

    @Override
    public T visitProgram(APEXLangParser.ProgramContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPadded_component(APEXLangParser.Padded_componentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComponent(APEXLangParser.ComponentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComponentBody(APEXLangParser.ComponentBodyContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParamLine(APEXLangParser.ParamLineContext ctx) {
        return visitChildren(ctx);
    }

}
