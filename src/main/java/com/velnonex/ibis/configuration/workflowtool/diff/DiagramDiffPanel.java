/*
 * Shows two versions of one workflow diagram side by side and marks their differences.
 * setDiffNodeList must be called first, because loadPanel builds both diagrams and then reads that
 * list to fill the bottom table and highlight elements. loadPanel picks the view type and
 * converter from the left workflow's type and converts both workflows with them. The left pane
 * shows removed elements, the right pane shows inserted ones, and both show changed ones. A
 * checkbox couples the scroll bars of the two panes so that both scroll to the same relative
 * position. Highlights go into the shared HighlightedDrawElements singleton, which destruct
 * empties.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramView;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.HighlightedDrawElements;
import com.velnonex.ibis.configuration.workflowtool.designer.ShadowPainterSettings;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.diff.table.DiagramDiffTable;
import com.velnonex.ibis.configuration.workflowtool.diff.table.DiagramDiffTableModel;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramView;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapView;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.plugins.workflowconnector.TechnicalWorkflowDrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.dom4j.Document;
import org.noos.xing.mydoggy.ToolWindowAnchor;

/**
 * Tool-window manager whose main content is the split diagram view and whose bottom tool window
 * holds the diff table.
 */
public class DiagramDiffPanel extends ISToolWindowManager implements Destructible{

  /**
   * Mirrors one scroll bar's position onto another as a fraction of each bar's scrollable range.
   * One listener is added per direction, so each pair of bars gets two listeners.
   */
  static class SynchronizeAdjustmentListener implements AdjustmentListener {
    /**
     * Static, so while any listener is copying a value, every listener in every instance ignores
     * the events that copy causes. Without it, each bar would keep setting the other in an endless
     * loop.
     */
    private static boolean synchronizing;
    private JScrollBar otherScrollBar;
    private JScrollBar scrollBar;

    public SynchronizeAdjustmentListener(JScrollBar theScrollBar, JScrollBar theOtherScrollBar) {
      this.scrollBar = theScrollBar;
      this.otherScrollBar = theOtherScrollBar;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent theE) {
      // events fired by setting the value of the other scrollbar are ignored
      if(synchronizing){
        return;
      }
      // Scrollable range is maximum minus minimum minus extent. For example, 0..1000 with extent
      // 200 gives 800, so value 400 is 0.5. If the other bar is 0..600 with extent 100, its range
      // is 500 and it is set to 250.
      int range1 = scrollBar.getMaximum() - scrollBar.getMinimum() - scrollBar.getModel().getExtent();
      int range2 = otherScrollBar.getMaximum() - otherScrollBar.getMinimum() - otherScrollBar.getModel().getExtent();
      // Float division by a zero range gives infinity (cast to Integer.MAX_VALUE, which the bar's
      // model clamps) or, for value 0, NaN (cast to 0), so no exception is thrown.
      float percent = (float)scrollBar.getValue() / range1;
      int newValue = (int) (percent * range2);
      synchronizing = true;
      try {
        otherScrollBar.setValue(newValue);
      } finally {
        synchronizing = false;
      }
    }
  }

  /**
   * The highlight styles are shared by all panels: modified and inserted use the item colours, and
   * removed uses the warning colour.
   */
  private static final ShadowPainterSettings changedPainterSettings = new DiffShadowPainterSettings(Colors.ITEM_MODIFIED_COLOR);
  private static final ShadowPainterSettings deletedPainterSettings = new DiffShadowPainterSettings(Colors.WARNING_COLOR);
  private static final ShadowPainterSettings newPainterSettings = new DiffShadowPainterSettings(Colors.ITEM_NEW_COLOR);
  /** generated serial UID */
  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(DiagramDiffPanel.class);
  private DiagramDiffTable diffTable;
  /**
   * Must be set through setDiffNodeList before loadPanel. initPanel and visualize iterate over it
   * without checking for null.
   */
  private List<DiffNode> diffNodeList;
  private DrawSurface leftDrawSurface;
  /**
   * Found in createSplitPane among the draw panel's direct children. If none is found it stays
   * null, and scroll syncing does nothing.
   */
  private JScrollPane leftScrollPane;
  private I_Workflow leftWorkflow;
  private DrawSurface rightDrawSurface;
  private JScrollPane rightScrollPane;
  private I_Workflow rightWorkflow;

