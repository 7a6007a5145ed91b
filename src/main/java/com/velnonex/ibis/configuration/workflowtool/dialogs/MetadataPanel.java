/*
 * Displays and edits the metadata of one diagram object type in a property sheet table with Name
 * and Value columns. Deprecated entries can be removed with the Delete key or from a right-click
 * menu, and the menu also offers a Metadata Manager action to users who hold that right. After a
 * removal the remaining entries get the object type's default metadata re-applied and are written
 * back. Every property array passed to this panel's setProperties is sorted for the object type
 * before display. setEditable attaches or detaches the key and mouse listeners, and the
 * constructor switches them on.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.workflowtool.actions.MetadataIntoManagerAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 *
 * Shows Metadata panel.
 *
 */
public class MetadataPanel extends IBISPropertySheetPanel {

	/**
	 * Used only in mouseReleased, to log the selected property on each right-button release.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(MetadataPanel.class);

	/** Table listener to set listener for right-click meaning */
	protected MetadataTableListener myMetadataTableListener;

	/** Table key listener to remove deprecated metadata with the delete key */
	protected MetadataTableKeyListener myMetadataTableKeyListener;

	/** Object Type */
	protected String myDiagramObjectType;

	/**
	 * The object type is kept because sorting, default metadata and the manager action all depend
	 * on it.
	 */
	public MetadataPanel(String pDiagramObjectType) {
		super();

		myDiagramObjectType = pDiagramObjectType;

		setPreferredSize(new Dimension(40, 250));
		setToolBarVisible(true);
		setMode(0);

		setBorder(null);

		// Column 0 holds the metadata name and column 1 its value; both headers come from
		// localized strings.
		getTable().setHeaderEnabled(true);
		getTable()
				.getTableHeader()
				.getColumnModel()
				.getColumn(0)
				.setHeaderValue(
						BasePanel.getLangString("MetadataDialogName"));
		getTable()
				.getTableHeader()
				.getColumnModel()
				.getColumn(1)
				.setHeaderValue(
						BasePanel.getLangString("MetadataDialogValue"));

		myMetadataTableListener = new MetadataTableListener();
		myMetadataTableKeyListener = new MetadataTableKeyListener();

		// The listeners are created just above, so this call has real objects to register on the
		// table.
		setEditable(true);

		//sort Metadata table accordingly to settings
		setAlphabeticalSorted(WorkSpace
				.getBooleanProperty(WorkbenchDiagramDesignerOptions.MetadataInAlphabeticalOrder));
	}

	/**
	 * Both listeners are added or removed together, so Delete handling and the context menu are
	 * always on or off as a pair.
	 */
	public void setEditable(boolean flag) {
		if (flag) {
			getTable().addMouseListener(myMetadataTableListener);
			getTable().addKeyListener(myMetadataTableKeyListener);
		}
		else {
			getTable().removeMouseListener(myMetadataTableListener);
			getTable().removeKeyListener(myMetadataTableKeyListener);
		}
	}

	/**
	 * Removes one deprecated property, rebuilds a map from the properties still shown, lets the
	 * helper add the object type's defaults back into it, and then displays the result.
	 */
	protected class ClearDeprecatedAction extends AbstractAction {
		IBISProperty myProperty;

		public ClearDeprecatedAction(IBISProperty pProperty) {
			super(
					BasePanel
							.getLangString("BusinessWorkflowGeneralSettingsRemoveDeprecatedMetadata"));
			myProperty = pProperty;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Removal comes first so that the map built next no longer contains the deleted entry.
			removeProperty(myProperty);

			MapProperty metaProp = new MapProperty();
			metaProp.setProperties(getIBISProperties());

			// re-apply default metadata
			MetadataManagerHelper.applyDefaultMetadata(myDiagramObjectType,
					metaProp);

			// set the updated metadata 
			setProperties(metaProp.getPropertyArray());
		}

	}

	/**
	 * Keeps the toolbar's sort button state in step with the actual sorting.
	 */
	public void setAlphabeticalSorted(boolean pSorted) {
		setSortingProperties(pSorted);
		getSortButton().setSelected(pSorted);
	}

	/**
	 * Acts only when the selected property is deprecated and the pressed key is Delete; any other
	 * key or selection does nothing.
	 */
	private class MetadataTableKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent pKeyEvent) {
			IBISProperty prop = getTable().getSelectedProperty();
			if (prop != null && prop.isDeprecated()) {

				if (pKeyEvent.getKeyCode() == KeyEvent.VK_DELETE) {

					ClearDeprecatedAction act = new ClearDeprecatedAction(prop);
					// The action ignores its event argument, so passing null is enough here.
					act.actionPerformed(null);
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent pKeyEvent) {
			// nothing to do
		}

		@Override
		public void keyTyped(KeyEvent pKeyEvent) {
			// nothing to do
		}

	}

	/**
	 * 
	 * Listener for clicks on the metadata table.
	 * 
	 */
	private class MetadataTableListener implements MouseListener {

		private MetadataTableListener() {
			super();
		}

		@Override
		public void mouseClicked(MouseEvent pMouseEvent) {
			// nothing to do
		}

		@Override
		public void mousePressed(MouseEvent pMouseEvent) {
			// nothing to do
		}

		@Override
		public void mouseEntered(MouseEvent pMouseEvent) {
			// nothing to do
		}

		@Override
		public void mouseExited(MouseEvent pMouseEvent) {
			// nothing to do
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			//only in case of right mouse button pressed -> context menu
			if (!SwingUtilities.isRightMouseButton(e)) {
				return;
			}
			IBISProperty selectedProp = getTable().getSelectedProperty();

			Tracer.debug(selectedProp);

			if (selectedProp != null) {
				//only in case of deprecated Metadata property show delete menu item 
				if (selectedProp.isDeprecated()) {
					doPopup(e, selectedProp);
				}
				return;
			}
		}

		/**
		 * The remove item is always present. The separator and the manager item are added only
		 * when the current user holds the "Metadata Manager" use right. The menu opens at the
		 * click point within the table.
		 */
		private void doPopup(MouseEvent e, IBISProperty pProperty) {
			ISPopupMenu m = new ISPopupMenu();
			m.addActionMenuItem(new ClearDeprecatedAction(pProperty));
			if (CurrentUser.hasUseRight("Metadata Manager")) {
				m.addSeparator();
				m.addActionMenuItem(new MetadataIntoManagerAction(pProperty,
						myDiagramObjectType));
			}
			m.show(getTable(), e.getX(), e.getY());
		}
	}

	/**
	 * 
	 * Simply cares about sorting properties prior to set.
	 * 
	 */
	public void setProperties(IBISProperty[] pProperties) {
		// The array is sorted for this panel's object type before the superclass displays it.
		MetadataManagerHelper.sort(myDiagramObjectType, pProperties);
		super.setProperties(pProperties);
	}

	@Override
	public String getComponentName() {
		return "Metadata";
	}

	
}
