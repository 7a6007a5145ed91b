/*
 * Turns a filter expression string into a runtime data filter by lexing and parsing it with the
 * generated ANTLR classes, then walking the parse tree with a listener that collects the results.
 * Each public method builds a new listener and parses the input again from scratch, so getting the
 * filter, the missing-file list and the error list means three separate parses of the same text. A
 * syntax error anywhere aborts the whole parse with a ParseCancellationException, while a null or
 * empty input skips parsing and yields empty results.
 */
package com.velnonex.ibis.cli.cmds.process.filterexpression;

import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang3.StringUtils;

public class ProcessExportFilterExprParseOperation {

    /**
     * One walker serves every call; results are held by the listener created for each call, not
     * here.
     */
    ParseTreeWalker walker = new ParseTreeWalker();

    public ProcessExportFilterExprParseOperation() {
    }

    /**
     * Null and "" both fail isNotEmpty, so they return a filter built from an empty list.
     */
    public RuntimeDataListFilter parseFilterExprInput(String arguments) throws ParseCancellationException {
        ProcessExportFilterListener  filterExpressionListener = new ProcessExportFilterListener();
        if(StringUtils.isNotEmpty(arguments)) {
            processExpression(arguments, filterExpressionListener);
        }
        return filterExpressionListener.getDataValueListFilter();
    }
    
    /**
     * Entries are the messages of FileNotFoundException raised while reading in-file conditions.
     */
    public List<String> getFileNotFoundList(String arguments) throws ParseCancellationException {
        ProcessExportFilterListener  filterExpressionListener = new ProcessExportFilterListener();
        if(StringUtils.isNotEmpty(arguments)) {
            processExpression(arguments, filterExpressionListener);
        }
        return filterExpressionListener.getFileNotFoundList();
    }
    
    public List<String> getErrorList(String arguments) throws ParseCancellationException {
        ProcessExportFilterListener  filterExpressionListener = new ProcessExportFilterListener();
        if(StringUtils.isNotEmpty(arguments)) {
            processExpression(arguments, filterExpressionListener);
        }
        return filterExpressionListener.getErrorList();
    }
    
    /**
     * expr is the start rule, and the walk runs only if the parse finishes, because the error
     * listener throws first.
     */
    private void processExpression(String arguments, ProcessExportFilterListener  filterExpressionListener) throws ParseCancellationException {
        ProcessExportFilterExprParser parser = initializeParser(arguments);
        ParseTree tree = parser.expr();
        walker.walk(filterExpressionListener, tree);
    }
    
    private ProcessExportFilterExprParser initializeParser(String arguments) {
        ANTLRInputStream input = new ANTLRInputStream(arguments);
        ProcessExportFilterExprLexer lexer = new ProcessExportFilterExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ProcessExportFilterExprParser parser = new ProcessExportFilterExprParser(tokens);
        // Without removing the default console listener, errors would be printed and recovered
        // from instead of stopping the parse.
        parser.removeErrorListeners();
        parser.addErrorListener(new FilterExpressionBaseErrorListener());
        return parser;
    }

    private static class FilterExpressionBaseErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                String msg, RecognitionException e) {
            // The message carries only the zero-based column, not the line.
            throw new ParseCancellationException("Error at position " + charPositionInLine + ": " + msg);
        }
    }

}
