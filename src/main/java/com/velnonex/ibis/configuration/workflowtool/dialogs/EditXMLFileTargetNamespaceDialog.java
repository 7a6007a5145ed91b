package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 
 * this dialog is used to define the name and the target namespace of an xml file
 *
 */
public class EditXMLFileTargetNamespaceDialog extends AbstractDialog {	
	
	private static final long serialVersionUID = 1L;

	/**
	 * the text box for the targetnamespace URI
	 */
	private IBISJTextField targetNamespaceURIField = null;
	
	/**
	 * the text box for the targetnamespace prefix
	 */
	private IBISJTextField targetNamespacePrefixField = null;
	
	/**
	 * the text box for the file name
	 */
	private IBISJTextField fileNameField = null;
	
	/**
	 * the check box if the file should have an empty targetnamespace
	 */
	private IBISJCheckBox useEmptyNSCheckbox = null;
	
	
	/**
	 * set of the already used file names
	 */
	private final Set<String> reservedFileNames;
	
	/**
	 * set of the already used naamspace-URIs
	 */
	private final Set<String> reservedNamespaceURIs;
	
	/**
	 * indicates if we are editing are new file (else we have a restrictions that File name and targetnamespace are fixed)
	 */
	private final boolean isNewFile;
	
	/**
	 * the part of the namespace URI that precedes the file name (without file ending)
	 */
	private final String namespaceURIStaticPart;
	
	/**
	 * the file name given to the ctor
	 */
	private String givenFileName;
	
	
	/**
	 * Ctor
	 * 
	 * @param owner The owner of this Dialog
	 * @param fileName The file name to show
	 * @param targetNamespacePrefix The namespace prefix to show
	 * @param targetNamespaceURI The namespace URI to show
	 * @param reservedFileNames file names that must not be used (might be <code>null</code>) 
	 * @param reservedNamespaceURIs namespace URIs that must not be used 
	 * @param isNewFile indicates if we are editing are new file, or not
	 */
	public EditXMLFileTargetNamespaceDialog(Component owner,
			String fileName,
			String targetNamespacePrefix,
			String targetNamespaceURI, 
			Set<String> reservedFileNames,
			Set<String> reservedNamespaceURIs,
			boolean isNewFile) {
	
		super(owner);
		
		this.givenFileName = fileName;
		this.reservedFileNames = reservedFileNames;
		this.reservedNamespaceURIs = reservedNamespaceURIs;
		this.isNewFile = isNewFile;
		
		// The text fields and the check box stay null until the input pane is built, so this call
		// must come before the setText and enable calls below.
		buildDialog();
		
		// For a new file this fires the document listener while namespaceURIStaticPart is still
		// null. The listener therefore only records this name as its old value and leaves the URI
		// field untouched.
		fileNameField.setText(fileName);
		
		if (targetNamespaceURI != null && targetNamespaceURI.length() > 0) {
			
			targetNamespaceURIField.setText(targetNamespaceURI);
			targetNamespacePrefixField.setText(targetNamespacePrefix);
		}
		else {
			
			// Selects the box and fires its item listener, which disables both namespace fields.
			// This path is taken for a null or empty URI.
			useEmptyNSCheckbox.doClick();
		}
		
		// Namespace controls are only changeable for a new file. For an existing file they stay
		// fixed, whatever the check box did.
		useEmptyNSCheckbox.setEnabled(isNewFile);
		targetNamespaceURIField.setEnabled(isNewFile);
		targetNamespacePrefixField.setEnabled(isNewFile);
		
		// fileName must not be null here. Everything from the first dot on is dropped, e.g.
		// "order.v2.xsd" gives "order".
		String fileNameNoEnding = fileName;
		int dotIndex = fileNameNoEnding.indexOf('.');
		if (dotIndex > -1) {
			
			fileNameNoEnding = fileNameNoEnding.substring(0, dotIndex);
		}
		
		int fileNameIndex = targetNamespaceURIField.getText().indexOf(fileNameNoEnding);
		if (fileNameIndex > -1
				&& fileNameIndex == targetNamespaceURIField.getText().length() - fileNameNoEnding.length()) {
			
			namespaceURIStaticPart = targetNamespaceURIField.getText().substring(0, fileNameIndex);
		}
		else {
			
			// An empty static part switches off the automatic URI update in the file name
			// listener.
			namespaceURIStaticPart = "";
		}
	}
	
	
	@Override
	protected String getDialogTitle() {
		
		return null;
	}

	
	@Override
	protected String getDialogDescription() {
		
		return null;
	}


	@Override
	protected JComponent getFirstFocusComponent() {
		
		return fileNameField;
	}


	
	
