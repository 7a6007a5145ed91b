/*
 * Edits one boolean setting of a scope element, "ErrorSuppression", through a single checkbox. The
 * constructor builds the dialog and then copies the stored value into the checkbox. Confirming
 * writes the checkbox state back to the same property handler.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ScopeConfigurationEditDialog extends PlexerBaseDialog {
    
	/**
	 * The property key under which the checkbox state is read and stored.
	 */
	public static String ERROR_SUPPRESSION = "ErrorSuppression";
	protected IBISJCheckBox errorSuppression;
	
    /**
     * creates a instance
     */
    public ScopeConfigurationEditDialog(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement modelElement, IBISPropertyHandler propertyHandler) {
        super( drawSurface, modelElement, propertyHandler );
        buildDialog();
        // loadProperties uses the checkbox, so it must run after buildDialog, or errorSuppression
        // would still be null.
        loadProperties();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Scope.Settings.dialog.edit.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return errorSuppression;
    }

    @Override
    protected boolean validateDialog() {
    	// Validation always succeeds; it is used only as the point where the checkbox value is
    	// written back to the handler.
    	saveProperties();
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        // The checkbox component is named "ErrorSuppression", the same text as the property key.
        errorSuppression = IBISComponentFactory.createCheckBox(
                getLangString("Scope.Settings.ErrorSuppression"),
                true)
            .withName( "ErrorSuppression" );
        errorSuppression.setEnabled( true );
        
		JPanel epanel = new DialogGroupPanel( getLangString( "Scope.Settings.ErrorSuppressionTitle" ) );
		epanel.add( errorSuppression );

		JPanel panel = new JPanel( new RowLayout() );
        panel.setBorder( INPUT_PANE_BORDER );
        panel.add( epanel );
        
        return panel;
    }
    
	protected void loadProperties() {
		// If the handler holds no value yet, the checkbox starts unticked, because the default is
		// false.
		errorSuppression.setSelected(propertyHandler.getBoolProperty( ERROR_SUPPRESSION, false ) );
    }
	
	protected void saveProperties() {
		// The value is stored as a typed BooleanProperty, which the getBoolProperty call in
		// loadProperties reads back.
		propertyHandler.setProperty( new BooleanProperty( ERROR_SUPPRESSION, errorSuppression.isSelected() ) );
	}

    public String getComponentName() {
        return "EditScopeConfiguration";
    }
}