  public DiagramDiffPanel() {
    super("DiagramDiffPanel");
  }

  
  /**
   * Builds a header with the title and zoom in/out/reset buttons aimed at drawSurface, and puts
   * the surface in a scroll pane below it. It also installs a default scaler and the zoom and
   * selection tools on the surface, so the zoom buttons need this method to run first.
   */
  public JPanel createDrawPanel(DrawSurface drawSurface, String title) {
    JPanel panel = new JPanel(new BorderLayout());
    GradientPanel gp = new GradientPanel(new BorderLayout(), true) {

      @Override
      public String getComponentName() {
        return "ZoomToolbar";
      }
    };
    JLabel label = new JLabel(title);
    gp.add(label, BorderLayout.CENTER);
    label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    
    JToolBar toolBar = new JToolBar();

    toolBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_PLUS, "Zoom In",
        "zoomIn", drawSurface, true));
    toolBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_MINUS, "Zoom Out",
        "zoomOut", drawSurface, true));
    toolBar.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache("16x16/zoom-factor.png", "Zoom Reset",
        "zoomReset", drawSurface, true));

    toolBar.setFloatable(false);

    drawSurface.setScaler(new DefaultScaler());
    (new ZoomTool()).install(drawSurface);
    (new SelectionTool()).install(drawSurface);

    gp.add(toolBar, BorderLayout.NORTH);
    panel.add(gp, BorderLayout.NORTH);

    // createSplitPane relies on this scroll pane being a direct child of the returned panel in
    // order to find it for syncing.
    panel.add(ScrollPaneFactory.createScrollPane(drawSurface), BorderLayout.CENTER);
    return panel;
  }

  @Override
  public final void destruct() {
    HighlightedDrawElements.getInstance().removeAll();
    diffNodeList.clear();
    diffTable = null;
    leftWorkflow = null;
    rightWorkflow = null;
    
    Destructor.destruct(leftDrawSurface);
    Destructor.destruct(rightDrawSurface);
    Destructor.destruct(this);
  }

  /**
   * False both when no list was set and when the list is empty.
   */
  public boolean hasDiffsToDisplay() {
    if (diffNodeList == null) {
      return false;
    }
    return !diffNodeList.isEmpty();
  }


  /**
   * The left workflow's type alone selects the view class and converter, and both sides use them.
   * If the type matches no branch, the models stay null and only an error is traced. Surfaces set
   * by an earlier call stay assigned in that case.
   */
  public void loadPanel(I_Workflow theLeftWorkflow, I_Workflow theOtherWorkflow, boolean isRemoteComparison, 
      String remoteWorkflowModuleXML) {
    this.leftWorkflow = theLeftWorkflow;
    this.rightWorkflow = theOtherWorkflow;
    DrawModel leftDrawModel = null;
    DrawModel rightDrawModel = null;

    if(theLeftWorkflow.isType("bpd")) {
      leftDrawSurface = new BPDView();
      rightDrawSurface = new BPDView();
      leftDrawModel = BPDToDrawModelConverter.convert(theLeftWorkflow);
      rightDrawModel = BPDToDrawModelConverter.convert(theOtherWorkflow);
    }
    else if(theLeftWorkflow.isType("technical")){
      leftDrawSurface = new TechnicalWorkflowDrawSurface();
      rightDrawSurface = new TechnicalWorkflowDrawSurface();
      leftDrawModel = TechnicalWorkflowToDrawModelConverter.convert(theLeftWorkflow,
          TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
      // For a remote comparison, the XML holds a TargetData element whose text is itself an XML
      // document. Module data taken from that inner document is passed to the remote conversion.
      if (isRemoteComparison) {
        ArrayList<ModuleData> mdList = null;
        try {
          StringReader reader = new StringReader(remoteWorkflowModuleXML);
          Document xmlDocument = XmlUtil.getDocument(reader);		    
          if (xmlDocument != null) {
            Document targetDoc = null;
            try {
              // Throws if the root element has no TargetData child. The outer catch handles that,
              // and mdList stays null.
              String targetText = xmlDocument.getRootElement().element("TargetData").getText();
              targetDoc = XmlUtil.getDocument(new StringReader(targetText));
            } catch (VelnonexException e) {
              e.printStackTrace();
            }
            if (targetDoc != null) {
              mdList = ServerModules.extractModuleData(targetDoc.getRootElement(), null);
            }
          }
        } catch (Exception e) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Error while getting remote workflow.", e);
          }
        }
        rightDrawModel = TechnicalWorkflowToDrawModelConverter.convert(theOtherWorkflow,
            TechnicalWorkflowToDrawModelConverter.DiagramType.RemoteDiagram, mdList);
      } else {
        rightDrawModel = TechnicalWorkflowToDrawModelConverter.convert(theOtherWorkflow,
            TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
      }
    }
    else if(theLeftWorkflow.isType("constraintsdiagram")){
      leftDrawSurface = new ConstraintsDiagramView();
      rightDrawSurface = new ConstraintsDiagramView();
      leftDrawModel = ConstraintsDiagramToDrawModelConverter.convert(theLeftWorkflow, false);
      rightDrawModel = ConstraintsDiagramToDrawModelConverter.convert(theOtherWorkflow, false);
    }
    else if(theLeftWorkflow.isType("systemdiagram")){
      leftDrawSurface = new SystemDiagramView();
      rightDrawSurface = new SystemDiagramView();
      leftDrawModel = SystemDiagramToDrawModelConverter.convert(theLeftWorkflow, false);
      rightDrawModel = SystemDiagramToDrawModelConverter.convert(theOtherWorkflow, false);
    }
    else if(theLeftWorkflow.isType("processmap")){
      leftDrawSurface = new ProcessMapView();
      rightDrawSurface = new ProcessMapView();
      leftDrawModel = ProcessMapToDrawModelConverter.convert(theLeftWorkflow, false);
      rightDrawModel = ProcessMapToDrawModelConverter.convert(theOtherWorkflow, false);
    }
    else if(theLeftWorkflow.isType("organigram")){
      leftDrawSurface = new OrganigramView();
      rightDrawSurface = new OrganigramView();
      leftDrawModel = OrganigramToDrawModelConverter.convert(theLeftWorkflow, false);
      rightDrawModel = OrganigramToDrawModelConverter.convert(theOtherWorkflow, false);
    }

    // Both surfaces must get their models before initPanel, since the table and the split pane use
    // the surfaces as already filled in.
    if(leftDrawSurface != null && rightDrawSurface != null &&
        leftDrawModel != null	&& rightDrawModel != null) {
      leftDrawSurface.setModel(leftDrawModel);
      rightDrawSurface.setModel(rightDrawModel);
      initPanel();
      // Highlighting runs after initPanel, so it applies to surfaces that are already shown.
      visualize();
    } else {
      Tracer.error("setDiagrams: Unable to set diagrams. Draw surfaces or draw models are null.");
    }
  }

  public final void setDiffNodeList(List<DiffNode> theDiffNodeList) {
    this.diffNodeList = theDiffNodeList;
  }

  private JComponent createSplitPane() {
    JPanel panel = new JPanel(new BorderLayout());

    // The left workflow goes in the left pane and the other workflow in the right pane, matching
    // which side visualize marks for removed and inserted elements.
    JPanel masterPanel = createPanel(leftDrawSurface, leftWorkflow);
    JPanel otherPanel = createPanel(rightDrawSurface, rightWorkflow);

    JSplitPane splitPane =  (JSplitPane)IBISComponentFactory.createHorizontalSplitPane(masterPanel, otherPanel)
        .withName("Split");
    // A resize weight of 0.5 shares extra width equally between the two diagrams.
    splitPane.setResizeWeight(0.5);

    // If several scroll panes were present, the last one found would win.
    for (Component comp : masterPanel.getComponents()) {
      if (comp instanceof JScrollPane) {
        leftScrollPane = (JScrollPane) comp;
      }
    }

    for (Component comp : otherPanel.getComponents()) {
      if (comp instanceof JScrollPane) {
        rightScrollPane = (JScrollPane) comp;
      }
    }


    // The checkbox starts selected, so the listeners are added once right away. After that, each
    // toggle adds or removes them.
    final IBISJCheckBox syncBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("diff.diagram.sync"), true)
        .withName("Sync");
    syncScrollPanes();
    syncBox.addItemListener(new ItemListener(){

      @Override
      public void itemStateChanged(ItemEvent theE) {
        if (syncBox.isSelected()) {
          syncScrollPanes();
        } else {
          desyncScrollPanes();
        }
      }
    });

    panel.add(splitPane, BorderLayout.CENTER);
    panel.add(syncBox, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * A modified workflow is labelled as local. Otherwise its version is shown, for example "Order
   * (3) ".
   */
  private JPanel createPanel(DrawSurface surface, I_Workflow workflow) {
    if(workflow.isModified()) {
      return createDrawPanel(surface, workflow.getName() + " (local) ");
    }
    return createDrawPanel(surface, workflow.getName() + " (" + workflow.getVersion() +") ");
  }

  /**
   * Removes every adjustment listener on the four bars, not only the sync listeners, so the bars
   * end up with none.
   */
  private void desyncScrollPanes() {
    if (leftScrollPane == null || rightScrollPane == null) {
      return;
    }

    removeAdjustmentListeners(leftScrollPane.getHorizontalScrollBar());
    removeAdjustmentListeners(leftScrollPane.getVerticalScrollBar());
    removeAdjustmentListeners(rightScrollPane.getHorizontalScrollBar());
    removeAdjustmentListeners(rightScrollPane.getVerticalScrollBar());
  }

  /**
   * The table is filled from diffNodeList and docked at the bottom under the given key. The split
   * view becomes the main content.
   */
  private void initPanel(){

    // The right surface is passed first and the left second, in the order the table's constructor
    // takes them.
    diffTable = new DiagramDiffTable(rightDrawSurface, leftDrawSurface);

    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.add(new TableDecorator(diffTable), BorderLayout.CENTER);
    ((DiagramDiffTableModel)diffTable.getModel()).appendRows(diffNodeList);

    addToolWindow("diff.diagram.panel.diffs", null, listPanel, ToolWindowAnchor.BOTTOM);
    setMainContent(createSplitPane());
  }

  private void removeAdjustmentListeners(JScrollBar scrollBar) {
    if (scrollBar == null) {
      return;
    }
    // Iterates over the array returned by getAdjustmentListeners, so removing listeners during the
    // loop does not disturb it.
    for (AdjustmentListener listener : scrollBar.getAdjustmentListeners()) {
      scrollBar.removeAdjustmentListener(listener);
    }
  }

  /**
   * Each call adds four new listeners. If called twice without desyncScrollPanes in between, each
   * bar would end up with two listeners per partner.
   */
  private void syncScrollPanes() {
    if (leftScrollPane == null || rightScrollPane == null) {
      return;
    }
    JScrollBar hor1 = leftScrollPane.getHorizontalScrollBar();
    JScrollBar hor2 = rightScrollPane.getHorizontalScrollBar();
    JScrollBar ver1 = leftScrollPane.getVerticalScrollBar();
    JScrollBar ver2 = rightScrollPane.getVerticalScrollBar();

    hor1.addAdjustmentListener(new SynchronizeAdjustmentListener(hor1, hor2));
    hor2.addAdjustmentListener(new SynchronizeAdjustmentListener(hor2, hor1));
    ver1.addAdjustmentListener(new SynchronizeAdjustmentListener(ver1, ver2));
    ver2.addAdjustmentListener(new SynchronizeAdjustmentListener(ver2, ver1));
  }

  /**
   * Entries whose reference id is WFProperties or WorkflowVariables are skipped. For every other
   * entry, the element with that id is looked up, and only the first match gets highlighted.
   */
  private void visualize(){
    for(DiffNode diffNodeImpl : diffNodeList){
      if(diffNodeImpl.getReferenceId().equals("WFProperties")
          || diffNodeImpl.getReferenceId().equals("WorkflowVariables")){
        continue;
      }
      // A removed element exists only in the left workflow, so it is looked up and marked there.
      // If it is not found, the entry is skipped.
      if(diffNodeImpl.getDiffType().equals(DiffNode.DiffType.Removed)){
        ArrayList<String> idList = new ArrayList<String>();
        idList.add(diffNodeImpl.getReferenceId());
        if(leftDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()) {continue;}
        DrawElement drawEl = leftDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);
        // The contains check keeps the first style applied to an element when several diff entries
        // point to it.
        if(!HighlightedDrawElements.getInstance().contains(drawEl)){
          HighlightedDrawElements.getInstance().addDrawElement(drawEl, deletedPainterSettings);
        }
      }
      else if(diffNodeImpl.getDiffType().equals(DiffNode.DiffType.Inserted)){
        ArrayList<String> idList = new ArrayList<String>();
        idList.add(diffNodeImpl.getReferenceId());
        if(rightDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()) {continue;}

        DrawElement drawEl = rightDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);
        if(!HighlightedDrawElements.getInstance().contains(drawEl)){
          HighlightedDrawElements.getInstance().addDrawElement(drawEl, newPainterSettings);
        }
      }
      else if(diffNodeImpl.getDiffType().equals(DiffNode.DiffType.Changed)){
        ArrayList<String> idList = new ArrayList<String>();
        idList.add(diffNodeImpl.getReferenceId());
        if(leftDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty() || 
            rightDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()
            ) {
          continue;
        }

        DrawElement drawEl = leftDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);
        DrawElement drawElMaster = rightDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);
        if(!HighlightedDrawElements.getInstance().contains(drawEl)){
          HighlightedDrawElements.getInstance().addDrawElement(drawEl, changedPainterSettings);
        }
        if(!HighlightedDrawElements.getInstance().contains(drawElMaster)){
          HighlightedDrawElements.getInstance().addDrawElement(drawElMaster, changedPainterSettings);
        }
      }
    }
  }
}
