/*
 * Wizard panel for choosing which registered cryptography handler a module uses, stored under the
 * "Type" property. The constructor takes the registered handlers from
 * CryptographerHandlerConfiguration, sorted by localized title, and keeps the default handler as
 * fallback. createPane fills a combo box with the handler types, shows their titles through
 * MyCellRenderer, and on each selection routes the wizard either to that handler's own panel or
 * straight to finish. In edit and view modes setFields loads the stored type, and savePanel writes
 * the selection back to the model.
 */
package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class CryptographerWizardPanel extends ConnectorWizardBasePanel {
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(CryptographerWizardPanel.class);

  private static final String PROPERTY_KEY_TYPE = "Type";

  private final List<CryptographerHandlerClientInfo> handlerClientInfos;
  private final CryptographerHandlerClientInfo fallbackClientInfo;
  private IBISJComboBox myType;


  public CryptographerWizardPanel() {
    super();
    setTitle(this.getLangString("CryptographerTitle"));
    setDescription(this.getLangString("CryptographerDesc"));
    // Sorting by the localized title makes the combo order match the text the user reads; the cast
    // keeps only the client info, since the panel never calls handle().
    handlerClientInfos = CryptographerHandlerConfiguration.getHandlers().stream()
            .sorted(Comparator.comparing(handler -> getLangString(handler.getTitleMessageKey())))
            .map(e -> (CryptographerHandlerClientInfo) e)
            .toList();
    fallbackClientInfo = CryptographerHandlerConfiguration.getDefaultHandlerClientInfo();
  }

  @Override
  public void initializePanel() {
    Tracer.debug("initializePanel()");

    JPanel pane = new JPanel();
    pane.setLayout(new BorderLayout());

    pane.add(createPane(), BorderLayout.CENTER);

    add(pane);

  }

  private JPanel createPane() {
    Tracer.debug("createPane()");

    // The combo items are the raw type strings, not titles; the renderer turns each into its
    // localized title, and savePanel stores the string as is.
    myType = (IBISJComboBox) IBISComponentFactory.createComboBox(getSupportedHandlerTypes().toArray()).withName(PROPERTY_KEY_TYPE);
    myType.setRenderer(new MyCellRenderer());
    // A handler whose getWizardPanelClass is empty has no page of its own, so the Optional chain
    // ends empty and the wizard is set to finish after this panel.
    myType.addItemListener(itemEvent -> {
      this.handlerClientInfos.stream()
              .filter(clientInfo -> clientInfo.getType().equals(itemEvent.getItem()))
              .map(CryptographerHandlerClientInfo::getWizardPanelClass)
              .flatMap(Optional::stream)
              .findFirst()
              .map(Class::getName)
              .ifPresentOrElse(this::setNextWizardPanel, this::setFinishWizardPanel);
    });

    // Routing for the fallback is set directly because the item listener only reacts to selection
    // changes, and the initial selection may raise none.
    this.fallbackClientInfo
            .getWizardPanelClass()
            .map(Class::getName)
            .ifPresentOrElse(this::setNextWizardPanel, this::setFinishWizardPanel);
    this.myType.setSelectedItem(this.fallbackClientInfo.getType());

    DialogGroupPanel typePanel = new DialogGroupPanel(getLangString("CryptographerTypeTitle"));

    typePanel.addAsRow(myType);

    return typePanel;

  }

  private void setNextWizardPanel(final String wizardPanelCanonicalName) {
    getSequenceManager().setNext(CryptographerWizardPanel.class.getName(), wizardPanelCanonicalName);
  }

  private void setFinishWizardPanel() {
    getSequenceManager().setNextFinish(CryptographerWizardPanel.class.getName());
  }

  @Override
  public void prepareComponents() {
  }

  @Override
  public void prepareElementsForModeNew() {
    Tracer.debug("prepareElementsForModeNew()");
  }

  @Override
  public void prepareElementsForModeEdit() {
    Tracer.debug("prepareElementsForModeEdit()");
    // Edit and view modes load the stored type; new mode keeps the fallback chosen in createPane.
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  @Override
  public WizardErrors validatePanel() {
    Tracer.debug("validatePanel()");
    return null;
  }

  private void setFields() {
    Tracer.debug("setFields()");

    ModulePropertyHandler model = getModel();

    // A missing property or a type that no registered handler reports falls back to the default
    // handler instead of leaving the combo on an invalid item.
    if (!getSupportedHandlerTypes().contains(model.getProperty(PROPERTY_KEY_TYPE))) {
      myType.setSelectedItem(this.fallbackClientInfo.getType());
    } else {
      myType.setSelectedItem(model.getProperty(PROPERTY_KEY_TYPE));
    }
  }

  private void savePanel(ModulePropertyHandler model) {
    // The cast holds because every combo item comes from getSupportedHandlerTypes.
    model.setProperty(PROPERTY_KEY_TYPE, (String) myType.getSelectedItem());
  }

  @Override
  public void savePanel() {
    Tracer.debug("savePanel()");
    savePanel(getModel());
  }

  /**
   * Built anew on each call from handlerClientInfos, so it follows the sorted title order.
   */
  private List<String> getSupportedHandlerTypes() {
    return handlerClientInfos.stream().map(CryptographerHandlerClientInfo::getType).toList();
  }

  // inner classes

  private class MyCellRenderer extends BasicComboBoxRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // The text from super is replaced by the localized title of the handler with this type; a
      // value that matches no handler keeps the text set by super.
      handlerClientInfos.stream()
              .filter(clientInfo -> clientInfo.getType().equals(value))
              .map(CryptographerHandlerClientInfo::getTitleMessageKey)
              .forEach(titleMessageKey -> setText(getLangString(titleMessageKey)));
      return this;
    }
  }

}
