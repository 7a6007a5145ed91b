package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.utils.ISProperties;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The XsltMapperPanel is the base container of all panel for the XSLT Mapping.
 * Therefore it should be used through the whole XSLT unit.
 * It is responsible for showing all panels - including the source file, target
 * file, mapping result, mapping functions and of course the XSLT structure.
 */
public class XsltMapperPanel extends ISToolWindowManager implements Destructible{

  private static final long serialVersionUID = 1L;
  
  private static final double SPLIT_POSITION_TREES = 0.615;
  
  private final IBISJSplitPane splitPane4XmlTrees,
                               mainSplitPanel;
  
  private final XmlPanelWithVariables sourceXmlPanel;
  private final XmlPanel   targetXmlPanel;
  private final XsltPanel   scriptXmlPanel;
  private final XmlPanelWithVariables   resultXmlPanel;
  private final IBISJTabbedPane tabbedTargetResult;
  private final MapperPanelDependency dependency;
  private final GradientPanel infoPanelForParamsDefinedOnlyInImports;
  private final IBISJButton addParamsFromImportsButton;  

  /**
   * This flag is only stored and returned here. Nothing in this class acts on it.
   */
  private boolean isSaveAtServer;

  public void setProperties(ISProperties properties){
    dependency.setXsltProperties(properties.toProperties());  
  }
  
  public void transformUI(){
    // The top-level frame becomes the dialog parent. Afterwards the tab switches to the result so
    // the output is visible.
    dependency.getDebugger().transformUI(ComponentUtils.getTopParentFrame(this));
    tabbedTargetResult.setSelectedComponent(resultXmlPanel);
  }
  
  public void transform(){
    // Runs without a parent frame and leaves the selected target/result tab as it is.
    dependency.getDebugger().transform();
  }
  
  public XsltDebugger getDebugger(){
    return dependency.getDebugger();
  }

  /**
   * @return the {@link MapperPanelDependency} for this mapper panel
   */
  public MapperPanelDependency getDependency() {
    return dependency;
  }

  /**
   * @param undoSupport
   *          The {@link UndoableEditSupport} that will be used to make
   *          undoable edits for the {@link TransformTree} components that are
   *          created by this {@link MapperPanelDependency}
   */
  public XsltMapperPanel(UndoableEditSupport undoSupport){
    this(undoSupport, false);
  }
  
