/*
 * Shows a start file's content read-only in an XML panel, with a titled dialog whose description
 * names the file. The setContent overloads load text, a NamespaceAware, a dom4j Document or a URI
 * into the panel that createInputPane builds, and each one refreshes the panel's buttons; destruct
 * releases that panel.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Component;
import java.awt.Dimension;
import java.io.StringReader;
import java.net.URI;

import javax.swing.JComponent;

import org.dom4j.Document;

public class StartFileContentDialog extends AbstractInfoDialog
{
  private XmlPanel panel;
  
  /**
   * Set from the constructor argument before buildDialog is called; starts empty rather than null.
   */
  private String fFileName = "";
  
  public StartFileContentDialog(Component parent, String fileName)
  {
    super(parent);
    fFileName = fileName;
    buildDialog();
    setTitle(getDialogTitle());
    setPreferredSize(new Dimension(600, 500));
  }

  @Override
  protected String getDialogTitle()
  {
    return getLangString("UnitTests.TestCase.StartPoint.View.Content.Title");
  }
  
  @Override
  protected String getDialogDescription()
  {
    return getLangString("UnitTests.TestCase.StartPoint.View.Content.Description", new String[]{fFileName});
  }
  
  @Override
  protected JComponent createInputPane()
  {
    // Editing and the panel menu are switched off, so the dialog only displays content.
    panel = new XmlPanel(fFileName);
    panel.setEditable(false);
    panel.setMenuEnable(false);
    return panel;
  }
  
  public void setContent(String content)
  {
    // If the text cannot be parsed into a document, it is shown as plain text; otherwise the
    // parsed, namespace-aware form is shown.
    NamespaceAware nsa = new NamespaceAware(new StringReader(content));
    if (nsa.getDocument() == null){
      panel.setText(content);
    }
    else {
      setContent(nsa);
    }
    panel.refreshButtons();
  }
  
  public void setContent(NamespaceAware nsa)
  {
    panel.setNamespaceAware(nsa);
    panel.refreshButtons();
  }
  
  public void setContent(Document document)
  {
    panel.setDocument(document);
    panel.refreshButtons();
  }
  
  public void setContent(URI uriToLoadFrom)
  {
    panel.openURI(uriToLoadFrom);
    panel.refreshButtons();
  }
  
  @Override
  protected void destruct()
  {
    super.destruct();
    // The panel is nulled after it is destructed, so a second destruct skips it.
    if (panel != null) {
      panel.destruct();
      panel = null;
    }
  }

  @Override
  public String getComponentName()
  {
    return "StartFileContent";
  }

}
