/*
 * Edits an I18NValues map of ExternalDocument entries. The text field shows the null-key
 * document's application profile, followed by its optional name or else its parameter. The edit
 * button lets the dialog work on a deep copy, so cancelling leaves the current map untouched. The
 * open button hands the null-key document to ApplicationProfileHelper from a SwingWorker. setValue
 * keeps prop and the open button in step with the null-key entry, and openDialog reads prop.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.i18n.I18NValues;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.JTable;

public class I18NExternalDocumentEditor extends I18NAbstractObjectEditor<ExternalDocument>  implements I_IBISComponent {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(I18NExternalDocumentEditor.class);
  /**
   * The default component name, which setComponentName can replace.
   */
  private String componentName = "ExternalDocument";

  /**
   * Document of the null-key entry, used by openDialog. setValue assigns it, or sets it to null
   * when no such entry exists.
   */
  private ExternalDocument prop;

  /**
   * Unlike the base constructor, this one also shows the open button. Its enabled state is then
   * controlled by setValue.
   */
  public I18NExternalDocumentEditor() {
    getTextField().setEditable(false);
    getTextField().setBorder(null);
    // enable the buttons
    getEditButton().setEnabled(true);
    getEditButton().setVisible(true);
    getOpenButton().setVisible(true);
    getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
  }

  /**
   * Edits the input dialog and sets the new value.
   */
  protected void editDialog() {
    // The dialog gets a deep copy of the map, so edits made before cancelling never reach myValue
    // and no change event fires.
    I18NExternalDocumentEditorDialog myDialog = ((I18NExternalDocumentEditorDialog) createDialog());
    
    @SuppressWarnings("unchecked")
    I18NValues<String, ExternalDocument> newValues = DeepCopy.copy(myValue);
    myDialog.setValue(newValues);
    myDialog.pack();
    myDialog.setLocationRelativeTo(getOwner());
    myDialog.setVisible(true);
    
    if (myDialog.isCanceled())
      return;

    // The old map is captured before setValue replaces it, so listeners receive both.
    Object old = myValue;
    setValue(myDialog.getValue());
    firePropertyChange(old, myValue);
  }

  protected void openDialog() {
    // A parameter starting with http: or https: is used as a URL. Anything else is taken as a file
    // path and turned into a file URL from its absolute path. Any failure, including a null prop,
    // is only logged.
    new SwingWorker(false) {
      
      URL url;

      @Override
      public Object construct() {
        try {
          if (!(prop.getParameter().startsWith("http:") || (prop.getParameter().startsWith("https:")))) {
            File filePath = new File(prop.getParameter());
            url = filePath.toURI().toURL();
          } else {
            url = new URL(prop.getParameter());
          }
          ApplicationProfileHelper.runProfileUI(prop.getApplicationProfile(), url, false);
        } catch (Exception e) {
          I18NExternalDocumentEditor.Tracer.log(e);
        }
        return null;
      }
    }.start();
  }
  

  /**
   * Set the value to the editor.
   * 
   * @param value
   *          The value to set.
   */
  public void setValue(Object value) {
    // Unlike the base class, null is accepted here and clears the text, prop and open button.
    // Other types are ignored.
    if (value == null || value instanceof I18NValues) {
      myValue = (I18NValues<String, ExternalDocument>) value;
      
      if (myValue == null || myValue.get(null) == null) {
        getTextField().setText("");
        prop = null;
        getOpenButton().setEnabled(false);
      } else {
        // prop is set and the open button enabled here. The empty branch clears both.
        prop = myValue.get(null);
        
        // Example: profile "Viewer" with optional name "Manual" shows "Viewer: Manual". Without an
        // optional name, the parameter is shown instead. A null profile starts the text with ": ".
        StringBuffer buf = new StringBuffer(prop.getApplicationProfile() == null ? "" : prop.getApplicationProfile());
        
        if (StringUtil.isSet(prop.getParameterOptionalName())) {
          buf.append(": ");
          buf.append(prop.getParameterOptionalName());
        } else if (StringUtil.isSet(prop.getParameter())) {
          buf.append(": ");
          buf.append(prop.getParameter());
        }
        getTextField().setText(buf.toString());
        
        getOpenButton().setEnabled(true);
      }

    }
  }

  /**
   * The renderer reuses the editor component. setValue refreshes the text, prop and open button,
   * then the row colour is applied.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column) {
    setValue(value);
    getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
    return editor;

  }

  /**
   * Each call builds a new dialog owned by this editor's owner.
   */
  public AbstractDialog createDialog() {
    return new I18NExternalDocumentEditorDialog(getOwner(), true);
  }


  /**
   * The name under which this editor is identified as a component.
   */
  public String getComponentName() {
    return componentName ;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

}
