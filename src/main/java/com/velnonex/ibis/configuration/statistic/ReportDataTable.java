/*
 * A JTable for report data that uses ReportDataCellRenderer for body cells and
 * ReportDataHeaderRenderer for the header, both driven by one TableStyle. Before installing them,
 * the constructor downloads the picture for every Image column style from the repository and
 * stores it on that style. changeStyle later pushes a new style to both renderers and reapplies
 * the grid and header visibility.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTable;

/**
 * ReportDataTable
 *
 *
 */
public class ReportDataTable extends JTable {

 private ReportDataCellRenderer cellRenderer = null;

 private ReportDataHeaderRenderer headerRenderer = null;

 private Vector<ShowValueElement> showValueElements = null;

 /** private static IBISTracer for Debugging */
 private static final IBISTracer Tracer = IBISTracer.getTracer(ReportDataTable.class);

 /**
  * Create a new ReportDataTable
  *
  * @param aModel ReportDataTableModel
  */
 public ReportDataTable(final ReportDataTableModel aModel,TableStyle style,Vector<ShowValueElement> showValueElements) {
  super(aModel);
  
  //load the images of image column styles from the repository
  for(int i=0;i<showValueElements.size();i++)
  {
   ShowValueElement el = showValueElements.elementAt(i);
   Vector<ColumnStyle> styles = el.getColumnStyles();
   for(int j=0;j<styles.size();j++)
   {
    ColumnStyle cs = styles.elementAt(j);
    if(cs.getType().equals("Image"))
    {
     // A new repository client is created for each Image style; a failed lookup or download is
     // logged and does not stop the remaining styles from loading.
     try {
     RepositoryClient myRepositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID()
              , CurrentUser.getUsedAdditionalUserGroup());
     RepositoryObject reportBGObject = myRepositoryClient.getObject(cs.getImagePath());
     ImageIcon image = new ImageIcon(myRepositoryClient.downloadData(reportBGObject));
     
      Tracer.log("loaded image:"+cs.getImagePath());
      cs.setImage(image);
     }
     catch (Exception e)
     {
      Tracer.log(e);
     }
    }
   }
  }
  
  cellRenderer=new ReportDataCellRenderer(style,showValueElements);
  
  // The model does not override getColumnClass, so every column reports Object and is painted by
  // this renderer.
  this.setDefaultRenderer(Object.class,cellRenderer);
  
  // Built after super(aModel), so getTableHeader already exists for the renderer's height change.
  headerRenderer= new ReportDataHeaderRenderer(this,style);
  this.getTableHeader().setDefaultRenderer(headerRenderer);
  
  this.setShowHorizontalLines(style.isShowHorizontalGrid());
  this.setShowVerticalLines(style.isShowVerticalGrid());
  
  // The header is only hidden, not removed, so changeStyle can show it again with its renderer
  // still installed.
  this.getTableHeader().setVisible(style.isShowTableHeader());
 }

 public void changeStyle(TableStyle style)
 {
  cellRenderer.setStyle(style);
  headerRenderer.setStyle(style);
  this.setShowHorizontalLines(style.isShowHorizontalGrid());
  this.setShowVerticalLines(style.isShowVerticalGrid());
  this.getTableHeader().setVisible(style.isShowTableHeader());
 }

}
