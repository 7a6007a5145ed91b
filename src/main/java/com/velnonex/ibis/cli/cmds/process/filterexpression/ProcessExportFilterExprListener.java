package com.velnonex.ibis.cli.cmds.process.filterexpression;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ProcessExportFilterExprParser}.
 */
public interface ProcessExportFilterExprListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#expr}.
	 * @param ctx the parse tree
	 */
	void enterExpr(ProcessExportFilterExprParser.ExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#expr}.
	 * @param ctx the parse tree
	 */
	void exitExpr(ProcessExportFilterExprParser.ExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#conditions}.
	 * @param ctx the parse tree
	 */
	void enterConditions(ProcessExportFilterExprParser.ConditionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#conditions}.
	 * @param ctx the parse tree
	 */
	void exitConditions(ProcessExportFilterExprParser.ConditionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(ProcessExportFilterExprParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(ProcessExportFilterExprParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#equalCondition}.
	 * @param ctx the parse tree
	 */
	void enterEqualCondition(ProcessExportFilterExprParser.EqualConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#equalCondition}.
	 * @param ctx the parse tree
	 */
	void exitEqualCondition(ProcessExportFilterExprParser.EqualConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#inFileCondition}.
	 * @param ctx the parse tree
	 */
	void enterInFileCondition(ProcessExportFilterExprParser.InFileConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#inFileCondition}.
	 * @param ctx the parse tree
	 */
	void exitInFileCondition(ProcessExportFilterExprParser.InFileConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#inCondition}.
	 * @param ctx the parse tree
	 */
	void enterInCondition(ProcessExportFilterExprParser.InConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#inCondition}.
	 * @param ctx the parse tree
	 */
	void exitInCondition(ProcessExportFilterExprParser.InConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ProcessExportFilterExprParser#idList}.
	 * @param ctx the parse tree
	 */
	void enterIdList(ProcessExportFilterExprParser.IdListContext ctx);
	/**
	 * Exit a parse tree produced by {@link ProcessExportFilterExprParser#idList}.
	 * @param ctx the parse tree
	 */
	void exitIdList(ProcessExportFilterExprParser.IdListContext ctx);
}
