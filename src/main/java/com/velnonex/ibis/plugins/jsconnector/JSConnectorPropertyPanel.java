/*
 * Builds the wizard page that configures a JS connector module: where its .war archive comes from
 * (a local file or a repository path), the portlet context, div id and JS object name, and a table
 * that maps object paths to ids with optional namespaces. initializePanel must run first, because
 * it builds every widget the later steps use. prepareComponents then copies the module model into
 * the widgets, validatePanel checks them, and savePanel writes them back to the model. The two
 * radio buttons swap which chooser sits inside archivePanel, and picking an archive fills the
 * portlet context with the archive's base name.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.RadioButtonGroupPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.webapplication.ui.module.WebApplicationTitleTable;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JSConnectorPropertyPanel extends ConnectorWizardBasePanel {
	private static final IBISTracer Tracer = IBISTracer.getTracer(JSConnectorPropertyPanel.class);

	public static final int MAXIMUM = 9999;

	/**
	 * Repository path field with a browse button, built by createRepoField; it is placed in
	 * archivePanel only when repository mode is chosen or loaded.
	 */
	private BrowsableTextComponent repoChooser;
	/**
	 * After createRepoField runs, this holds the same component as repoChooser.
	 */
	private BrowsableTextComponent browseButtonComponent = null;
	private RadioButtonGroupPanel rbgrpApplicationTypePanel;
	private IBISJRadioButton rbPortlet;
	private IBISJRadioButton rbServlet;
	private IBISJRadioButton rbFile;
	private IBISJRadioButton rbRepo;
	private IBISJTextField txtjsObjectName;
	private IBISJTextField txtPortletContext;
	private IBISJTextField txtDivId;
	private IBISJLabel lblApplicationType;
	private WebApplicationTitleTable fTblTitle;
	/**
	 * Local archive chooser; archivePanel shows it at first.
	 */
	private FileField fileChooser;
	/**
	 * Holds whichever chooser is active, in the BorderLayout center.
	 */
	private IBISJPanel archivePanel;
	private String portelContext;
	/**
	 * Set by openFromRepository to the text of the repository field after a selection.
	 */
	private String repositoryPath;

	private JSConnectorObjectTable table;

	/**
	 * Property keys of the JS connector module.
	 */
	public static final class Options {
		/**
		 * These keys are stored in the module property model; FILE_SELECT_FROM holds the component
		 * name of the chosen radio button.
		 */
		public static final String ARCHIVE_PATH = "JS.archive";
		public static final String PORTLET_CONTEXT = "JS.portletcontext";
		public static final String FILE_SELECT_FROM = "JS.fileselect";
		public static final String REPO_PATH = "JS.repopath";
		public static final String PORTLET_DIVID = "JS.DivID";
		public static final String PORTLET_TITLE = "JS.portlettitle";
		public static final String JS_OBJECT_NAME = "JS.Object.Name";
		/**
		 * Key of a list property whose entries are maps, each holding ObjectPath, ObjectId and an
		 * optional Namespaces map.
		 */
		public static final String IdentifiableObjects = "IdentifiableObjects";
		public static final String IdentifiableObject = "IdentifiableObject";
		public static final String IdentifiableObjectPath = "ObjectPath";
		public static final String IdentifiableObjectIdPath = "ObjectId";
		public static final String IdentifiableObjectNamespaces = "Namespaces";
		public static final String XPATHVALUE = "XPathValue";
		public static final String XPATHVALUES = "XPathValues";
		public static final String XPATHVALUESObjectId = "XPathValuesObjectId";
		public static final String XPATHVALUESObjectIdPath = "XPathValuesObjectIdPath";
	}

	/**
	 * @return the repositoryPath
	 */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * @param repositoryPath the repositoryPath to set
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @return the portelContext
	 */
	public String getPortelContext() {
		return portelContext;
	}

	/**
	 * @param portelContext the portelContext to set
	 */
	public void setPortelContext(String portelContext) {
		this.portelContext = portelContext;
	}

	public JSConnectorPropertyPanel() {
		super();
		setTitle(getLangString("JSC.Title"));
		setDescription(getLangString("JSC.Description"));
	}

	@Override
	protected void initializePanel() {
		// The three groups are stacked as rows in this order: archive source, portlet settings,
		// object table.
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(createApplicationConfPanel());
		panel.addAsRow(createPortletConfPanel());
		panel.addAsRow(createDirectoryMapping());
		addScrollable(panel);
	}
	
	
	protected void openFromRepository() {
		// The result is read right after setVisible, so this code expects the dialog to block
		// until it is closed; on cancel nothing changes.
		RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, 1);
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		}
		final RepositoryObject ro = dialog.getSelectedRepositoryObject();
		if (!dialog.isCanceled()) {
			// Only the path part of the repository URI is shown and later saved as REPO_PATH.
			repoChooser.getTextComponent().setText(RepositoryUtils.getRepositoryURI(ro).getPath());
			String fileName = ro.getName();
			// Drops the last extension only: "shop.war" gives "shop", "my.app.war" gives "my.app",
			// and a name with no dot is kept whole.
			int dotIndex = fileName.lastIndexOf('.');
			String fileWoExt = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
			txtPortletContext.setText(fileWoExt);
			// Keeps repositoryPath equal to what the field now shows.
			String repoPath = repoChooser.getTextComponent().getText().toString();
			setRepositoryPath(repoPath);
		}
	}
	
	protected FileField createFileField() {
		// Starts with an empty path in open mode; the text is read-only, so the path changes only
		// through the chooser, which also accepts folders.
		final FileField fileField = new FileField("", FileField.FILECHOOSER_TYPE_OPEN);
		fileField.setEditable(false);
		fileField.setFolderSelectable(true);
		return fileField;
	}

