/*
 * An abstract editor base that adds an attribute button to the complex editor. It wires each panel
 * button to its dialog method, and setSourceProperty decides from the property which extra buttons
 * appear.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public abstract class ComplexAttributeEditor extends ComplexEditor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ComplexAttributeEditor.class);

	public ComplexAttributeEditor() {
		super();
		// The editor field is set to a ComplexAttributeEditorPanel. Its edit, open, clear and
		// attribute buttons are wired to editDialog, openDialog, clearDialog and attributeDialog.
		editor = new ComplexAttributeEditorPanel();
		((ComplexAttributeEditorPanel) editor).getEditButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Tracer.debug("edit action");
				editDialog();
			}
		});
		((ComplexAttributeEditorPanel) editor).getOpenButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Tracer.debug("open action");
				openDialog();
			}
		});
		((ComplexAttributeEditorPanel) editor).getClearButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Tracer.debug("clear action");
				clearDialog();
			}
		});
		((ComplexAttributeEditorPanel) editor).getAttributeButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Tracer.debug("attribute action");
				attributeDialog();
			}
		});
	}

	protected JButton getAttributeButton() {
		return ((ComplexAttributeEditorPanel) editor).getAttributeButton();
	}

	@Override
	public void setSourceProperty(final IBISProperty property) {
		// The attribute button appears when the property lies under ProtocolSettings or its class
		// is anything other than exactly StringProperty. Subclasses of StringProperty count as
		// non-String. The AS4CPAKeyStore and AS4CPATrustStore properties are excluded. For
		// example, a plain StringProperty outside ProtocolSettings gets no attribute button.
		if (property != null
				&& ((property.getParentPropertyName() != null && property.getParentPropertyName().equals(
						"ProtocolSettings")) || !property.getClass().equals(StringProperty.class))
				&& !"AS4CPAKeyStore".equals(property.getName()) && !"AS4CPATrustStore".equals(property.getName())) {
			((ComplexAttributeEditorPanel) editor).getAttributeButton().setEnabled(true);
			((ComplexAttributeEditorPanel) editor).getAttributeButton().setVisible(true);
		}
		
		
		// The two keystore properties get the open button instead. Neither check here ever hides a
		// button again.
		if (property != null
				&& ("AS4CPAKeyStore".equals(property.getName()) || "AS4CPATrustStore".equals(property.getName()))) {
			getOpenButton().setVisible(true);
			getOpenButton().setEnabled(true);
		}

		
		
		super.setSourceProperty(property);
	}
}
