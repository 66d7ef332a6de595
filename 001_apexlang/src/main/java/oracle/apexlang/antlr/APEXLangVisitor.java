package oracle.apexlang.antlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link APEXLangParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface APEXLangVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#program}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProgram(APEXLangParser.ProgramContext ctx);
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#padded_component}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPadded_component(APEXLangParser.Padded_componentContext ctx);
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#component}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComponent(APEXLangParser.ComponentContext ctx);
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#componentBody}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComponentBody(APEXLangParser.ComponentBodyContext ctx);
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#componentBodyGroup}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link APEXLangParser#paramLine}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamLine(APEXLangParser.ParamLineContext ctx);
}
