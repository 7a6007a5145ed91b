/*
 * Saves the open diagram surface as an EMF, PNG or JPEG file chosen in a save dialog. perform sets
 * up the chooser with PNG as the default filter and a file name taken from the workflow, then
 * picks the writer from the chosen file's extension. The three writers report failures through the
 * tracer and an error dialog instead of throwing. The action is offered only with a panel and
 * enabled only while the subclass supplies a workflow node.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.EMFFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.JPEGFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.PNGFileFilter;
import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.RepaintManager;

public abstract class ExportWorkflowPictureAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ExportWorkflowPictureAction.class);
	
	private final WorkflowPanel workflowPanel;


	public ExportWorkflowPictureAction(WorkflowPanel workflowPanel) {
	    super(BasePanel.getLangString("WorkflowPictureExport"));
		this.workflowPanel = workflowPanel;
	}
	
	@Override
	public boolean canUseAction() {
	    return super.canUseAction() && this.workflowPanel != null;
	}
	
	@Override
	public boolean canPerform() {
	    return super.canPerform() && getWorkflowTreeNode() != null;
	}
	
	protected abstract WorkflowTreeNode getWorkflowTreeNode();

	public void perform(ActionEvent e) throws VelnonexException {
	    
//	    using PNG as a default filter.
		PNGFileFilter pngFileFilter = new PNGFileFilter();
//		file chooser
		IBISFileChooser fileChooser = new IBISFileChooser();
		// add file filters
		fileChooser.addChoosableFileFilter(new EMFFileFilter());
		fileChooser.addChoosableFileFilter(new JPEGFileFilter());
		fileChooser.addChoosableFileFilter(pngFileFilter);
		// Makes PNG the filter shown first, to match the ".png" default name set below.
		fileChooser.setFileFilter(pngFileFilter);

//		set a default file name.
		final String defaultFileName = getWorkflowTreeNode().getWorkflow().getName() + ".png";
		File defaultSelectedFile = new File(fileChooser.getCurrentDirectory(), defaultFileName);
		fileChooser.setSelectedFile(defaultSelectedFile);
		
		if (fileChooser.showSaveDialog(workflowPanel) == JFileChooser.APPROVE_OPTION) {
			// get the selected file name
			File selectedFile = fileChooser.getSelectedFile();
			String file = selectedFile.getAbsolutePath();
			// Nothing is written unless FileUtil.isFileWritable accepts the chosen path.
			if (FileUtil.isFileWritable(workflowPanel, file)) {
				DrawSurface currentSurface = workflowPanel.getCurrentDiagramSurface();
				// The format follows the file's extension, not the selected filter: picking the
				// JPEG filter but typing "x.png" writes a PNG.
				if (FileUtil.hasFileExtension(selectedFile, ".emf"))
					saveAsEMF(currentSurface, file);
				else if (FileUtil.hasFileExtension(selectedFile, ".png"))
					saveAsPNG(currentSurface, file);
				else if (FileUtil.hasFileExtension(selectedFile, new String[] { ".jpeg", ".jpg" }))
					saveAsJPG(currentSurface, file);
				else {
					// Any other extension falls back to PNG with the suffix appended, so
					// "diagram.txt" becomes "diagram.txt.png".
					file = file.concat(".png");
					saveAsPNG(currentSurface, file);
				}
			}
		}
	}
	
	/**
	 * A null image writes nothing and shows no message; errors are shown without the panel as
	 * dialog parent, unlike the PNG and EMF writers.
	 */
	private void saveAsJPG(DrawSurface currentSurface, String fileName) {
		BufferedImage image = ImageHelper.getImage(currentSurface);
		if (image != null) {
			try {
				ImageHelper.encodeAndWriteJPEGImage(image, fileName);
			} catch (Exception ex) {
				TRACER.error(ex);
				IBISMessage.getInstance().showError(ex);
			}
		}
	}
	
	/**
	 * Returns quietly when ImageHelper yields no image; encoding errors are logged and shown over
	 * the panel.
	 */
	private void saveAsPNG(DrawSurface currentSurface, String fileName) {
		BufferedImage image = ImageHelper.getImage(currentSurface);
		if (image == null)
			return;
		
		try {
			ImageHelper.encodeAndWritePNGImage(image, fileName);
		} catch (Exception e) {
			TRACER.error(e);
			IBISMessage.getInstance().showError(workflowPanel, e);
		}
	}
	
	/**
	 * A null surface writes nothing. The page size is the surface's full width and height, and
	 * try-with-resources closes the stream on both success and failure.
	 */
	private void saveAsEMF(DrawSurface currentSurface, String fileName) {
		if (currentSurface != null) {
			try (FileOutputStream emfStream = new FileOutputStream(fileName)) {
				int w = currentSurface.getWidth();
				int h = currentSurface.getHeight();
				EmfWriterGraphics eg2d = new EmfWriterGraphics(emfStream, new Dimension(w, h));
				// Double buffering and grid painting are switched off while the surface paints
				// into the EMF graphics and restored after endExport; if painting throws, the
				// catch block leaves them switched off.
				RepaintManager.currentManager(currentSurface).setDoubleBufferingEnabled(false);
				
//				TODO: check if this line really should be in
				currentSurface.getGridPainter().setGridPaintingEnabled(false);
				
				eg2d.setDeviceIndependent(true);
				eg2d.startExport();
				currentSurface.paint(eg2d);
				
				// The surface's clipped rectangle gives the bounds passed to create.
				Rectangle2D cropRect = currentSurface.getClippedRectangle();
				eg2d.create(cropRect.getX(), cropRect.getY(), cropRect.getWidth(), cropRect.getHeight());
				
				// The graphics is disposed before the export is ended, and only then is the
				// surface's normal painting restored.
				eg2d.dispose();
				eg2d.endExport();
				RepaintManager.currentManager(currentSurface).setDoubleBufferingEnabled(true);
				
//				TODO: check if this line really should be in
				currentSurface.getGridPainter().setGridPaintingEnabled(true);
			} catch (Exception e) {
				TRACER.error(e);
				IBISMessage.getInstance().showError(workflowPanel, e);
			}
		}
	}

}
