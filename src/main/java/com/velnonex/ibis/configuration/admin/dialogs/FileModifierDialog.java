package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.validation.XmlValidationPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsFileWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * Dialog to modify files
 */
public class FileModifierDialog extends AbstractDialog
	{
		private static final IBISTracer Tracer = IBISTracer.getTracer(FileModifierDialog.class);

		// -------------------------------------------------------------------

		private final I_Workflow serverWorkflow;
		private final String userName;
		private final String objectType;
		
	private final String serverFileName;
	private final String additionalUserGroup;
		private final String localFilePath;
	private final String serverPropertiesFileName;
		private final String localVariablesFilePath;
		
		private XmlPanel fileEditor;
		private VariableInstanceTable variablesEditor;
		
		public FileModifierDialog(Frame owner, I_Workflow serverWorkflow,
	            String fileName, String userName, String objectType, String additionalUserGroup)
	    {
			super(owner);
			
			this.serverWorkflow = serverWorkflow;
		this.serverFileName = fileName;
		this.additionalUserGroup = additionalUserGroup;
			// append .wfsp at the filename to get the wfsp to this xml file.
			serverPropertiesFileName = fileName + ".wfsp";
			// Both local paths are fixed names in the user temp directory, so every instance of
			// this dialog uses the same two files.
			this.localFilePath = WorkSpace.getDirectoryUserTmp() + "workflowresult.data.edit";
			this.localVariablesFilePath = WorkSpace.getDirectoryUserTmp() + "workflowresult.data.edit.wfsp";

			// delete from user workspace
			FileUtil.delete(new File(this.localFilePath));
			// Removing old copies means the editors show only what this dialog downloads; if a
			// download fails, the editor starts empty.
			FileUtil.delete(new File(this.localVariablesFilePath));

			this.userName = userName;
	    	this.objectType = objectType;
	    	
			buildDialog();
			// loadFiles uses fileEditor and variablesEditor, so it must run after buildDialog.
			loadFiles();
	    }

		@Override
		public String getDialogTitle()
		{
			return getLangString("EditFileTitle");
		}

		@Override
		public String getDialogDescription()
		{
			return getLangString("EditFileDescription");
		}

		@Override
		public JComponent createInputPane()
		{
			//create a XmlValidationPanel to show an xml and a variable editing box.
			XmlValidationPanelWithVariables xmlPanelWithVariables = new XmlValidationPanelWithVariables(true);
			fileEditor = xmlPanelWithVariables.getXmlPanel();
			fileEditor.setEditableItemEnable(true);
			fileEditor.setEditable(true);
			variablesEditor = xmlPanelWithVariables.getVariableInstanceTable();
			variablesEditor.setAllowEditOfVariableDefinitions(false);
			variablesEditor.setEditable(true);

			final JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			panel.add(xmlPanelWithVariables, BorderLayout.CENTER);
			return panel;

		}

		/**
		 * Saves the edits to the local paths, then always saves the variables. Plain text is
		 * written if the text changed, also when the original file was empty or unreadable. Otherwise the XML
		 * document is serialized. Any exception shows an error and returns false.
		 */
		@Override
		public boolean validateDialog()
		{
			try
			{
				if (fileEditor.getDataMimeType().equals("text/plain"))
				{
					String oldData = getFileContent(localFilePath);
					String newData = fileEditor.getData("text/plain").toString();

					// An empty or unreadable original reads as "", so typed text replaces it.
					if (!oldData.equals(newData))
					{
						FileUtil.writeToFile(new File(localFilePath), fileEditor.getData("text/plain").toString());
					}
				}
				else
				{
					//Try to save document into a file
					boolean saved = XmlUtilUI.documentToFile(fileEditor.getDocument(), localFilePath, false);
					if (!saved)
					{
						//documentToFile didn't succeed, show an error message to the user
						IBISMessage.getInstance().showError(this,
								getLangString("SaveResultFileFailed", new Object[]
										{ localFilePath }));

						return false;
					}
				}

				IBISPropertyHandler editedVariables = variablesEditor.getVariables();
				editedVariables.save(localVariablesFilePath);
				return true;
			}
			catch (Exception e)
			{
				IBISMessage.getInstance().showError(this,
						getLangString("SaveResultFileFailed", new Object[]
								{ localFilePath }));
				return false;
			}
		}

		@Override
		public JComponent getFirstFocusComponent()
		{

			/**
			 * Allow the editing of the existing file content
			 */
			return fileEditor;
		}

		/**
		 * validateDialog saves the edited content here, and callers read the result from this
		 * path.
		 */
		public String getEditedLocalFilePath()
		{
			return localFilePath;
		}
		
		public String getEditedVariablesFilePath()
		{
			return localVariablesFilePath;
		}

		/**
		 * Downloads the file and its variables file from the server to the local
		 * paths and shows them in the editors.
		 */
	private void loadFiles()
		{
			Tracer.debug("loadFiles()");

			// create dialog to show progressInfo while user is waiting!
	ModifyFileWorkerThread workerThread = new ModifyFileWorkerThread();
			WorkerDialog progressDialog = new WorkerDialog(this, workerThread);
			progressDialog.setWorkerName(getLangString("ViewFileProgressInfo"));
	progressDialog.setWorkerInfo(getLangString("ViewFileProgressFilename") + " " + serverFileName);
			progressDialog.setCancelable(false);
			progressDialog.setDisplayError(true);
			// The parsing below reads the downloaded copy, so it runs after the download dialog.
			progressDialog.show(this);

	NamespaceAware nsa = new NamespaceAware(localFilePath);
	Document document = nsa.getDocument();
			// Content that does not parse to a document is shown as plain text instead.
			if (document != null)
			{
		fileEditor.setNamespaceAware(nsa);
			}
			else
			{
		fileEditor.setText(getFileContent(localFilePath));
			}
					
			// Variable values come from the downloaded .wfsp copy, while the definitions come from
			// the server workflow.
			variablesEditor.initialize(serverWorkflow.getVariableDefinitions(), serverWorkflow, false,
					new IBISPropertyHandler(localVariablesFilePath), true);	

		}

		/**
		 * Loads the content from the specified file and returns this content as a
		 * String.
		 * 
		 * @param filePath
		 *            Path to the file which shall be loaded.
		 * @return Content of the file as String, or an empty String if it could not be read.
		 */
		private static String getFileContent(String filePath)
		{
			Tracer.debug("getFileContent(filePath=" + filePath + ")");
			String fileContent = "";
			FileInputStream fis = null;

			try
			{
				fis = new FileInputStream(filePath);
				fileContent = IBISUtilsHandler.readStream(fis).toString(
						ServerConfiguration.getServerEncoding());
			}
			catch (Exception ex)
			{
				Tracer.error("Exception during reading the file content of "
						+ filePath, ex);
				// A read error yields an empty string rather than an exception.
				return fileContent;
			}
			finally
			{
				FileUtil.close(fis);
			}

			return fileContent;
		}

    /**
     * Downloads the data file and then its .wfsp variables file into the local edit paths.
     */
    public class ModifyFileWorkerThread extends IBISWorkerThread
		{

			@Override
			public void run()
			{

				TestResultsFileWorkerThread.downloadAndSaveLocal(this, userName,
						serverFileName, localFilePath, objectType, true, additionalUserGroup);

				TestResultsFileWorkerThread.downloadAndSaveLocal(this, userName,
						serverPropertiesFileName, localVariablesFilePath, objectType, false, additionalUserGroup);

		}
		}
		
	@Override
	protected void destruct()
	{
		super.destruct();
		
		fileEditor.destruct();
	}

	@Override
		public String getComponentName()
		{
		return "FileModifier";
	}

}
