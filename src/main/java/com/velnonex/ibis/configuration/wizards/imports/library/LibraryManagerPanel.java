/*
 * Builds the library manager view: a filter combo above a decorated LibraryTable, plus a driver
 * and a plugin description label. The combo and the table reference each other. Choosing an item
 * refreshes the table for that filter, and after an add or delete the table reads the combo's text
 * to reload the same filter. The constructor order matters: initializePanel creates both
 * components, and prepareComponents then loads all libraries and selects the first entry.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class LibraryManagerPanel extends DialogPanel{
	private LibraryTable librariesTable;
	private IBISJComboBox<LibraryFilters> filterLibraries;

	public LibraryManagerPanel() {
		initializePanel();
		prepareComponents();
	}

	public String getDescription() {
		return getLangString("LibraryManager.Panel.Description");
	}

	protected void initializePanel() {
		// DEFAULT & LAYOUT
		setLayout(new BorderLayout(10, 10));
		setBorder(AbstractDialog.INPUT_PANE_BORDER);

		//DESCRIPTION LINE
		MultilineLabel driverDescription = new MultilineLabel(); 
		MultilineLabel pluginDescription = new MultilineLabel(); 
		
		//OVERVIEW BOX

		DialogGroupPanel libraryPanel = new DialogGroupPanel(getLangString("LibraryManagerPanel.Panel.LibraryList"));
		// The array order fixes the combo indexes. Index 0 is ALL, which prepareComponents
		// selects.
		LibraryFilters[] filters = { LibraryFilters.ALL, LibraryFilters.DRIVERS, LibraryFilters.PLUGINS };

		filterLibraries = (IBISJComboBox) IBISComponentFactory.createComboBox(filters).withName("Filters");
		// librariesTable is assigned a few lines below. The listener only dereferences it when an
		// item event arrives, after the combo has been filled and the table created.
		filterLibraries.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The event's item is cast to LibraryFilters because the combo holds only those
				// three constants.
				librariesTable.refresh((LibraryFilters) e.getItem());
			}
		});



		// The table receives the combo so its add and delete actions can read the selected filter
		// text.
		librariesTable = new LibraryTable(filterLibraries);

		libraryPanel.addAsRow(new JLabel(
				getLangString("LibraryManagerPanel.Button.LibraryType")
						+ ":"), filterLibraries);
		
		// Each description label is visible only while the combo holds its own filter, so
		// selecting ALL hides both.
		filterLibraries.addActionListener(e -> driverDescription.setVisible(Objects.equals(filterLibraries.getSelectedItem(), LibraryFilters.DRIVERS)));
		filterLibraries.addActionListener(e -> pluginDescription.setVisible(Objects.equals(filterLibraries.getSelectedItem(), LibraryFilters.PLUGINS)));
		
		//TABLE BOX
		TableDecorator decorator = new  TableDecorator(librariesTable, 5){
			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				super.addActionsToToolBar(toolBar);
				// The download button goes in at toolbar position 1, after the first button the
				// base toolbar adds.
				toolBar.add(ComponentUtils.createButton(librariesTable.getDownloadRowAction(), "Download"),1);
			}
		};

		//DRIVER- DESCRIPTION
		driverDescription.setText(BasePanel.getLangString("LibraryManager.Type.Driver.Description"));

		//PLUGIN- DESCRIPTION
		pluginDescription.setText(BasePanel.getLangString("LibraryManager.Type.Plugin.Description"));

		//ARRANGEMENT
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(libraryPanel, BorderLayout.NORTH);
		infoPanel.add(new JSeparator(), BorderLayout.CENTER);
		infoPanel.add(driverDescription, BorderLayout.SOUTH);
		infoPanel.add(driverDescription, BorderLayout.CENTER);
		infoPanel.add(pluginDescription, BorderLayout.SOUTH);

		add(infoPanel, BorderLayout.NORTH);
		add(decorator, BorderLayout.CENTER);
		



	}

	protected void prepareComponents() {
		// Loads every library once when the panel is built. Selecting index 0 then makes the combo
		// show ALL to match the rows already listed.
		librariesTable.refresh(LibraryFilters.ALL);
		filterLibraries.setSelectedIndex(0);
	}

	/**
	 * The dialog reads the restart flag through this table.
	 */
	public LibraryTable getLibraryTableComponent() {
		return librariesTable;
	}
}
