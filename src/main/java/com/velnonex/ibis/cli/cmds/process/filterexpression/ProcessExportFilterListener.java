/*
 * Builds filter entries as the walker enters condition nodes: an equal condition gives a one-value
 * filter, an in condition gives its listed values, and an in-file condition reads comma-separated
 * values from a file. Entries accumulate in the order the conditions appear. A failing condition
 * records its message and adds no entry, so the walk goes on with the remaining conditions.
 */
package com.velnonex.ibis.cli.cmds.process.filterexpression;

import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ProcessExportFilterListener extends ProcessExportFilterExprBaseListener {

    /**
     * Duplicate names are kept as separate entries rather than merged.
     */
    final List<RuntimeDataValueFilter> listRuntimeDataValueFilter = new LinkedList<>();
    /**
     * Kept apart from errorList so that callers can report missing files on their own.
     */
    final List<String> fileNotFoundList = new LinkedList<>();
    final List<String> errorList = new LinkedList<>();
    
    /**
     * Meant to be called after the walk; each call builds a new wrapper around the current list.
     */
    public RuntimeDataListFilter getDataValueListFilter() {
        return new RuntimeDataListFilter(listRuntimeDataValueFilter);
    }
    
    public List<String> getFileNotFoundList() {
        return fileNotFoundList;
    }
    
    public List<String> getErrorList() {
        return errorList;
    }
    
    @Override
    public void enterInFileCondition(ProcessExportFilterExprParser.InFileConditionContext ctx) {
        try {
            // The first ID token becomes the filter name and the second is opened as a file path.
            String name = ctx.ID(0).getText();
            String filePath = ctx.ID(1).getText();
            File file = getFile(filePath);
            // If the file cannot be opened, Scanner throws FileNotFoundException and this
            // condition adds no filter.
            List<String> listValues = readFileAndPopulateFilterList(file);
            listRuntimeDataValueFilter.add(new RuntimeDataValueFilter(name, listValues));
        } catch(FileNotFoundException e) {
            fileNotFoundList.add(e.getMessage());
        }
        catch (Exception e) {
            // Any other failure records its message, which may be null.
            errorList.add(e.getMessage());
        }
    }
    
    @Override
    public void enterInCondition(ProcessExportFilterExprParser.InConditionContext ctx) {
        try {
            String name = ctx.ID().getText();
            List<String> linkedList = new LinkedList<>();
            // Each ID under the list becomes one value, in order, so three IDs give three values.
            for(TerminalNode terminalNode : ctx.idList().ID()) {
                String value = terminalNode.getText();
                linkedList.add(value);
            }
            listRuntimeDataValueFilter.add(new RuntimeDataValueFilter(name, linkedList));
        }
        catch (Exception e) {
            errorList.add(e.getMessage());
        }
    }
    
    @Override
    public void enterEqualCondition(ProcessExportFilterExprParser.EqualConditionContext ctx) {
        try {
            String name = ctx.ID(0).getText();
            String value = ctx.ID(1).getText();
            List<String> linkedList = new LinkedList<>();
            // A single value is wrapped in a list so that equality uses the same filter type as a
            // list match.
            linkedList.add(value);
            listRuntimeDataValueFilter.add(new RuntimeDataValueFilter(name, linkedList));
        }
        catch (Exception e) {
            errorList.add(e.getMessage());
        }
    }
    
    private File getFile(String filePath) throws FileNotFoundException {
        return new File(filePath);
    }
    
    /**
     * Splits only on commas, and trim removes surrounding whitespace, so "a, b\n,c" gives "a",
     * "b", "c", while "a\nb" stays one value and ",," yields an empty value.
     */
    private List<String> readFileAndPopulateFilterList(File filePath) throws FileNotFoundException {
        Scanner scanner = new Scanner(filePath)
                            .useDelimiter(",");
        List<String> linkedList = new LinkedList<>();
        while(scanner.hasNext()) {
            String userDefinedColumnValue = scanner.next().trim();
            linkedList.add(userDefinedColumnValue);
        }
        return linkedList;
    }
}
