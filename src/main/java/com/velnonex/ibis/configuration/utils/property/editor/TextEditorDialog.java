/*
 * Provides a dialog with one scrollable text area for editing a free-text value: callers pass the
 * text in with setValue, show the dialog, then read the edited text back with getValue.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TextEditorDialog extends AbstractDialog {

    /** the editor for the text value */
    protected IBISJTextArea myTextArea;

    /**
     * create new dialog
     * 
     * @param pOwner
     */
    public TextEditorDialog( Component pOwner ) {
        super( pOwner );
        buildDialog();
    }

    protected String getDialogTitle() {
        return getLangString( "PropertyEditorTextTitle" );
    }

    protected String getDialogDescription() {
        return null;
    }

    protected JComponent getFirstFocusComponent() {
        return myTextArea;
    }

    protected boolean validateDialog() {
        // No check is made, so any text, including an empty string, is accepted on confirm.
        return true;
    }

    protected JComponent createInputPane() {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( INPUT_PANE_BORDER );
        // myTextArea is assigned only here, so setValue and getValue depend on this pane having
        // been built before they are called.
        myTextArea = IBISComponentFactory.createTextArea().withName( "Text" );
        JScrollPane areaScrollPane = new JScrollPane( myTextArea );
        areaScrollPane.setPreferredSize( new Dimension( 400, 250 ) );
        panel.add( areaScrollPane, BorderLayout.CENTER );
        return panel;
    }

    public void setValue( String value ) {
        myTextArea.setText( value );
        // Moves the caret to the start, so a long value opens scrolled to its first line rather
        // than to its end.
        myTextArea.setCaretPosition( 0 );
    }

    public String getValue() {
        return myTextArea.getText();
    }

    public String getComponentName() {
        return "TextEditor";
    }

}
