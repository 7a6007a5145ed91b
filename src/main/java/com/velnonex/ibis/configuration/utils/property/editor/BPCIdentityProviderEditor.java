/*
 * A property-sheet editor for the BPC identity provider, held as a display string of the form
 * "name (id)". The edit button checks that the PortalServer configuration exists, loads the
 * identity providers and the currently configured one from the server, and opens a modal selection
 * dialog. Its result becomes the editor value and a property change is fired. The open button
 * skips the dialog and takes the server's configured identity provider directly. The nested dialog
 * fills an editable combo box, shows in bold the entry that matches the server's current provider,
 * and offers a "New" button to register a fixed provider id.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;

public class BPCIdentityProviderEditor extends ComplexEditor {

	/**
	 * Shared by every instance of the editor; the nested dialog declares its own tracer with the
	 * same name, which hides this one inside it.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(BPCIdentityProviderEditor.class);

	/**
	 * The value this editor reports through getValue. It starts as an empty string and changes
	 * only when a String is passed to setValue.
	 */
	private String myValue = "";
	
	/**
	 * Basic constructor.
	 */
	public BPCIdentityProviderEditor() {
		// Both the edit and open buttons are switched on. Edit runs editDialog, which lets the
		// user choose a provider, and open runs openDialog, which reloads the provider from the
		// server.
		super();
		getEditButton().setEnabled(true);
		getEditButton().setVisible(true);
		getOpenButton().setEnabled(true);
		getOpenButton().setVisible(true);
	}

	@Override
	public void setValue(Object value) {
		// The base class stores every value, but myValue follows only Strings. A null or
		// non-String value leaves the earlier string in place, and the text field keeps showing it
		// because getValue returns myValue.
		super.setValue(value);
		if (value instanceof String) {
			myValue = (String) value;
		}
		getTextField().setText((String) getValue());
	}


	@Override
	protected void editDialog() {
		try {
			Tracer.debug("Open edit dialog to get the Identity providers");
			
			// A missing PortalServer entry sends control to the else branch, which shows an error
			// and leaves the value unchanged.
			MapProperty processUserServerMap = (MapProperty) ServerConfiguration
					.getProperty("PortalServer");

			if (null!=processUserServerMap)	
			{	
			
			List<BPCIdentityProviderPOJO> identityProviders=BPCPortalUtil.getIdentityProvidersFromBPC();
			
			// Formatted the same way as the combo items, so that the bold renderer's
			// case-insensitive comparison can match one of them.
			String currentlyIdPInBPC = BPCIdentityProviderEditor.prepareValueToDisplay(BPCPortalUtil.getConfiguredIdPFromBPC());
			
			BPCIdentityProviderConnDialog myDialog = new BPCIdentityProviderConnDialog(getOwner(), identityProviders,currentlyIdPInBPC);

			myDialog.pack();
			myDialog.setLocationRelativeTo(getOwner());
			myDialog.setVisible(true);
			// On cancel, the method returns before the value is touched or any change is fired.
			if (myDialog.isCanceled()) {
				Tracer.debug("cancel action");
				return;
			}
			
			// The old value comes from the base class, because this class's getValue already
			// returns myValue, which is overwritten on the next line.
			Object oldValue = super.getValue();
			myValue = myDialog.getSelectedIDP();
			setValue(myValue);
			firePropertyChange(oldValue, myValue);
			}
			else
				IBISMessage.getInstance().showError(new VelnonexException(" Portal-server configuration is not set. Please select and save the portal-server "));
			

		} catch (VelnonexException ex) {
			Tracer.error("Error while editing: " + ex.getMessage());

			String params[] = ex.getParams();
			// The error dialog is skipped when the text of the params array contains the
			// "errorIsShown" marker. Because the check runs on Arrays.toString, the marker can
			// also sit inside a longer param.
			if (params == null || !Arrays.toString(params).contains("errorIsShown"))
			{
				IBISMessage.getInstance().showError(ex);
			}
			
		}
		
	}

	@Override
	protected void openDialog() {
		try {
			
			Object oldValue = super.getValue();
			// No dialog opens here, despite the name. The configured provider is fetched from the
			// server, formatted as "name (id)", stored, and announced as a change.
			myValue=BPCIdentityProviderEditor.prepareValueToDisplay(BPCPortalUtil.getConfiguredIdPFromBPC());
			setValue(myValue);
			firePropertyChange(oldValue, myValue);
			
		} catch (VelnonexException ex) {
			
			Tracer.error("Error while settings idp : " + ex.getMessage());

			String params[] = ex.getParams();
			if (params == null || !Arrays.toString(params).contains("errorIsShown"))
			{
				IBISMessage.getInstance().showError(ex);
			}
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Each time a cell is rendered, setValue runs with that cell's value, so myValue and the
		// shared text field are overwritten during painting.
		setValue(value);
		getTextField().setBorder(null);
		getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));

		return editor;
	}

	@Override
	public Object getValue() {
		return myValue;
	}

	protected static class BPCIdentityProviderConnDialog extends AbstractDialog {

		private final static IBISTracer Tracer = IBISTracer.getTracer(BPCIdentityProviderConnDialog.class);
				
		private static final long serialVersionUID = 1L;

		/**
		 * The list passed in when the dialog was built. It decides the initial selection and
		 * whether "New" is enabled, and it is not refreshed after "New" reloads the combo.
		 */
		private final List<BPCIdentityProviderPOJO> identityProviders;
		private IBISJComboBox<String> bpcIdenityProviderCB;
		
		/**
		 * The server's configured provider in display form. It is used only to decide which combo
		 * entries are drawn in bold.
		 */
		private String currentlyIdPInBPC;

		public BPCIdentityProviderConnDialog(Component owner, final List<BPCIdentityProviderPOJO> identityProviders,String currentlyIdPInBPC) {
			
			super(owner);
			
			this.identityProviders=identityProviders;
			this.currentlyIdPInBPC = currentlyIdPInBPC;
			buildDialog();
			
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("ServerConfigurationBPCPortalServerIDP");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("ServerConfigurationBPCPortalServerIDPDesc");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return bpcIdenityProviderCB;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			
			Tracer.debug("Create panel");
			
			MapProperty processUserServerMap = (MapProperty) ServerConfiguration
					.getProperty("PortalServer");
			// The stored selection is read from the PortalServer map under the
			// BPCIdentityProviders key. The selection logic below treats it as a display string.
			String identityProvider=processUserServerMap.get(ServerConfiguration.BPCIdentityProviders).getStringValue();
			
			bpcIdenityProviderCB = IBISComponentFactory.<String>createComboBox().withName("");
			
			bpcIdenityProviderCB.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(final JList<?> list, 
															final Object value, 
															final int index, 
															final boolean isSelected, 
															final boolean cellHasFocus) {

					Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (isCurrentlySelectedInBPC((String) value)) {
						final Font font = rendererComponent.getFont();
						final Font boldFont = font.deriveFont(Font.BOLD); 
			            rendererComponent.setFont(boldFont);
					}
					
					return rendererComponent;
					}
					
					private boolean isCurrentlySelectedInBPC(String comboboxItem) {
						return comboboxItem.equalsIgnoreCase(currentlyIdPInBPC);
					}
				});
			
			updateBPCIdentityProviders(identityProviders);
			
			// Selection order works like this. If any loaded provider's id appears inside the
			// stored string, the stored string is selected as it is. For example, "Main (idp_a)"
			// contains "idp_a". An empty stored string falls back to the server's configured
			// provider, and anything else selects the first entry.
			if(identityProviders.stream().anyMatch(idp->identityProvider.contains(idp.getId())))
			{
				bpcIdenityProviderCB.setSelectedItem(identityProvider);
			}
			else if(identityProvider.isEmpty())
			{
				try {
					bpcIdenityProviderCB.setSelectedItem(BPCIdentityProviderEditor.prepareValueToDisplay(BPCPortalUtil.getConfiguredIdPFromBPC()));
				} catch (VelnonexException ex) {
					
					Tracer.error("Error while settings idp : " + ex.getMessage());

					String params[] = ex.getParams();
					if (params == null || !Arrays.toString(params).contains("errorIsShown"))
					{
						IBISMessage.getInstance().showError(ex);
					}
				}
				
			}
			else
				bpcIdenityProviderCB.setSelectedIndex(0);
			
			// Editable is set after the selection, so the user may also type a value.
			// getSelectedIDP then returns the typed text.
			bpcIdenityProviderCB.setEditable(true);

			final DialogPanel panel = new DialogPanel();
			panel.setPreferredSize(new Dimension(510, 410));
			panel.setBorder(INPUT_PANE_BORDER);
			panel.addAsRow("IdentityProviderId", bpcIdenityProviderCB);
		
			return panel;
		}

		@Override
		protected List<AbstractButton> createLeftSideButtons() {
			
			Tracer.debug("Create buttons for panel");
			
			okAction = new OkAction();
		    okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
		    cancelAction = new CancelAction();
		    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		    
		    // "New" registers the fixed id "idp_velnonex" on the server and reloads the list; items
		    // are cleared first so they are not added twice.
		    IBISJButton createButton = IBISComponentFactory.createButton(new AbstractToolsetAction() {
				@Override
				public void perform(final ActionEvent event) throws VelnonexException {
					
					
					BPCPortalUtil.updateIdentityProviderInBPC("idp_velnonex", true);
						
					List<BPCIdentityProviderPOJO> providersFromBPC=BPCPortalUtil.getIdentityProvidersFromBPC();
									
					bpcIdenityProviderCB.removeAllItems();

					updateBPCIdentityProviders(providersFromBPC);
				}
			}).withName("New");
		    
			createButton.setText(getLangString("NewKeyword"));
			
			// "New" is disabled when any provider loaded at build time already has the id
			// idp_velnonex, ignoring case.
			if(!identityProviders.isEmpty()) {
				
				identityProviders.forEach(ip->{
				
				 if(ip.getId().equalsIgnoreCase("idp_velnonex")) {
							createButton.setEnabled(false);
							
							}
				});
				
			}
			
			
			List<AbstractButton> buttons = new ArrayList<AbstractButton>(2);
			buttons.add(createButton);
			buttons.add(okButton);
			buttons.add(cancelButton);
			
		    return buttons;
	
		}

		private void updateBPCIdentityProviders(final List<BPCIdentityProviderPOJO> identityProviderList) {
			// A null or empty list adds nothing, so the combo keeps whatever items it already
			// holds.
			if(null!=identityProviderList && !identityProviderList.isEmpty()) {
				identityProviderList.forEach(identityProvider->{			
					bpcIdenityProviderCB.addItem(prepareValueToDisplay(identityProvider));
					
					});
			}
				
		}
		
		public String getSelectedIDP() {
			return bpcIdenityProviderCB.getSelectedItem();
		}

		@Override
		public String getComponentName() {
			return "BPCIdentityProviderDialog";
		}
		
	}
	
	/**
	 * Builds the combo and stored-value format. For example, name "Main" and id "idp_a" become
	 * "Main (idp_a)".
	 */
	private static String prepareValueToDisplay(final BPCIdentityProviderPOJO identityProvider) {
		return identityProvider.getName()+" ("+identityProvider.getId()+")";
	}

}
