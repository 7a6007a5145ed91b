/*
 * Shows a list of local files in an editable table, so the user can pick which ones to check in
 * and set each file's MIME type, encoding and anonymous-read flag. When the panel is prepared in
 * new or edit mode, fillTable builds one row per file. For regular files it detects the content
 * type and XML encoding, and it asks the repository whether an object with the same name already
 * exists in the target directory. The table shows that result through the row's foreground color.
 * savePanel stores the checked rows in the wizard model as a map from absolute path to a
 * comma-joined value string. validatePanel requires at least one checked row.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.DeploymentTableColors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;

import org.restlet.data.MediaType;

public class FileListPropertiesWizardPanel extends DefaultWizardBasePanel {

	/**
	 * Table that pins the checkbox column to a narrow width, uses combo-box editors for the MIME
	 * type and encoding columns, and colors each row by whether it would replace an existing
	 * repository object.
	 */
	private class OverviewTable extends BaseTable {

		public OverviewTable() {
			super(false, false);
			setModel(new OverviewTableModel());
			setAutoCreateRowSorter(true);

			// Column 0 is COLUMN_CHECKIN; fixing both minimum and maximum width to 25 keeps the
			// checkbox column from stretching when the table resizes.
			getColumnModel().getColumn(0).setMinWidth(25);
			getColumnModel().getColumn(0).setMaxWidth(25);

			IBISJComboBox cmbMimeType = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("MimeTypes");
			// Editable, so the user can type a MIME type that is not in the repository list.
			cmbMimeType.setEditable(true);
			// Clears whatever the factory put in the combo box, so that it offers only the
			// repository MIME types.
			cmbMimeType.removeAllItems();
			for (MediaType mediaType: RepositoryUtils.REPOSITORY_MIME_TYPES) {
				cmbMimeType.addItem(mediaType.getName());
			}
			// Preselects the XML media type as the editor's starting value.
			cmbMimeType.setSelectedItem(MediaType.APPLICATION_XML.getName());
			getColumnModel().getColumn(OverviewTableModel.COLUMN_MIMETYPE)
			.setCellEditor(new DefaultCellEditor(cmbMimeType));
			
			IBISJComboBox cmbEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("Encoding");
			getColumnModel().getColumn(OverviewTableModel.COLUMN_ENCODING).setCellEditor(new DefaultCellEditor(cmbEncoding));
		}

		/**
		 * No append, delete or edit actions are offered: the row set is fixed by fillTable, and
		 * cells are edited in place.
		 */
		@Override
		public AppendRowsAction getAppendRowAction() {
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null;
		}
		
		@Override
		public Component prepareRenderer(TableCellRenderer renderer,
				int rowIndex, int colIndex) {
			// Keeps the default renderer's look and overrides only the foreground color. Rows
			// whose name already exists in the repository use the modified-item colors, and the
			// others use the new-item colors. Each color has a separate variant when the row is
			// the currently selected one.
			Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
			
			OverviewTableRow row = ((OverviewTableModel)getBaseTableModel()).getRow(rowIndex);

			if (row.existsRepositoryObject()) {
				component.setForeground(getModifiedItemForegroundColor(getSelectedRow() == rowIndex));
			} else {
				component.setForeground(getNewItemForegroundColor(getSelectedRow() == rowIndex));
			}
			return component;
		}
		
		/**
		 * Reads the modified-item colors from the workspace color settings, choosing the selected
		 * or unselected variant.
		 */
		private Color getModifiedItemForegroundColor(final boolean isSelected) {
			if (isSelected) {
				return WorkSpace.getColorProperty(DeploymentTableColors.ModifiedItemSelectedForeground);

			} else {
				return WorkSpace.getColorProperty(DeploymentTableColors.ModifiedItemForeground);
			}
		}

		/**
		 * Reads the new-item colors from the workspace color settings, the counterpart of
		 * getModifiedItemForegroundColor.
		 */
		private Color getNewItemForegroundColor(final boolean isSelected) {
			if (isSelected) {
				return WorkSpace.getColorProperty(DeploymentTableColors.NewItemSelectedForeground);
			} else {
				return WorkSpace.getColorProperty(DeploymentTableColors.NewItemForeground);
			}
		}
	}
	
	/**
	 * Maps OverviewTableRow objects to five columns. The COLUMN_ constants give the column order,
	 * and the header array passed to the constructor must follow the same order.
	 */
	@SuppressWarnings("serial")
	private class OverviewTableModel extends AbstractBaseTableModel<OverviewTableRow> {

		private static final int COLUMN_CHECKIN = 0;
		private static final int COLUMN_NAME = 1;
		private static final int COLUMN_MIMETYPE = 2;
		private static final int COLUMN_ENCODING = 3;
		private static final int COLUMN_ANONYMOUS = 4;
		 
		public OverviewTableModel() {
			// The checkbox column gets an empty header; the other headers are localized strings.
			super(new String[]
			                 {"", getLangString("RepositoryContentTabDetailsViewFilenameRow"),
					getLangString("RepositoryContentTabDetailsViewMimeTypeRow"),
					getLangString("RepositoryContentTabDetailsViewEncodingRow"),
					getLangString("Repository.table.objects.col.anonymousReadable")});
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Reporting Boolean for the check-in and anonymous columns makes Swing render and edit
			// them as checkboxes. That also means setValueAt receives Boolean values for those
			// columns.
			switch (columnIndex) {
				case COLUMN_CHECKIN:
				case COLUMN_ANONYMOUS:
					return Boolean.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}
		
		@Override
		public Class<OverviewTableRow> getRowClass() {
			return OverviewTableRow.class;
		}

		@Override
		public Object getValueAt(OverviewTableRow row, int columnIndex) {
			switch(columnIndex)
			{
			case COLUMN_CHECKIN: return row.isCheckin();
			case COLUMN_NAME: return row.getName();
			case COLUMN_MIMETYPE: return row.getMimeType();
			case COLUMN_ENCODING: return row.getEncoding();
			case COLUMN_ANONYMOUS: return row.isAnonymous();
			// An unknown column index yields an empty string rather than an exception.
			default: return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The name is derived from the file and sanitized, so it is read-only; every other
			// column can be edited.
			switch(columnIndex)
			{
			case COLUMN_NAME: return false;
			default: return true;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// The casts rely on the editors: Boolean from the checkbox columns, String from the
			// MIME type and encoding combo boxes. Writes to the name column or to unknown columns
			// are ignored.
			OverviewTableRow row = getRow(rowIndex);
			switch(columnIndex)
			{
			case COLUMN_CHECKIN: row.setCheckin((Boolean) aValue); return;
			case COLUMN_MIMETYPE: row.setMimeType((String) aValue); return;
			case COLUMN_ENCODING: row.setEncoding((String) aValue); return;
			case COLUMN_ANONYMOUS: row.setAnonymous((Boolean) aValue); return;
			default: return;
			}
		}

	}
	
	/**
	 * Holds one file together with the user's choices for it. By default a row is marked for
	 * check-in and is not anonymously readable.
	 */
	private class OverviewTableRow {

		private String fMimeType = "";
		private String fName = "";
		private String fEncoding = "";
		private Boolean fIsAnonymous = Boolean.FALSE;
		private Boolean fIsCheckin = Boolean.TRUE;
		private File fFile;
		private boolean fExistsRepObj = false;

		public boolean existsRepositoryObject() {
			return fExistsRepObj;
		}

		/**
		 * setFile runs first, because it also derives the sanitized repository name from the file
		 * name.
		 */
		public OverviewTableRow(File file, String mimeType, String encoding) {
			setFile(file);
			setMimeType(mimeType);
			setEncoding(encoding);
		}

		public String getEncoding() {
			return fEncoding;
		}

		public String getMimeType() {
			return fMimeType;
		}

		public String getName() {
			return fName;
		}

		public Boolean isAnonymous() {
			return fIsAnonymous;
		}

		public Boolean isCheckin() {
			return fIsCheckin;
		}

		public File getFile() {
			return fFile;
		}
		
		private void setFile(File file) {
			fFile = file;
			setFileName(file.getName());
		}

		private void setFileName(String fileName) {
			//remove umlauts and other special characters
			fName = StringUtil.replaceUmlauts(fileName);
			fName = fName.replaceAll("[^a-zA-Z0-9_\\.-]", "_");
		}

		public void setAnonymous(Boolean anonymous) {
			fIsAnonymous = anonymous;
		}

		public void setCheckin(Boolean checkin) {
			fIsCheckin = checkin;
		}

		public void setEncoding(String encoding) {
			fEncoding = encoding;
		}

		public void setMimeType(String mimeType) {
			fMimeType = mimeType;
		}

		public void setExistsRepositoryObject(boolean existsRepObj) {
			fExistsRepObj = existsRepObj;
		}

	}
	
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(FileListPropertiesWizardPanel.class);
	
	/**
	 * Key under which savePanel stores the map of checked files in the wizard model.
	 */
	public static final String PROPERTY_KEY_FILELIST = "file_list";
	
	private List<File> fFiles;
	private OverviewTable table;
	private String fRepositoryDirectoryPath;
	
	/**
	 * The files to list, and the repository directory path used for the existence checks.
	 */
	public FileListPropertiesWizardPanel(List<File> files, String directoryPath) {
		fRepositoryDirectoryPath = "";
		fFiles = files;
		fRepositoryDirectoryPath = directoryPath;
	}

	@Override
	public String getTitle() {
		return getLangString("FileListPropertiesWizardPanel.title");
	}

	@Override
	public String getDescription() {
		return getLangString("FileListPropertiesWizardPanel.description");
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new RowLayout());
		table = new OverviewTable();
		panel.add(new TableDecorator(table, 10));
		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
	}

	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// Both new and edit mode fill the table from the same file list.
		fillTable();
	}
	
	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		fillTable();
	}

	private void fillTable() {
		// Non-regular files, such as directories, are not read: their MIME type and encoding stay
		// empty strings.
		for (File file : fFiles) {
			String mimeType = "";
			String encoding = "";
			if (file.isFile()) {
				mimeType = getMimeType(file);
				encoding = getFileEncoding(file);
			}
			OverviewTableRow row = new OverviewTableRow(file, mimeType, encoding);
			// The existence check uses the unmodified file name. It makes one blocking repository
			// call per file.
			row.setExistsRepositoryObject(existsRepositoryObject(file.getName()));
			((OverviewTableModel)table.getBaseTableModel()).appendRow(row);
		}
	}

	private String getMimeType(File file) {
		return IBISContentType.newInstance(file).toString();
	}

	private boolean existsRepositoryObject(String fileName) {
		try {
			// A new client is built for each call from the current user's name, client ID and
			// additional user group.
			RepositoryClient client = new RepositoryClient(
					IBISClient.getBlockingInstance(),
					CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

			return client.existsChild(fRepositoryDirectoryPath, fileName);
		} catch (Exception e) {
			Tracer.warn("existingRepositoryObject()", e);
			return false;
		}
	}

	private String getFileEncoding(File file) {
		// Reads the encoding from the file's XML declaration. If the file cannot be opened or no
		// encoding is found, it falls back to UTF-8.
		String encoding = null;
		try {
			encoding = XmlUtil.getXMLEncoding(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			
		}
		return StringUtil.isSet(encoding) ? encoding : "UTF-8";
	}

	@Override
	public void savePanel() {
		// Only rows whose check-in box is ticked are saved. For example, a checked row for
		// /tmp/report.xml is stored under its absolute path with the value
		// "report.xml,application/xml,UTF-8,false" (name, MIME type, encoding, anonymous).
		List<OverviewTableRow> rows = getSelectedRows();
		Map<String, String> map = new Hashtable<String, String>();
		for (OverviewTableRow row : rows) {
			String values = row.getName() + "," + row.getMimeType() + "," + row.getEncoding() + "," + row.isAnonymous();
			map.put(row.getFile().getAbsolutePath(), values);
		}
		getModel().setProperty(MapProperty.valueOf(PROPERTY_KEY_FILELIST, map));
	}

	@Override
	protected void setNextPanel() {
		// After this panel the wizard always goes on to the commit panel.
		getSequenceManager().setNext("FileListPropertiesWizardPanel", "CommitWizardPanel");
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns null when the panel is valid. The only error is having no row checked, and that
		// error is attached to the table.
		WizardErrors errors = new WizardErrors(getLangString("IError"));
		
		if (getSelectedRows().isEmpty()) {
			errors.addError(getLangString("FileListPropertiesWizardPanel.Error.SelectOneFile"), table);
			return errors;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<OverviewTableRow> getSelectedRows() {
		List<OverviewTableRow> rows = ((OverviewTableModel)table.getBaseTableModel()).getRows();
		List<OverviewTableRow> selectedRows = new ArrayList<OverviewTableRow>();
		for (OverviewTableRow row : rows) {
			if (Boolean.TRUE.equals(row.isCheckin())) {
				selectedRows.add(row);
			}
		}
		return selectedRows;
	}

}
