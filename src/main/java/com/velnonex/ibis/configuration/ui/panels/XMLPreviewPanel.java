package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

import org.dom4j.Document;

/**
 * <p>
 * XMLPreviewPanel represents a swing component
 * which shows an preview of an XML document.
 * It offers the possibility to save the shown
 * XML document as file.
 * </p>
 * 
 * @ibis.design
 */
public class XMLPreviewPanel extends IBISJPanel implements Destructible {

  private static final IBISTracer TRACER = IBISTracer.getTracer(XMLPreviewPanel.class);
  
  /**
   * 
   * Panel to show a XML document in XML format.
   * 
   */
  private XmlPanel xmlPanel = null;

  /**
   * 
   * Button to generate a preview.
   * 
   */
  private IBISJButton previewButton = null;
  
  /**
   * 
   * The listener.
   * 
   */
  private IXMLPreviewPanelListener listener = null;
  
  /**
   * 
   * Expand the complete XML tree after generating the preview if set to true.
   * 
   */
  private boolean completeExpand = false;
  
  /**
   * 
   * Creates a XML preview panel with the given listener.
   * 
   * @param listener Listener to generate the preview.
   */
  public XMLPreviewPanel(IXMLPreviewPanelListener listener) {
    
    super(new BorderLayout(5, 0));

    this.listener = listener;

    init(BasePanel.getLangString("XMLPreviewPanelTitle"));

  }

  /**
   * 
   * Creates a XML preview panel with the given listener and a tile for the preview frame.
   * 
   * @param listener Listener to generate the preview.
   * @param title Title for the preview frame.
   */
  public XMLPreviewPanel(IXMLPreviewPanelListener listener, String title) {
    
    super(new BorderLayout(5, 0));

    this.listener = listener;

    init(title);

  }
  
  /**
   * 
   * Creates the preview button.
   * 
   * @return Preview button.
   */
  private IBISJButton createPreviewButton() {
    
    // Create new preview button.
    IBISJButton previewButton = IBISComponentFactory.createButton(BasePanel.getLangString("XMLPreviewPanelButtonDescription")).withName("Preview");
    // The preview runs on the event thread, so the listener builds the document while the UI
    // waits.
    previewButton.addActionListener(e -> {generatePreview(); return;});

    return previewButton;
    
  }
  
  /**
   * 
   * Creates the XML panel.
   * 
   * @param title Title of the XML preview frame.
   * @return XML panel.
   */
  private XmlPanel createXMLPanel(String title) {
    
    // Create new XML panel.
    final XmlPanel xmlPanel = new XmlPanel(title);
    // The preview is read-only. Only "Save As" stays enabled, so the shown document can still be
    // written to a file.
    xmlPanel.setEditable(false);
    xmlPanel.setEditableItemEnable(false);
    xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);
    xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
    xmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(false);
    xmlPanel.getTreeComponent().setDrag(false);
    xmlPanel.setOpenItemEnable(false);
    xmlPanel.setSaveAsItemEnable(true);
    xmlPanel.setSaveItemEnable(false);
    
    return xmlPanel;
    
  }
  
  /**
   * 
   * Generate the preview and show it in the XML preview tree.
   * 
   */
  void generatePreview() {
    
    // Without a listener, which is also the case after destruct, the button does nothing.
    if (listener == null) return;
    
    // Generate document.
    Document doc = listener.generatePreview();

    // A null document keeps the previous preview on screen.
    if (doc == null) {
      
      if (TRACER.isInfoEnabled()) TRACER.info("generatePreview(): Cannot show document [" + doc + "]!");

      return;
      
    }
    
    xmlPanel.setDocument(doc);
    // Switches back to the tree view on every preview, even if the user chose another view.
    xmlPanel.setView("tree");
    // Takes effect from the next preview after setCompleteExpandXMLTree.
    if (completeExpand) {
      
      xmlPanel.getTreeComponent().expandAll();
    
    }

  }

  /**
   * 
   * Initializes the component.
   * 
   * @param title Title of the preview frame.
   */
  private void init(String title) {

    // Create XML panel.
    this.xmlPanel = createXMLPanel(title);

    // Create preview button.
    this.previewButton = createPreviewButton();

    // Add panels to preview panel.
    add(this.xmlPanel, BorderLayout.CENTER);
    // In WEST of its own row, the button keeps its preferred width instead of stretching across
    // the bottom.
    IBISJPanel buttonPanel = new IBISJPanel(new BorderLayout(5, 0));
    buttonPanel.add(this.previewButton, BorderLayout.WEST);
    add(buttonPanel, BorderLayout.SOUTH);

  }

  /**
   * 
   * Enable or disable the whole XML preview panel.
   * 
   */
  @Override
  public void setEnabled(boolean enabled) {

    // The children are set explicitly, because super.setEnabled does not enable or disable child
    // components.
    this.previewButton.setEnabled(enabled);
    this.xmlPanel.setEnabled(enabled);
    super.setEnabled(enabled);

  }

  /**
   * 
   * Expand the complete XML tree after generating the preview.
   * 
   * @param completeExpand True to expand the complete XML tree.
   */
  public void setCompleteExpandXMLTree(boolean completeExpand) {
    
    this.completeExpand = completeExpand;
    
  }

  /**
   * After this, xmlPanel is null, so setEnabled must not be called. generatePreview returns early
   * because listener is also null.
   */
  @Override
  public void destruct() {

    this.xmlPanel.destruct();
    this.xmlPanel = null;
    this.listener = null;

  }

}
