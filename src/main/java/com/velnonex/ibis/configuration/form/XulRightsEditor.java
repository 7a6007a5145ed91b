/*
 * Property sheet editor for a rights list, shown as a flat, left-aligned button whose text is the
 * list's expression; clicking it opens the modal rights dialog preselected with the current
 * rights.
 */
package com.velnonex.ibis.configuration.form;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

public class XulRightsEditor extends AbstractPropertyEditor {

	private XulRightsList _rights;

	public XulRightsEditor() {
		this.editor = new JButton();
		((JButton)this.editor).setBorder(null);
		((JButton)this.editor).setBackground(Color.white);
		((JButton)this.editor).setHorizontalAlignment(SwingConstants.LEFT);
		((JButton)this.editor).setOpaque(false);
		this.editor.setFont(this.editor.getFont().deriveFont(Font.PLAIN));
		((JButton)this.editor).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				XulRightsEditorDialog dialog = new XulRightsEditorDialog();
				if (XulRightsEditor.this._rights != null) {
					dialog.setSelectedRights(XulRightsEditor.this._rights);
				}
				dialog.setVisible(true);
				if (!dialog.isCanceled()) {
					// Unless the dialog was cancelled, the chosen rights replace the value; the
					// change event carries null for old and new, so listeners read the result
					// through getValue.
					XulRightsEditor.this._rights = dialog.getSelectedRights();
					firePropertyChange(null, null);
				}
			}
		});
	}

	public Object getValue() {
		return this._rights;
	}

	public void setValue(Object value) {
		this._rights = (XulRightsList)value;
		// A null value leaves the button's previous text in place.
		if (value != null) {
			((JButton)editor).setText(this._rights.toString());
		}
	}

}