/**
 * Pairs a text field with a browse button that calls openFromRepository; the component is also
 * added to this panel's center, and Swing moves it to archivePanel when it is added there later.
 */
private BrowsableTextComponent createRepoField(){
		
		IBISJTextField textField = IBISComponentFactory
				.createTextField("")
				.withName(
						"ChooseRepo");
		browseButtonComponent = new BrowsableTextComponent(
				textField,
				BasePanel.getLangString("BrowseFile"),
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						openFromRepository();
					}
				});
		ComponentUtils.setEnableComponents(browseButtonComponent, true);
		this.add(browseButtonComponent, BorderLayout.CENTER);
		return browseButtonComponent;
	}

	private DialogGroupPanel createDirectoryMapping() {

		// The object table fills the center of the group, with 5-pixel gaps.
		DialogGroupPanel panelObjectIDTable = new DialogGroupPanel(getLangString("JSC.JSVariableMap"), new BorderLayout(5, 5));

		table = new JSConnectorObjectTable();
		panelObjectIDTable.add(new TableDecorator(table), BorderLayout.CENTER);

		return panelObjectIDTable;
	}

	
	private DialogGroupPanel createApplicationConfPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("JSC.JSApplicationConfiguration"));
		// The radio buttons come first, then the archive path row they control.
		panel.addAsRow("JSC.SelectFileType", createfileSelectionPanel());
		panel.addAsRow("JSC.ArchivePath", createArchivePathPanel());
		return panel;
	}

	private DialogGroupPanel createPortletConfPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("JSC.JSPortletConfiguration"));
		this.txtPortletContext = IBISComponentFactory.createTextField().withName("PortletContext");
		panel.addAsRow("JSC.PortletContext", txtPortletContext);

		this.txtDivId = IBISComponentFactory.createTextField().withName("DivId");
		panel.addAsRow("JSC.DivId", txtDivId);

		this.txtjsObjectName = IBISComponentFactory.createTextField().withName("JSObjectName");
		panel.addAsRow("JSC.JSObjectName", txtjsObjectName);
		return panel;
	}
	private IBISJPanel createfileSelectionPanel() {
		IBISJPanel panelFileType = new IBISJPanel();
		// The file listener hides repoChooser and puts fileChooser back into the center of
		// archivePanel.
		this.rbFile = IBISComponentFactory.createRadioButton(getLangString("JSC.SelectFromFile"), true).withName(
				"FileRadioButton");
		rbFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				repoChooser.setVisible(false);
				fileChooser.setVisible(true);
				archivePanel.add(fileChooser, BorderLayout.CENTER);
			}
		});
		this.rbRepo = IBISComponentFactory.createRadioButton(getLangString("JSC.SelectFromRepo"), true).withName("RepoRadioButton");
		rbRepo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileChooser.setVisible(false);
				archivePanel.add(repoChooser, BorderLayout.CENTER);
				repoChooser.setVisible(true);
				repoChooser.setEditable(false);
				repoChooser.getBrowseButton().setVisible(true);
			}
		});

		ComponentUtils.group(rbFile, rbRepo);
		panelFileType.add(rbFile);
		panelFileType.add(rbRepo);
		return panelFileType;
	}

	private IBISJPanel createArchivePathPanel() {
		// Only fileChooser is added here, without a constraint, which BorderLayout treats as
		// CENTER.
		archivePanel = new IBISJPanel(new BorderLayout(5, 5));


		fileChooser = createFileField();

		fileChooser.addFileChangeListener(new I_FileChangeListener() {

			@Override
			public void fileChanged(File newFile) {
				// Reads the chooser's current selection rather than the argument; only a regular
				// file sets the context, so picking a folder leaves it unchanged.
				File file = fileChooser.getSelectedFile();
				if (file.isFile()) {
					String fileName = file.getName();
					int dotIndex = fileName.lastIndexOf('.');
					String fileWoExt = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
					txtPortletContext.setText(fileWoExt);

				}
			}
		});

		// Created now but not shown until repository mode is active.
		repoChooser = createRepoField();
		// The filter lists .war files, with ".war" as its description and "war" as the extension.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".war", "war");
		fileChooser.addFileFilter(filter);

		archivePanel.add(fileChooser);
		return archivePanel;
	}
		
	@Override
	protected void prepareComponents() {
		ModulePropertyHandler model = getModel();

		// FILE_SELECT_FROM has no default; when it is absent the archive panel keeps the layout
		// built by initializePanel.
		String fileSelect = model.getProperty(Options.FILE_SELECT_FROM);
		String archivePath = model.getProperty(Options.ARCHIVE_PATH, "");
		String repoPath =   model.getProperty(Options.REPO_PATH, "");

		if(fileSelect != null){
			// Any stored value other than "FileRadioButton" selects repository mode.
			if(fileSelect.equals("FileRadioButton")){
				archivePanel.remove(repoChooser);
				archivePanel.add(fileChooser, BorderLayout.CENTER);
				fileChooser.setFilePath(archivePath);
				rbFile.setSelected(true);
			}else{
				archivePanel.remove(fileChooser);
				archivePanel.add(repoChooser, BorderLayout.CENTER);
				repoChooser.setEditable(false);
				repoChooser.getBrowseButton().setVisible(true);
				repoChooser.getTextComponent().setText(repoPath);
				rbRepo.setSelected(true);
			}
		}

		String portletContext = model.getProperty(Options.PORTLET_CONTEXT, "");
		txtPortletContext.setText(portletContext);
		this.txtjsObjectName.setText(model.getProperty(Options.JS_OBJECT_NAME, ""));
		this.txtDivId.setText(model.getProperty(Options.PORTLET_DIVID, ""));


		// add existing rows to table
		table.getBaseTableModel().deleteAllRows();

		if (getModel().containsProperty(Options.IdentifiableObjects)) {

			// For each stored entry the path and id are read, and a missing Namespaces map leaves
			// an empty one.
			ListProperty identifiableObjects = (ListProperty) getModel().get(Options.IdentifiableObjects);

			for (int i = 0; i < identifiableObjects.size(); i++) {
				MapProperty identifiableObject = (MapProperty) identifiableObjects.get(i);
				String object = (String) identifiableObject.toMap().get(Options.IdentifiableObjectPath);
				String objectId = (String) identifiableObject.toMap().get(Options.IdentifiableObjectIdPath);

				Map<String, String> nsMap = new HashMap<String, String>(0);

				if (identifiableObject.containsProperty(Options.IdentifiableObjectNamespaces)) {
					nsMap = ((MapProperty) identifiableObject.get(Options.IdentifiableObjectNamespaces)).toMap();
				}

				JSConnectorObjectTable.ObjectData newRow = new JSConnectorObjectTable.ObjectData(object, objectId, nsMap);
				((JSConnectorObjectTableModel) table.getBaseTableModel()).appendRow(newRow);
			}
		}

	}
	

	@Override
	public WizardErrors validatePanel() {
		Tracer.debug("validatePanel()");
		// Collects every problem with the component to mark, instead of stopping at the first.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		String fileName = fileChooser.getFile();
		String repoPath = repoChooser.getTextComponent().getText();
		String portletContext = txtPortletContext.getText();
		String divId = txtDivId.getText();

		// Only the active source is checked; the other path may be empty.
		if (rbFile.isSelected()) {
			if (StringUtil.isNotSet(fileName)) {
				errors.addError(getLangString("JSC.ArchivePath.Error"), fileChooser);
			}
		} else {
			if (StringUtil.isNotSet(repoPath)) {
				errors.addError(getLangString("JSC.ArchivePath.Error"), repoChooser);
			}
		}

		// The portlet context and div id are required, but the JS object name is not checked.
		if (StringUtil.isNotSet(portletContext)) {
			errors.addError(getLangString("JSC.PortletContext.Error"), txtPortletContext);
		}

		if (StringUtil.isNotSet(divId)) {
			errors.addError(getLangString("JSC.DivId.Error"), txtDivId);
		}

		return errors;
	}

	@Override
	public void savePanel() {

		ModulePropertyHandler model = getModel();
		String archivePath = "";
		// Only the active source's path is written, so the other key keeps its earlier value.
		if (rbFile.isSelected()) {
			archivePath = fileChooser.getFile();
			model.setProperty(Options.FILE_SELECT_FROM, rbFile.getComponentName());
			model.setProperty(Options.ARCHIVE_PATH, archivePath);
		} else {
			model.setProperty(Options.FILE_SELECT_FROM, rbRepo.getComponentName());
			model.setProperty(Options.REPO_PATH, repoChooser.getTextComponent().getText());
		}

		model.setProperty(Options.PORTLET_DIVID, this.txtDivId.getText());
		model.setProperty(Options.PORTLET_CONTEXT, this.txtPortletContext.getText());
		model.setProperty(Options.JS_OBJECT_NAME, this.txtjsObjectName.getText());

		// Old object entries and XPathValues are removed before rebuilding, so rows deleted in the
		// table do not survive.
		getModel().removeProperty(Options.IdentifiableObjects);
		getModel().removeProperty(Options.XPATHVALUES);
		ListProperty identifiableObjects = new ListProperty(Options.IdentifiableObjects);

		List<JSConnectorObjectTable.ObjectData> rows = ((JSConnectorObjectTableModel) table.getBaseTableModel()).getRows();
		for (JSConnectorObjectTable.ObjectData row : rows) {
			// Rows without both an object path and an id are dropped.
			if (StringUtil.isSet(row.object) && StringUtil.isSet(row.objectId)) {
				String objectName = Options.IdentifiableObject;
				// The entry name is the last path segment: "/a/b/item" gives "item" because 4 < 7,
				// and "item" gives "item" because -1 < 2. But "/a/b/" (4 < 3 fails) and "/a/b/c"
				// (4 < 4 fails) fall back to "IdentifiableObject". The length here is taken from
				// the untrimmed path.
				if (row.object.trim().lastIndexOf('/') < row.object.length() - 2) {
					objectName = row.object.trim().substring(row.object.trim().lastIndexOf('/') + 1);
				}
				MapProperty identifiableObject = new MapProperty(objectName);

				identifiableObject.setProperty(new StringProperty(Options.IdentifiableObjectPath, row.object));
				identifiableObject.setProperty(new StringProperty(Options.IdentifiableObjectIdPath, row.objectId));

				MapProperty identifiableObjectNamespaces = new MapProperty(Options.IdentifiableObjectNamespaces);

				// Prefixes are trimmed and the namespace URIs are stored as they are.
				for (String prefix : row.namespaces.keySet()) {
					identifiableObjectNamespaces.setProperty(new StringProperty(prefix.trim(), row.namespaces.get(prefix)));
				}

				identifiableObject.setProperty(identifiableObjectNamespaces);
				identifiableObjects.addProperty(identifiableObject);
			}

		}

		// The list is stored only when at least one row survived, so an empty table leaves no
		// IdentifiableObjects key.
		if (identifiableObjects.size() > 0) {
			getModel().setProperty(identifiableObjects);
		} else {
			getModel().removeProperty(Options.IdentifiableObjects);
		}

	}

	@Override
	public TestCase getTestCase() {
		// The test sends the model, as it stands now, to the server's connection test together
		// with the current user's name.
		return new TestCase(this) {
			@Override
			public void runTest() throws Exception {
				I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
				client.testConnection(CurrentUser.getName(), "JS Connector", JSConnectorPropertyPanel.this.getModel().saveToString());

			}
		};
	}

}
