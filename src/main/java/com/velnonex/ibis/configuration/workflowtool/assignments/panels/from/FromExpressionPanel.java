/*
 * Edits a free-text expression that serves as an assignment source. A wrapping text area holds the
 * expression, and a button opens the XPath assistant on its current text. Typed or assistant edits
 * mark the parent changed. showData copies a FromExpression's string into the area,
 * getCurrentFromData writes the text back into that object or a new one, and the schema type is
 * guessed from the text on each request.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

public class FromExpressionPanel extends AbstractAssignmentSourceOrTargetPanel implements
		AssignmentSourcePanel {
	/** Default serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Held assignment that getCurrentFromData reuses; null after clearData.
	 */
	private FromExpression fromExpr;

	private final IBISJTextArea srcExpressionText;

	private final IBISJButton editSrcExpressionButton;

	public FromExpressionPanel(final AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.From.Type.EXPRESSION, BasePanel
				.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Expression"));

		setLayout(new BorderLayout());

		this.srcExpressionText = IBISComponentFactory.createTextArea(5,
				15).withName("SourceExpression");
		this.srcExpressionText.setLineWrap(true);
		// Insertions and removals mark the parent changed, including the ones made by setText;
		// attribute-only changes are ignored.
		this.srcExpressionText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent e) {
				// no need to use this
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				getParentPanel().setChanged();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				getParentPanel().setChanged();
			}
		});
		add(ScrollPaneFactory.createScrollPane(this.srcExpressionText), BorderLayout.CENTER);

		final JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		this.editSrcExpressionButton = IBISComponentFactory.createButton(
				BasePanel
						.getLangString("ModuleDataAssignments.Edit.Dialog.EditExpr"))
				.withName("EditSourceExpression");
		// Opens the assistant on the current text. The area and the changed flag are updated only
		// when the returned text differs from what was there.
		this.editSrcExpressionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final String currentXPath = FromExpressionPanel.this.srcExpressionText
						.getText();
				final String newXPath = openXPathAssistant(currentXPath, null, null, true);
				if (!currentXPath.equals(newXPath)) {
					FromExpressionPanel.this.srcExpressionText.setText(newXPath);
					getParentPanel().setChanged();
				}
			}
		});
		bottomPanel.add(this.editSrcExpressionButton, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	@Override
	public void clearData() {
		this.fromExpr = null;
		this.srcExpressionText.setText("");
	}

	/**
	 * Writes the area's text into the held FromExpression, or into a new one on first use; an
	 * empty area gives an empty expression rather than null.
	 */
	@Override
	public I_SingleAssignment.From getCurrentFromData() {
		if (this.fromExpr != null) {
			this.fromExpr.setStringValue(this.srcExpressionText.getText());
		} else {
			this.fromExpr = new FromExpression(this.srcExpressionText.getText());
		}
		return this.fromExpr;
	}

	@Override
	public void showData(final I_SingleAssignment.From from) {
		// Expects a FromExpression; any other From type fails the cast.
		this.fromExpr = (FromExpression) from;
		this.srcExpressionText.setText(fromExpr.getStringValue());
	}

	@Override
	public void setReadOnly() {
		this.srcExpressionText.setEnabled(false);
		this.editSrcExpressionButton.setEnabled(false);
	}

	/**
	 * Computed from the current text on every call, so it follows edits that have not yet been
	 * saved.
	 */
	@Override
	public QName getSchemaBaseType() {
		return AssignmentHelper.guessXPathResultSchemaType(this.srcExpressionText.getText());
	}

	@Override
	public AbstractAssignmentPanel getParentPanel() {
		return super.getParentPanel();
	}
}
