/*
 * Property-sheet editor that shows a flat button. Clicking it opens the predicates of the current
 * XulAjaxHelp in an XML tree dialog and writes the edited document back unless the dialog was
 * canceled.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.dom4j.Document;

public class XulAjaxHelpEditor extends AbstractPropertyEditor {
  /**
   * One dialog instance is reused for every click on this editor.
   */
  private XmlPanelDialog _xmlEditor = new XmlPanelDialog();
  private XulAjaxHelp _ajax;

  public XulAjaxHelpEditor() {
    _xmlEditor.setTitle(BasePanel.getLangString("XulAjaxHelpEditorTitle"));

    //we put a button into the property sheet
    editor = new JButton();

    ((JButton)editor).setBorder(null);
    ((JButton)editor).setBackground(Color.white);
    ((JButton)editor).setHorizontalAlignment(JButton.LEFT);
    ((JButton)editor).setOpaque(false);
    editor.setFont(editor.getFont().deriveFont(Font.PLAIN));
    ((JButton)editor).addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Without a name there is nothing to filter on, so a warning is shown instead of the
        // dialog.
        if (_ajax.getName()!=null){
          Document help= _ajax.getHelpPredicates();
          _xmlEditor.getXmlPanel().setDocument(help);
          _xmlEditor.getXmlPanel().getTreeComponent().expandAll();
          _xmlEditor.setVisible(true);
          // isCanceled is read after setVisible returns. On accept, setHelpPredicates takes over
          // the dialog's document and a change with null values is fired.
          if (!_xmlEditor.isCanceled()){
            _ajax.setHelpPredicates(_xmlEditor.getXmlPanel().getDocument());
            firePropertyChange(null, null);
          }
        }else{
          IBISMessage.getInstance().showWarning(BasePanel.getLangString("ComponentName"));
        }
      }
    }
      );
  }

  public Object getValue() {
    return _ajax;
  }

  public void setValue(Object value) {
    _ajax = (XulAjaxHelp)value;
  }

}
