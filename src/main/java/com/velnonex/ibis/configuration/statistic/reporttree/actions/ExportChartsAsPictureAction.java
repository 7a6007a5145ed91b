/*
 * Renders the selected report as a chart image and saves it as JPEG or PNG. exportChartAsPicture
 * looks up the report configuration and opens a save dialog with JPEG and PNG filters and a
 * default name ending in .jpg. After the writability check it picks the encoder from the chosen
 * file's extension. getImage builds the chart from freshly fetched report data with ChartBuilder
 * and draws it onto an off-screen RGB image sized by the configuration's width and height.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.JPEGFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.PNGFileFilter;
import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ChartBuilder;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.RepaintManager;

import org.jfree.chart.JFreeChart;

/**
 * Export charts as picture
 * 
 */
public class ExportChartsAsPictureAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ExportChartsAsPictureAction.class);
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public ExportChartsAsPictureAction(ReportTree rTree) {
		super(BasePanel.getLangString("WorkflowPictureExport"));
		reportTree = rTree;
	}
    

	@Override
	public boolean canUseAction() {
		// Exportability of the selected node is part of canUseAction here; canPerform adds the
		// requirement that the selection be a report node, which the cast in perform relies on.
		return super.canUseAction() && statistikPanel != null && ReportTreeUtils.canExport(reportTree.getSelectedNode());
	}

	@Override
	public boolean canPerform() {
		return super.canPerform() && reportTree != null && reportTree.getSelectedNode() instanceof ReportTreeReportNode;
	}

	@Override
	public void perform(ActionEvent e) {
		final ReportTreeReportNode node = (ReportTreeReportNode)reportTree.getSelectedNode();
		exportChartAsPicture(node.getID());
	}

	/**
	 * Exports chart to picture 
	 * @param reportID
	 */
	private void exportChartAsPicture(String reportID) {
		
		TRACER.debug("exportChartAsJPEG: ");
		ReportConfig config = statistikPanel.getReportConfig(reportID);
		if (config == null) {
			TRACER.warn("exportChartAsPicture(String)(): report [" + reportID + "] not found!");
			return;
		}
  	    IBISFileChooser fileChooser = new IBISFileChooser();
  	    JPEGFileFilter jpgFileFilter = new JPEGFileFilter();
  	    fileChooser.addChoosableFileFilter(jpgFileFilter);
  	    fileChooser.addChoosableFileFilter(new PNGFileFilter());
  	    // JPEG is preselected so that it matches the .jpg extension on the default file name.
  	    fileChooser.setFileFilter(jpgFileFilter);
  	    File defaultSelectedFile = new File(fileChooser.getCurrentDirectory(),
  	    									config.getTranslatableName().getText(
	    									statistikPanel.getLanguage())
	    									+ ".jpg");
	    fileChooser.setSelectedFile(defaultSelectedFile);
	    int returnVal = fileChooser.showSaveDialog(reportTree);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	      File selectedFile = fileChooser.getSelectedFile();
	      String absolutePath = selectedFile.getAbsolutePath();
	      if (FileUtil.isFileWritable(reportTree, absolutePath)) {
				try {
			        // Only .jpg and .jpeg select the JPEG encoder; any other name, including one
			        // with no extension or a .png extension, is written as PNG. For example,
			        // chart.jpeg gives JPEG, while chart.gif gives a PNG file named chart.gif.
			        if (FileUtil.hasFileExtension(selectedFile, new String[]{".jpg", ".jpeg"})) {
			            ImageHelper.encodeAndWriteJPEGImage(getImage(config), absolutePath);
			        } else {
			            ImageHelper.encodeAndWritePNGImage(getImage(config), absolutePath);
			        }
				} catch (VelnonexException exp) {
						TRACER.error("exportChartAsPicture(String)()", exp);
					IBISMessage.getInstance().showError(reportTree, exp);
				}
	 	  }
	    }
	}
	
    private BufferedImage getImage(ReportConfig config) throws VelnonexException {
        ReportData data = statistikPanel.getReportData(config.getID(), false);
        ChartBuilder builder = new ChartBuilder();
        JFreeChart chart = builder.createChart(
            config, data, statistikPanel.getLanguage());
        chart.setBackgroundPaint(Color.white);
        // TYPE_INT_RGB has no alpha channel, which suits JPEG encoding; the white background set
        // on the chart above gives it an opaque fill.
        BufferedImage img =  new BufferedImage(
                config.getWidth(), config.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        // Double buffering in the tree's repaint manager is turned off for the draw call and
        // turned back on afterwards. The chart is drawn into a rectangle from 0,0 with exactly the
        // configured width and height, so it fills the whole image.
        RepaintManager.currentManager(reportTree).setDoubleBufferingEnabled(false);
        chart.draw(g2, new Rectangle2D.Double(0,0, config.getWidth(),
                                                   config.getHeight()));  
        RepaintManager.currentManager(reportTree).setDoubleBufferingEnabled(true);
        // Disposing the Graphics2D releases its resources; the image keeps the drawn pixels and is
        // returned.
        g2.dispose();
        return img;
    }
}
