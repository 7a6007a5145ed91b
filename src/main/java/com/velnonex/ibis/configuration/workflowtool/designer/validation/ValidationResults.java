/*
 * An insertion-ordered, mutable list of ValidationResult entries that validators fill and callers
 * read. getResults exposes the live list, so changes made through it affect this object.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import java.util.ArrayList;

public class ValidationResults {

    private final ArrayList<ValidationResult> entries = new ArrayList<ValidationResult>();

    public boolean hasValidationResults(){
        return !entries.isEmpty();
    }

    public boolean hasErrors() {
        // The early return for an empty list is only a shortcut; the loop would also yield false.
        if(!hasValidationResults()) return false;
        for(final ValidationResult entry : entries)
            if(entry.getType() == ValidationResult.Type.Error)
                return true;
        return false;
    }

    public ArrayList<ValidationResult> getResults() {
        return entries;
    }

    public void addValidationResult(ValidationResult validationResult) {
        entries.add(validationResult);
    }

    /**
     * Appends the other object's entries in their order; the entries are shared, not copied.
     */
    public void addValidationResults(ValidationResults validationResults) {
        entries.addAll(validationResults.getResults());
    }

    public void clear() {
        entries.clear();
    }

}