	@Override
	protected boolean validateDialog() {

		if (getFileName().equals("")) {
			
			return showError(null, 
					"EditXMLFileTargetNamespaceDialog.error.enterFileName");
		}
		
		// A reserved name is always rejected for a new file. An existing file may keep its own
		// given name even if that name is in the set.
		if (reservedFileNames != null
				&& reservedFileNames.contains(getFileName())
				&& (isNewFile || !getFileName().equals(givenFileName))) {
			
			return showError(null, 
					"EditXMLFileTargetNamespaceDialog.error.FileNameIsInUse");
		}
		
		if (isNewFile) {
			
			// URI and prefix are only required while the empty namespace box is not selected.
			if (!useEmptyNSCheckbox.isSelected()) {
				
				if (getTargetNamespaceURI().equals("")) {
					
					return showError(null, "EditXMLFileTargetNamespaceDialog.error.enterNSURI");
				}
				else if (getTargetNamespacePrefix().equals("")) {
					
					return showError(null, "EditXMLFileTargetNamespaceDialog.error.enterPrefix");
				}
			}
			
			// When the empty namespace box is selected, the URI is null, so the lookup is done for
			// null.
			if (reservedNamespaceURIs != null
					&& reservedNamespaceURIs.contains(getTargetNamespaceURI())) {
				
				return showError(null,
						"EditXMLFileTargetNamespaceDialog.error.NSURIisUsed");
			}
		}

		return true;
	}


	/**
	 * 
	 * @return the input by the user for target namespace URI
	 */
	public String getTargetNamespaceURI() {
		
		// Returns null rather than an empty string when the empty namespace is chosen.
		return (useEmptyNSCheckbox.isSelected() ? null : targetNamespaceURIField.getText());
	}
	
	
	/**
	 * 
	 * @return the input by the user for target namespace prefix
	 */
	public String getTargetNamespacePrefix() {
		
		return (useEmptyNSCheckbox.isSelected() ? null : targetNamespacePrefixField.getText());
	}
	
	
	/**
	 * 
	 * @return the input by the user for file name
	 */
	public String getFileName() {
		
		return fileNameField.getText();
	}
	
	
	@Override
	protected JComponent createInputPane() {
		
		JPanel panel = new JPanel(new PropertyLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JLabel nameLabel = new JLabel(BasePanel.getLangString("EditXMLFileTargetNamespaceDialog.name"));
		JLabel nsUriLabel = new JLabel(BasePanel.getLangString("EditXMLFileTargetNamespaceDialog.namespaceURI"));
		JLabel prefixLabel = new JLabel(BasePanel.getLangString("EditXMLFileTargetNamespaceDialog.prefix"));
		
		fileNameField = IBISComponentFactory.createTextField().withName("FileName");
		
		// Only for new files is the URI kept in step with the file name.
		if (isNewFile) {
			
			fileNameField.getDocument().addDocumentListener(
					new DocumentListener() {
						
						private String oldFileNameNoEnding = "";

						@Override
						public void changedUpdate(DocumentEvent e) {
							
							textChanged();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							
							textChanged();
						}

						@Override
						public void removeUpdate(DocumentEvent e) {
							
							textChanged();
						}
						
						private void textChanged() {
							
							String newFileNameNoEnding = fileNameField.getText();
							int dotIndex = newFileNameNoEnding.indexOf('.');
							if (dotIndex > -1) {
								
								newFileNameNoEnding = newFileNameNoEnding.substring(0, dotIndex);
							}
							
							if (namespaceURIStaticPart != null
									&& namespaceURIStaticPart.length() > 0
									&& targetNamespaceURIField.getText().equals(namespaceURIStaticPart + oldFileNameNoEnding)) {
								
								targetNamespaceURIField.setText(namespaceURIStaticPart + newFileNameNoEnding);
							}
							
							// The new name is recorded even when the URI was not rewritten, so
							// later comparisons use the current name.
							oldFileNameNoEnding = newFileNameNoEnding;
						}
					});
		}
		
		targetNamespaceURIField = IBISComponentFactory.createTextField().withName("TargetNamespaceURI");
		targetNamespacePrefixField = IBISComponentFactory.createTextField().withName("TargetNamespacePrefix");
		
		panel.add(nameLabel);
		panel.add(fileNameField);
		
		useEmptyNSCheckbox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("EditXMLFileTargetNamespaceDialog.UseEmptyTargetNS"))
				.withName("UseEmptyNamespace");
		useEmptyNSCheckbox.addItemListener(
				new ItemListener() {

					@Override
					public void itemStateChanged(ItemEvent e) {
						
						// the namespace fields are only enabled while the check box is not selected
						boolean useEmptyNS = (e.getStateChange() == ItemEvent.DESELECTED);
						
						targetNamespaceURIField.setEnabled(useEmptyNS);
						targetNamespacePrefixField.setEnabled(useEmptyNS);
					}
				});
		panel.add(useEmptyNSCheckbox, "FullRow");
		
		
		panel.add(nsUriLabel);
		panel.add(targetNamespaceURIField);
		panel.add(prefixLabel);
		panel.add(targetNamespacePrefixField);
		
		
		return panel;
	}


	@Override
	public String getComponentName() {
		return "EditXMLFileTargetNamespace";
	}
}
