/*
 * Extends the complex editor panel with an "A" attribute button. The button starts hidden and
 * disabled, and editors switch it on when the property needs it.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public class ComplexAttributeEditorPanel extends ComplexEditorPanel {

	protected JButton attributeButton = new AttributeButton();

	public ComplexAttributeEditorPanel() {
		super();
		attributeButton.setVisible(false);
		attributeButton.setEnabled(false);
		// Inserted at index 0, so it comes before the panel's existing buttons.
		buttonPanel.add(attributeButton, 0);
	}

	public JButton getAttributeButton() {
		return attributeButton;
	}

	private static class AttributeButton extends IBISJButton {
		public AttributeButton() {
			super("A");
			setMargin(new Insets(1, 2, 1, 2));
			setToolTipText(BasePanel.getLangString("PropertyEditorComplexAttributeToolTip"));
			// Registering with the shared ToolTipManager makes the tooltip show when hovering.
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		@Override
		public String getComponentName() {
			return "Attribute";
		}
	}
}
