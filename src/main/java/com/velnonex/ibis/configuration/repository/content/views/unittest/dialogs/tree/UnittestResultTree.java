/*
 * Shows a unittest result report as a Swing tree. The constructor starts from a placeholder
 * document with a single "root" element and installs the result cell renderer; setData or setXml
 * then replace the model with a UnittestResultTreeModel built from the report document.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.tree;

import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Tree to represent the unittest result
 *
 *
 */
public class UnittestResultTree extends XmlTree {

  public UnittestResultTree() {
    super("Unittest Result", DocumentHelper.createDocument(DocumentHelper.createElement("root")));

    setCellRenderer(new UnittestResultTreeCellRenderer());
  }

  @Override
  public void setData(Object data, String mimeType) {
    // Null data keeps the current model, non-null data must be a dom4j Document or the cast
    // throws, and the mime type is not used.
    if (data != null) {
      setModel(new UnittestResultTreeModel((Document) data));
    }
  }

  @Override
  public void setXml(Document document) {
    setModel(new UnittestResultTreeModel(document));
  }

  @SuppressWarnings("serial")
  public static void main(String[] args) {
    final JFrame frame = new JFrame();
    UnittestResultTree resultTree = new UnittestResultTree();

    Document document = XmlUtil
        .getDocument("/home/user/tmp/unittest_example.report.xml");
    resultTree.setXml(document);
    frame.getContentPane().add(resultTree);

    // Closing the window ends the JVM, since main runs the tree as a standalone viewer.
    class WindowClosingListener extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent evt) {
        frame.dispose();
        System.exit(0);
      }
    }
    frame.addWindowListener(new WindowClosingListener());
    frame.setSize(800, 600);
    frame.setVisible(true);
  }

}
