/*
 * Lets the user browse and edit a set of qualifiers in a split view, with the entry list on the
 * left and the details panel for the selected entry on the right. Qualifiers arrive either as a
 * ready list or parsed from an XML document. currentSelectedEntry holds the entry last shown. Each
 * selection change first saves the panel's fields into that entry and then loads the new one, and
 * confirming the dialog saves once more. Typing in the name field renames the list's selected
 * entry live and repaints the list.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.lists.EDIQualifierList;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifier;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EDIQualifierDialog extends AbstractDialog {

	private static final int DIVIDER_LOCATION = 240;

	private EDIQualifierList qualifierList;
	private EDIQualifierDetailsPanel detailsPanel;

	private EDIQualifier currentSelectedEntry;

	/**
	 * Accepts only a document whose root is named Qualifier, and each List child becomes one
	 * entry. Entries are sorted by name with the case-sensitive String.compareTo, so names B, A, a
	 * come out as A, B, a. Any other input yields an empty list.
	 */
	private static List<EDIQualifier> createEDIQualifierList(Document qualifier) {
		if (qualifier != null && qualifier.getRootElement() != null && qualifier.getRootElement().getName().equals("Qualifier")) {
			List<Element> qualifierElements = qualifier.getRootElement().elements("List");
			List<EDIQualifier> qualifierList = new ArrayList<EDIQualifier>(qualifierElements.size());

			for (Element qualifierElement : qualifierElements) {
				qualifierList.add(new EDIQualifier(qualifierElement));
			}

			Collections.sort(qualifierList, new Comparator<EDIQualifier>() {
				@Override
				public int compare(EDIQualifier o1, EDIQualifier o2) {
					if (o1 == null && o2 == null) {
						return 0;
					}
					if (o1 == null) {
						return -1;
					}
					if (o2 == null) {
						return 1;
					}
					return o1.getName().compareTo(o2.getName());
				}
			});

			return qualifierList;
		} else {
			return new Vector<EDIQualifier>(0);
		}
	}

	/**
	 * qualifierList is assigned only while the input pane is built, so buildDialog has to run
	 * before the list is filled and its first entry is selected.
	 */
	public EDIQualifierDialog(Component owner, List<EDIQualifier> qualifierList) {
		super(owner);
		buildDialog();
		this.qualifierList.setQualifiers(qualifierList);
		this.qualifierList.setSelectedIndex(0);
	}

	public EDIQualifierDialog(Component owner, Document qualifier) {
		this(owner, createEDIQualifierList(qualifier));
		System.out.println("EDIQualifierDialog.EDIQualifierDialog():\n" + XmlUtil.serializePretty(qualifier));
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel();
		Component overviewPanel = createQualifierOverviewPanel();
		detailsPanel = createQualifierDetailsPanel();

		JSplitPane pane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(overviewPanel, detailsPanel).withName("Split");
		pane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The divider starts 240 pixels from the left, which gives the list that width.
		pane.setDividerLocation(DIVIDER_LOCATION);

		panel.add(pane, BorderLayout.CENTER);
		return panel;
	}

	private EDIQualifierDetailsPanel createQualifierDetailsPanel() {
		EDIQualifierDetailsPanel panel = new EDIQualifierDetailsPanel();
		
		panel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Copies the typed name into the list's selected entry and repaints, so the list
				// text follows the field as the user types.
				if (evt.getPropertyName().equals(EDIQualifierDetailsPanel.PROPERTY_QUALIFIER_NAME_CHANGED)) {
					EDIQualifier qualifier = qualifierList.getSelectedEntry();
					qualifier.setName((String) evt.getNewValue());
					qualifierList.invalidate();
					qualifierList.repaint();
				}
			}
		});
		
		return panel;
	}

	private Component createQualifierOverviewPanel() {
		qualifierList = new EDIQualifierList() {

			@Override
			public void showDetailsOfSelectedEntry(EDIQualifier selectedEntry) {
				showDetails(selectedEntry);
			}
		};

		ListDecorator decorator = new ListDecorator(qualifierList);
		return decorator;
	}

	@Override
	protected String getDialogDescription() {
		return EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return qualifierList;
	}

	/**
	 * Called by the list on each selection. On the first call currentSelectedEntry is null, which
	 * save ignores. Later calls write the edits back into the entry being left before the next one
	 * is shown.
	 */
	void showDetails(EDIQualifier entry) {
		storeCurrentQualifier(currentSelectedEntry);
		currentSelectedEntry = entry;

		detailsPanel.setQualifier(entry);
	}

	private void storeCurrentQualifier(EDIQualifier qualifier) {
		detailsPanel.save(qualifier);
	}

	@Override
	protected boolean validateDialog() {
		if (getSelectedQualifier() == null) {
			IBISMessage.getInstance().showError(this, EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Error.Select.Qualifier"));
			return false;
		}
		storeCurrentQualifier(currentSelectedEntry);
		return true;
	}

	/**
	 * A name that StringUtil.isSet rejects, or that matches no entry, leaves the selection
	 * unchanged. With duplicate names the first entry in list order is chosen.
	 */
	public void setSelectedQualifier(String qualifierName) {
		if (StringUtil.isSet(qualifierName)) {
			EDIQualifier qualifier = qualifierList.getQualifier(qualifierName);
			if (qualifier != null) {
				qualifierList.setSelectedEntry(qualifier);
			}
		}
	}

	public EDIQualifier getSelectedQualifier() {
		return qualifierList.getSelectedEntry();
	}

	/**
	 * Returns a new document whose root is an empty Qualifier element.
	 */
	public Document getQualifierDocument() {
		Element qualifierElement = DocumentHelper.createElement("Qualifier");
		return DocumentHelper.createDocument(qualifierElement);
	}	
}
