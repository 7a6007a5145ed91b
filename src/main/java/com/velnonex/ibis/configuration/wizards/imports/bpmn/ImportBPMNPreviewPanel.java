package com.velnonex.ibis.configuration.wizards.imports.bpmn;

import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.wizards.imports.xpdl.ImportXPDLBpdPreviewView;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Wizard panel showing a preview of the imported BPMN process
 */
public class ImportBPMNPreviewPanel extends DefaultWizardBasePanel{
	private static final long serialVersionUID = 5523672874682507466L;

	/**
	 * The preview starts at 40% of full size.
	 */
	private static final double START_SCALE_FACTOR = 0.4;
	
	private ImportXPDLBpdPreviewView bpdView = null;
	
	/**
	 * The default constructor to create the panel with title
	 */
	public ImportBPMNPreviewPanel() {
		setTitle(getTitle());
	}

	/**
	 * Initialize the Panel
	 */
	protected void initializePanel() {
		JPanel bpdPreviewPanel = createBPDPreviewPanel();
		addCentered(bpdPreviewPanel);
	}
	
	/**
	 * Creates a JPanel with the bpdPreview and a zoomToolBar above.
	 * 
	 * @return a JPanel with the bpdPreview and a zoomToolBar above.
	 */
	private JPanel createBPDPreviewPanel(){
		JPanel panel = new JPanel(new BorderLayout());
		
		// Built from the wizard's parent workflow at initialization; prepareComponents replaces
		// the model later.
		bpdView = new ImportXPDLBpdPreviewView(
				BPDToDrawModelConverter.convert(getImportedWorkflow()));
		
		panel.add(ScrollPaneFactory.createScrollPane(bpdView), BorderLayout.CENTER);
		
		panel.add(createZoomToolBar(bpdView), BorderLayout.NORTH);
		
		return panel;
	}

	/**
	 * Creates a JToolBar with zoom in/zoom out/reset zoom button for the {@link DrawSurface}
	 * 
	 * @param drawSurface The {@link DrawSurface} the buttons will react on.
	 * @return a JToolBar with zoom in/zoom out/reset zoom buttons
	 */
	private JToolBar createZoomToolBar(DrawSurface drawSurface){
		JToolBar zoomBar = new JToolBar();
		// All three buttons act on the same drawSurface; only the icon, label and action name
		// differ.
		zoomBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_PLUS, 
				"Zoom In", "zoomIn", drawSurface, true));		
		zoomBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_MINUS, 
				"Zoom Out", "zoomOut", drawSurface, true));		
		zoomBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache("16x16/zoom-factor.png", 
				"Zoom Reset", "zoomReset", drawSurface, true));
		
		// Keeps the zoom bar fixed above the preview.
		zoomBar.setFloatable(false);
		return zoomBar;
	}
	
	
	private I_Workflow getImportedWorkflow(){
		return ((ImportBPMNWizard)getWizard()).getImportedWorkflow();
	}
	
	/**
	 * Prepares the components
	 */
	protected void prepareComponents() {
		// The model is rebuilt every time the panel is shown, so going back and choosing another
		// file shows the new process. The zoom is reset each time as well.
		bpdView.setModel(BPDToDrawModelConverter.convert(getImportedWorkflow()));
		bpdView.getScaler().setScaleFactor(START_SCALE_FACTOR);
	}

	/**
	 * Validates the panel
	 */
	public WizardErrors validatePanel() {
		// Null means no errors; this panel only displays the result.
		return null;
	}

	
	/** {@inheritDoc}*/
	@Override
    public void savePanel() {
	    // nothing to do here
    }

	/** {@inheritDoc}*/
	public String getDescription() {
    	return getLangString("ImportBPMNPreviewPanel.Description");
    }

    /** {@inheritDoc} */
	public String getTitle() {
    	// The title reuses the XPDL preview panel's title key.
    	return getLangString("ImportXPDLPreviewPanel.Title");
    }

}
