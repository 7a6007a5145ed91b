/*
 * A property table editor for an XML element that documents modules, shown as a read-only summary
 * with an edit button. The edit button opens an inner dialog that loads a copy of the current
 * element into an XML panel. When the dialog is accepted, its validation copies the edited root
 * element out, and the editor stores that copy and fires a property change. The renderer shows a
 * warning text on a yellow background for a property whose string form is "0/0".
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Complex editor to edit Element
 * 
 */
public class DocumentationModuleEditor extends ComplexEditor {

  /**
   * The current element; it only changes through setValue with an Element.
   */
  private Element value;

  /**
   * Creates the editor with a visible edit button and a read-only text field.
   */
  public DocumentationModuleEditor() {

    this.getEditButton().setVisible(true);
    this.getEditButton().setEnabled(true);
    this.getTextField().setEditable(false);

  }

  /**
   * opens the dialog
   */
  protected void editDialog() {
    DocumentationModuleDialog dialog = new DocumentationModuleDialog(getOwner());
    // The dialog works on a copy of this element, so cancelling leaves the stored element
    // untouched.
    dialog.setValue((Element) getValue());
    dialog.pack();
    dialog.setLocationRelativeTo(getOwner());
    // The size is set after pack, so the dialog opens at 800 by 600 whatever its preferred size.
    dialog.setSize(800, 600);
    dialog.setVisible(true);
    if (dialog.isCanceled()) {
      return;
    }
    setValue(dialog.getValue());
    this.firePropertyChange(null, dialog.getValue());
  }

  @Override
  protected void openDialog() {
    // Not used
  }

  public Object getValue() {
    return this.value;
  }

  public void setValue(final Object value) {
    // Values that are not Elements are ignored, keeping the previous element and text.
    if (value instanceof Element) {
      this.value = ((Element) value);

      this.getTextField().setText(TasklistsProperty.getViewString(this.value));
    }
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    DocumentationModuleProperty prop = (DocumentationModuleProperty) ((PropertySheetTableModel.Item) table
        .getValueAt(row, 0)).getProperty();

    getTextField().setEditable(prop.isEditable());
    getTextField().setBorder(null);
    // A property whose string form is exactly "0/0" is shown as an invalid module, in yellow,
    // instead of its text.
    if (("0/0").equals(prop.toString())) {
      getTextField().setBackground(Color.yellow);
      getTextField().setText(BasePanel.getLangString("InvalidConfigurationModule"));
    } else {
      getTextField().setBackground(
          ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
      getTextField().setText(prop.toString());
    }

    return editor;
  }

  protected static class DocumentationModuleDialog extends AbstractDialog {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    private XmlPanel xmlPanel;

    /** after the validate it is a copy of the value */
    private Element valueAfterValidate;

    public DocumentationModuleDialog(Component pOwner) {
      super(pOwner);
      buildDialog();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("DocumentationModulePropertyEditorTitle");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }


    @Override
    public String getHelpIdentifier() {
      return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return xmlPanel;
    }

    @Override
    protected boolean validateDialog() {
      try {
        // A copy of the edited root element is taken so the value stays stable after the XML panel
        // is destructed.
        this.valueAfterValidate = xmlPanel.getDocument().getRootElement().createCopy();
      } catch (Exception t) {
        // Any failure while reading the document falls back to the default element, so validation
        // always succeeds.
        this.valueAfterValidate = DocumentationModuleProperty.createDefault();
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);

      xmlPanel = new XmlPanel("DocumentationModules");
      panel.add(xmlPanel, BorderLayout.CENTER);

      return panel;
    }

    /**
     * xmlPanel is created in createInputPane, so this must be called after the input pane exists;
     * a null element is replaced by the default.
     */
    public void setValue(Element element) {
      if (element == null) {
        element = DocumentationModuleProperty.createDefault();
      }
      // The element is copied into a new document so the panel's edits don't change the caller's
      // element.
      xmlPanel.setDocument(DocumentHelper.createDocument(element.createCopy()));
    }

    public Element getValue() {
      return this.valueAfterValidate;
    }

    @Override
    protected void destruct() {
      super.destruct();
      // The XML panel is released and cleared along with the dialog.
      xmlPanel.destruct();
      xmlPanel = null;
    }

    @Override
    public String getComponentName() {
      return "DocumentationModuleName";
    }

  }

}
