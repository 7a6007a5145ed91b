/*
 * Reuses the schema repository chooser but overrides the panel factory so the browser lists
 * standard repository objects instead of schemas only.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.actions;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.SchemaValidationComponent;

public class ChooseFileFromRepositoryAction extends ChooseSchemaFromRepositoryAction {

    public ChooseFileFromRepositoryAction(SchemaValidationComponent schemaValidationComponent) {
        super(schemaValidationComponent);
    }

    @Override
    protected AbstractRepositoryFilterPanel getRepositoryPanel() {
        return new StandardRepositoryObjectsPanel(false);
    }
}
