package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.filechooser.JarFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Dialog for selecting a plugin or driver library file to upload.
 */
public class LibraryUploadDialog extends AbstractDialog
{
	private FileField fLibraryFilesField;

	private IBISJRadioButton pluginLibraryType;

	private IBISJRadioButton driverLibraryType;

	private static final int DIALOG_MINIMUM_WIDTH = 425;

	private static final int DIALOG_MINIMUM_HEIGHT = 265;

	/**
	 * Creates an instance of the LibraryUploadDialog
	 * @param parent The parent frame the dialog will belong to.
	 */
	public LibraryUploadDialog(Frame parent)
	{
		super(parent);
		buildDialog();
		// The fixed size is applied after buildDialog has added the panes.
		setSize(DIALOG_MINIMUM_WIDTH, DIALOG_MINIMUM_HEIGHT);
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createTitlePane()
	 */
	@Override
	protected DialogTitlePanel createTitlePane()
	{
		// The title pane gets an empty title and shows only the description text.
		return new DialogTitlePanel("", getDialogDescription()); //$NON-NLS-1$
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createButtonPane()
	 */
	@Override
	protected JComponent createButtonPane()
	{
		List<AbstractButton> buttons = createLeftSideButtons();
		return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle()
	{
		return getLangString("UploadDriverLibrary"); //$NON-NLS-1$
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription()
	{
		return getLangString("UploadDriverLibraryDescription"); //$NON-NLS-1$
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		// Focus starts on the OK button, not on the file field.
		return this.getOkButton();
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog()
	{
		// Checks the raw text of the field rather than the selected File, so any non-empty text
		// passes this check.
		if (!StringUtil.isSet(fLibraryFilesField.getTextField().getText()))
		{
			// This warning is anchored on the file field; the type warning below has no anchor
			// component.
			IBISMessage.getInstance().showWarning(fLibraryFilesField, getLangString("LibraryManagerPanel.Error.SelectLibrary")); //$NON-NLS-1$
			return false;
		}
		// The plugin button is preselected, so this fails only if neither button ends up selected.
		if (getSelectedLibraryType() == null)
		{
			IBISMessage.getInstance().showWarning(getLangString("LibraryManagerPanel.Error.SelectLibraryType")); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane()
	{
		DialogPanel fBasePanel = new DialogPanel();
		fBasePanel.setBorder(INPUT_PANE_BORDER);

		DialogGroupPanel libraryFilePanel = new DialogGroupPanel(BasePanel.getLangString("LibraryManagerPanel.Panel.LibraryFile")); //$NON-NLS-1$
		fLibraryFilesField = new FileField(getLangString("LibraryManagerPanel.Panel.LibraryFileDescription") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		fLibraryFilesField.setFileChooserDialogTitle(getLangString("LibraryManagerPanel.Chooser.LibraryFileDescription")); //$NON-NLS-1$
		fLibraryFilesField.setFileFilter(new JarFileFilter());
		libraryFilePanel.addAsRow(fLibraryFilesField);
		fBasePanel.addAsRow(libraryFilePanel);

		DialogGroupPanel libraryTypePanel = new DialogGroupPanel(IBISConfigurationSuite.getLangString("LibraryManagerPanel.Panel.LibraryType")); //$NON-NLS-1$
		// The component names "Plugin" and "Driver" are set on the buttons and are not localized.
		pluginLibraryType = IBISComponentFactory.createRadioButton(getLangString("LibraryManagerPanel.Button.PluginJar")) //$NON-NLS-1$
				.withName("Plugin"); //$NON-NLS-1$
		driverLibraryType = IBISComponentFactory.createRadioButton(getLangString("LibraryManagerPanel.Button.DriverJar")) //$NON-NLS-1$
				.withName("Driver"); //$NON-NLS-1$

		// Plugin is the default type until the user picks Driver.
		pluginLibraryType.setSelected(true);

		ComponentUtils.group(pluginLibraryType, driverLibraryType);
		libraryTypePanel.addAsRow(pluginLibraryType, driverLibraryType);
		fBasePanel.addAsRow(libraryTypePanel);

		return fBasePanel;
	}

	/**
	 * @return The selected library type.
	 */
	public LibraryType getSelectedLibraryType()
	{
		// Uses the buttons created in createInputPane; before that they are null and this throws
		// NullPointerException. Plugin is checked first, and null means neither button is
		// selected. The wrapper is built only to read back its type.
		if (pluginLibraryType.isSelected())
		{
			return new DialogLibraryType(
					getLangString("LibraryManagerPanel.Button.PluginJar"), LibraryType.PLUGIN).getType(); //$NON-NLS-1$
		}
		else if (driverLibraryType.isSelected())
		{
			return new DialogLibraryType(
					getLangString("LibraryManagerPanel.Button.DriverJar"), LibraryType.DRIVER).getType(); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * @return The selected file.
	 */
	public File getSelectedFile()
	{
		return fLibraryFilesField.getSelectedFile();
	}

	/**
	 * Combines the title of the library with the value of the library type to enum
	 *
	 */
	private static class DialogLibraryType
	{
		private final String title;

		private final LibraryType type;

		/**
		 * Creates an instance of the DialogLibraryType
		 * @param title The title corresponding to the library type.
		 * @param type  The library type matching with the title.
		 */
		public DialogLibraryType(String title, LibraryType type)
		{
			this.title = title;
			this.type = type;
		}

		/**
		 * @return The title of the library.
		 */
		public String getTitle()
		{
			return title;
		}

		/**
		 * @return The type of the library
		 */
		public LibraryType getType()
		{
			return type;
		}

		@Override
		public String toString()
		{
			return getTitle();
		}
	}
}
