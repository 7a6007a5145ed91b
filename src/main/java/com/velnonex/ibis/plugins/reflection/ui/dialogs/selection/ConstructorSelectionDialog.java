/*
 * Lists the constructors of a named class, and optionally its static fields, so the user can pick
 * exactly one of them. The entries come from ReflectionServerUtil as colon-separated strings. They
 * are sorted and turned into ConstructorListElement and StaticFieldElement rows under header rows,
 * in the list inherited from MethodSelectionDialog. prepareComponent replaces the inherited method
 * listing, and validateDialog only insists on a selection when the list has rows.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.ListSelectionModel;

/**
 * Dialog to select a constructor of a class.
 *
 *
 */
public class ConstructorSelectionDialog extends MethodSelectionDialog {

  /**
   * Both fields are assigned only after the superclass constructor has returned. When that
   * constructor calls prepareComponent, this override sees the defaults, so the first pass lists
   * no static fields.
   */
  private boolean fShowStaticFields = false;
  private String fSelectedValue = "";

  public ConstructorSelectionDialog(Component parent, String className) throws VelnonexException {
    this(parent, className, false, "");
  }

  public ConstructorSelectionDialog(Component parent, String className, boolean showStaticFields,
      String value) throws VelnonexException {
    // The superclass constructor already builds the dialog and runs this class's prepareComponent
    // once. The explicit call after the fields are assigned rebuilds the list with the requested
    // static-field option and preselection.
    super(parent, className);
    fShowStaticFields = showStaticFields;
    fSelectedValue = value;
    setTitle(getDialogTitle());
    prepareComponent();
  }

  @Override
  protected String getDialogDescription() {
    return ReflectionConnectorClient.getLangString("ConstructorSelectionDialog.Description", new String[] {getClassName()});
  }

  @Override
  protected String getDialogTitle() {
    return ReflectionConnectorClient.getLangString("ConstructorSelectionDialog.Title");
  }

  @Override
  protected void prepareComponent() throws VelnonexException {
    // Single selection replaces the multiple selection that MethodSelectionDialog sets on the
    // list.
    getListComponent().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    if (StringUtil.isNotSet(getClassName())) {
      // className not set
      return;
    }
    // Clearing first keeps the second prepareComponent run from appending its rows after those of
    // the first run.
    getListModel().clear();
    String[] constructors = ReflectionServerUtil.getConstructorList(getClassName());
    if ((constructors != null) && (constructors.length > 0)) {
      Arrays.sort(constructors);
      getListModel()
          .appendEntry(
              getListSeparatorElement(ReflectionConnectorClient.getLangString("ConstructorSelectionDialog.List.Label.Constructors")));
      for (String constructor : constructors) {
        getListModel().appendEntry(new ConstructorListElement(constructor));
      }
    }
    // A field whose name equals fSelectedValue is remembered so it can be selected once all rows
    // exist; if several fields match, the last one wins.
    if (showStaticFields()) {
      // examine static fields
      StaticFieldElement selectElement = null;
      String[] staticFields = ReflectionServerUtil.getStaticFieldList(getClassName());
      if ((staticFields != null) && (staticFields.length > 0)) {
        Arrays.sort(staticFields);
        getListModel()
            .appendEntry(
                getListSeparatorElement(ReflectionConnectorClient.getLangString("ConstructorSelectionDialog.List.Label.StaticFields")));
        for (String staticField : staticFields) {
          StaticFieldElement element = new StaticFieldElement(staticField);
          if (element.getName().equals(fSelectedValue)) {
            selectElement = element;
          }
          getListModel().appendEntry(element);
        }
      }
      if (selectElement != null) {
        int idx = getListModel().indexOf(selectElement);
        // The row is selected only when the model finds the element; otherwise the list is left
        // without a selection.
        if (idx != -1) {
          // select static field
          getListComponent().getSelectionModel().setSelectionInterval(idx, idx);
        }
      }
    }
  }

  private boolean showStaticFields() {
    return fShowStaticFields;
  }

  @Override
  protected boolean validateDialog() {
    int listCount = getListComponent().getModel().getSize();
    if ((listCount > 0) && ((getListComponent().getSelectedIndex() == -1))) {
      // no selection
      String message = ReflectionConnectorClient.getLangString("ConstructorSelectionDialog.Error.NoConstructorSelected");
      IBISMessage.getInstance().showError(this, message);
      return false;
    }
    return true;
  }

}
