package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;

/**
 * This class provides the actual complex editor panel.
 * 
 * <p>
 * A complex property editor can be opened by clicking a button on the text
 * field to get the text value.
 * </p>
 */
public class ComplexEditorPanel extends IBISJPanel {

	/**
	 * <p>
	 * Text field for text.
	 * </p>
	 * 
	 * @see #getTextField()
	 */
	protected IBISJTextField myTextField = new IBISJTextField() {

		/**
		 * Nothing to do on activation.
		 */
		@Override
		protected void activateTextField() {

		}

		/**
		 * Nothing to do on deactivation.
		 */
		@Override
		protected void deactivateTextField() {

		}

        /**
		 * Mnemonic which uniquely identifies this ui component.
		 * 
		 * @return
		 * @see IBISComponent#getComponentName()
		 */
        public String getComponentName() {
            return "Value";
        };

	};

	/**
	 * <p>
	 * Button to open the standard text editor.
	 * </p>
	 * 
	 * @see #getEditButton()
	 */
	protected IBISJButton myEditButton;

	/**
	 * <p>
	 * Button to open a new complex property dialog.
	 * </p>
	 * 
	 * @see #getOpenButton()
	 */
	protected IBISJButton myOpenButton;

	/**
	 * <p>
	 * Button to clear the property
	 * </p?
	 * 
	 * @see #getClearButton()
	 */
	protected IBISJButton myClearButton;

	/**
	 * <p>
	 * Panel for the buttons.
	 * </p>
	 */
	protected IBISJPanel buttonPanel;

    /**
     * Creates a new complex property editor panel.
     * 
     */
    public ComplexEditorPanel() {

        // The text field fills the centre and the buttons sit to its right with no gaps.
        super(new BorderLayout(0, 0));

        // set the text field
        myTextField.setEnabled(true);
        // Enabled but not editable: the value stays readable and selectable, but it can only be
        // changed through the buttons.
        myTextField.setEditable(false);

        // create the button
        myEditButton = new ComplexEditButton();
        myEditButton.setEnabled(false);
        myEditButton.setVisible(false);

        myOpenButton = new ComplexOpenButton();
        myOpenButton.setEnabled(false);
        myOpenButton.setVisible(false);

        myClearButton = new ComplexClearButton();
        myClearButton.setEnabled(false);
        myClearButton.setVisible(false);

        // add the button to the panel
        this.add("Center", myTextField);
        
        // The buttons are laid out left to right in the order clear, edit, open.
        buttonPanel = IBISComponentFactory.createPanel().withName("Button");
        
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(myClearButton);
        buttonPanel.add(myEditButton);
        buttonPanel.add(myOpenButton);

        this.add("East", buttonPanel);
    }

	/**
	 * This method returns the Button which advances the current property value
	 * to the standard text editor.
	 * 
	 * @return
	 */
	public IBISJButton getEditButton() {
		return myEditButton;
	}

	/**
	 * This method returns the Button which opens a new complex property dialog.
	 * 
	 * @return
	 */
	public IBISJButton getOpenButton() {
		return myOpenButton;
	}

	/**
	 * This method returns the Button which clears the property.
	 * 
	 */
	public IBISJButton getClearButton() {
		return this.myClearButton;
	}

	/**
	 * <p>
	 * This method returns the <code>IBISTextField</code> with the current
	 * property value.
	 * </p>
	 * 
	 * @return <code>IBISTextField</code>
	 */
	public IBISJTextField getTextField() {
		return myTextField;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see IBISComponent#getComponentName()
	 */
	public String getComponentName() {
		return "ComplexEditor";
	}

}