  /**
   * Creates a new debugging component.
   * @param undoSupport
   *          The {@link UndoableEditSupport} that will be used to make
   *          undoable edits for the {@link TransformTree} components that are
   *          created by this {@link MapperPanelDependency}
   * @param localMode
   *          there are some special settings for mapping functions in local editor
   *          mode (eg.: don't show selected document in XPaths)
   */
  public XsltMapperPanel(UndoableEditSupport undoSupport, boolean localMode) {
    super("xslt_workspace.xml");
    //main panel
    JPanel parentPanel = new JPanel();
    parentPanel.setLayout(new BorderLayout());
    //panel with help label for warning message about params defined in imports
    infoPanelForParamsDefinedOnlyInImports = new GradientPanel(new BorderLayout());
    infoPanelForParamsDefinedOnlyInImports.setBorder(BorderFactory.createEmptyBorder(5,5,5,0));
    MultilineLabel warningMsgLabel = new MultilineLabel();
    warningMsgLabel.setText(BasePanel.getLangString("XsltParamsDefinedOnlyInImportsWarningMessage"));
    warningMsgLabel.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
    infoPanelForParamsDefinedOnlyInImports.add(warningMsgLabel, BorderLayout.NORTH);    
    
    addParamsFromImportsButton = IBISComponentFactory.createButton(BasePanel.getLangString("XsltAddParamsFromImportsButton")).withName("AddParamsFromImportsButton");
    addParamsFromImportsButton.setToolTipText(BasePanel.getLangString("XsltAddParamsFromImportsButtonToolTip"));
    // Collects the params of every imported and included stylesheet and adds them to the script.
    // Afterwards the warning is hidden, because no param remains defined only in imports.
    addParamsFromImportsButton.addActionListener(new AbstractAction(){
      public void actionPerformed(ActionEvent e) {
          // Imports and includes are resolved relative to the script's location URI.
          List<Document> documentList = XsltUtil.getAllImportedAndIncludedStylesheets(getScriptPanel().getDocument(), getScriptPanel().getLocationURI());
          Map<String, Element> paramElementsMap = new HashMap<String, Element>();
          for(Document includeImportDocument : documentList){
            // When two stylesheets yield the same key, putAll keeps the element from the later
            // document in the list.
            paramElementsMap.putAll(XsltUtil.getParamElementsMap(includeImportDocument));
          }
          scriptXmlPanel.getMapperComponent().addParamElements(paramElementsMap);
          infoPanelForParamsDefinedOnlyInImports.setVisible(false);
      }
    });
    infoPanelForParamsDefinedOnlyInImports.add(addParamsFromImportsButton, BorderLayout.WEST);
    parentPanel.add(infoPanelForParamsDefinedOnlyInImports, BorderLayout.NORTH);    
    
    // The script panel must exist before MapperPanelDependency, which creates the source, target
    // and result panels around it. The final fields below are read back from the dependency.
    scriptXmlPanel = new XsltPanel(BasePanel.getLangString("XSLTScript"), true);
    scriptXmlPanel.setIOInBackground(false);
    dependency = new MapperPanelDependency(scriptXmlPanel, undoSupport, localMode);
    sourceXmlPanel = dependency.getSourcePanel();
    targetXmlPanel = dependency.getTargetPanel();
    resultXmlPanel = dependency.getResultPanel();
    targetXmlPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("SplitPane.darkShadow"), 1));
    // Target and result share one tabbed pane at the bottom. transformUI switches it to the result
    // tab.
    tabbedTargetResult = IBISComponentFactory.createTabbedPane(JTabbedPane.BOTTOM).withName("TargetResult");
    tabbedTargetResult.add(BasePanel.getLangString("XsltTarget"),targetXmlPanel);
    tabbedTargetResult.add(BasePanel.getLangString("XsltResultOfMapping"),resultXmlPanel);
    tabbedTargetResult.setBorder(BorderFactory.createEmptyBorder());
    splitPane4XmlTrees = IBISComponentFactory.createHorizontalSplitPane(
        sourceXmlPanel, tabbedTargetResult).withName("XmlTreeSplit");
    splitPane4XmlTrees.setOneTouchExpandable(true);
    // A resize weight of 0.615 gives the source tree about 61.5% of any extra width and the
    // target/result tabs the rest. For example, 100 extra pixels split into about 62 and 38.
    splitPane4XmlTrees.setResizeWeight(SPLIT_POSITION_TREES);
    splitPane4XmlTrees.setBorder(BorderFactory.createEmptyBorder());
    
    //add the panels
    mainSplitPanel = IBISComponentFactory.createVerticalSplitPane(
        scriptXmlPanel, splitPane4XmlTrees).withName("MainSplit");
    mainSplitPanel.setOneTouchExpandable(true);
    // Extra height is split evenly between the script panel and the XML trees.
    mainSplitPanel.setResizeWeight(0.5);
    mainSplitPanel.setBorder(BorderFactory.createEmptyBorder());
    parentPanel.add(mainSplitPanel, BorderLayout.CENTER);

    // The warning panel starts hidden. Only showInfoPanelForParamsDefinedOnlyInImports makes it
    // visible.
    infoPanelForParamsDefinedOnlyInImports.setVisible(false);
    setContent("XsltDebugWindow",parentPanel);
    setBorder(BorderFactory.createEmptyBorder());
  }
 
  @Override
  public void destruct() {
    // free locked resources, such as xml document sources
    sourceXmlPanel.getXmlPanel().clear();
    // remove potential inner bindings
    targetXmlPanel.clear();
    // Runs after both panels are cleared, so the source panel is painted afresh when it is reused.
    sourceXmlPanel.setPaintCalled(false);
  }
  
  public void setSaveAtServer(boolean value) {
    isSaveAtServer = value;
  }

  public boolean isSaveAtServer() {
    return isSaveAtServer;
  }

  public XsltPanel getScriptPanel() {
    return scriptXmlPanel;
  }
  
  public XmlPanelWithVariables getSourcePanel(){
    return sourceXmlPanel;
  }
  
  public XmlPanel getTargetPanel(){
    return targetXmlPanel;
  }
  
  public XmlPanelWithVariables getResultPanel(){
    return resultXmlPanel;
  }
  
  /**
   * The panel and its button are shown together. The button still stays hidden when the script is
   * not editable.
   */
  public void showInfoPanelForParamsDefinedOnlyInImports(boolean doShow){
    infoPanelForParamsDefinedOnlyInImports.setVisible(doShow);
    //button to add params from imports should not be shown if file is not editable
    addParamsFromImportsButton.setVisible(doShow && getScriptPanel().getMapperComponent().isEditable());
  }


  public IBISJTabbedPane getTargetResultPanel() {
    return tabbedTargetResult;
  }
  
}
