/*
 * Opens a read-only dialog that lists the metadata of one technical workflow module. perform reads
 * the module's draw value and initializes the server configuration handler. It may show a warning,
 * then takes a copy of the metadata map and fills in defaults through MetadataManagerHelper. The
 * nested dialog shows the resulting properties in a non-editable MetadataPanel. The warning does
 * not stop the dialog from opening.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MetadataPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ShowModuleMetadataAction extends AbstractToolsetAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(ShowModuleMetadataAction.class);

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;

	public ShowModuleMetadataAction(DrawPanelTechnicalWorkflowBase pDrawSurface, TechnicalWorkflowModule drawElement) {
		drawSurface = pDrawSurface;
		this.drawElement = drawElement;
		this.setName(getLangString("module.metadata.view.menu"));

	}
	
	

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// If either reference is null, nothing happens and no message is shown.
		if(drawSurface != null && drawElement !=null) {
			
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
			
			// A failed initialization is only traced at debug level, and the dialog still opens.
			try {
                ServerConfiguration.getHandler().initialize();
            }
            catch (VelnonexException e) {
                Tracer.debug(e);
            }
			
			// The warning appears only when module data exists and isNew() is false. With null
			// module data, no warning is shown. In both cases the code goes on to build and show
			// the dialog.
			if(drawElementValue.getModuleData() != null && ! drawElementValue.getModuleData().isNew()) {
				IBISMessage.getInstance().showWarning(getLangString("MetadataDetailsNotCorrect"));
			}
			
			// Defaults are applied to the map returned by copy(), not to the map object returned
			// by getMetadata().
			MapProperty metadata = drawElementValue.getMetadata().copy();
			MetadataManagerHelper.applyDefaultMetadata(drawElement, drawElementValue, metadata);
			
			MetadataDialog dialog = new MetadataDialog(BasePanel.getWorkflowPanel(),metadata );
			dialog.pack();
			dialog.pack();
			// The fixed 600x400 size replaces whatever pack computed. It is set before centering,
			// so the location is based on the final size.
			dialog.setSize(new Dimension(600, 400));
		    dialog.setLocationRelativeTo(dialog.getOwner());
		    
			dialog.setVisible(true);
		}
	}
	
	/**
	 * A modal-style info dialog around a single MapProperty. buildDialog in the constructor calls
	 * back into createInputPane, so map must be assigned before buildDialog runs.
	 */
	private static class MetadataDialog extends AbstractInfoDialog {

		private MapProperty map;
		
		public MetadataDialog(Component p, MapProperty map) {
			// The dialog is owned by the top-level frame of the given component, not by the
			// component itself.
			super(getTopParentFrame(p));
			
			this.map = map;
			
			buildDialog();
		}
		
		@Override
	   protected String getDialogTitle() {
	      return getLangString("module.metadata.view.dialog.title");
	   }
	   @Override
	   protected String getDialogDescription() {
	      return getLangString("module.metadata.view.dialog.description");
	   } 
	   
	   @Override
	   protected JComponent createInputPane() {
	      MetadataPanel sheet = new MetadataPanel("PropertyAllocationDiagramTechnicalModule");
	      sheet.setBorder(INPUT_PANE_BORDER);
	      
	      // The sheet is filled from the map's property array, so it shows the entries that
	      // include the defaults added in perform.
	      sheet.setProperties(this.map.getPropertyArray());
	      
	      // A viewer registry together with setEditable(false) keeps every property display-only.
	      sheet.setEditorRegistry(new PropertyViewerRegistry());
			sheet.setEditable(false);

	      JPanel panel = new JPanel(new BorderLayout());
	      panel.add(sheet, BorderLayout.CENTER);
	      return panel;
	      
	   }
	   
	   @Override
	   public String getComponentName() {
	      return "Metadata";
	   }
	}

}
