package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Hashtable;

/**
 * This panel is responsible for displaying all the panels in the wizard (i.e.
 * all the tabs) on its CardLayout.
 * 
 */
public class WizardDeckPanel extends CardLayoutPanel {

  /**
   * -1 means no panel has been added yet. The value is incremented only for new names, so it
   * equals the number of added panels minus one.
   */
  protected int index = -1;

  /**
   * @see Wizard The wizard that owns this panel
   */
  protected Wizard wizard;

  /**
   * Wizard panels that are added should be the ones extending
   * {@link WizardBasePanel}
   */
  protected Hashtable<String, Component> wizardPanels;

  /**
   * Used for storing information about wizard panels that were initialized
   **/
  protected Hashtable<String, Boolean> wizardPanelsState;

  /**
   * Whether the wizard layout is disabled.
   */
  private boolean layoutUpdateDisabled = false;

  /**
   * @param wizard
   *          The wizard to which this panel will be added
   */
  public WizardDeckPanel(Wizard wizard) {
    super();

    this.wizard = wizard;
    this.wizardPanels = new Hashtable<>();
    this.wizardPanelsState = new Hashtable<>();
    this.setComponentName("WizardDeckPanel");
  }

  /**
   * @param name
   *          The name of the wizard panel
   * @param panel
   *          the panel that should be added to the wizard
   */
  public void addPanel(String name, Component panel) {
    // Only the first added panel becomes the manager's first and current panel.
    if (this.index < 0) {
      this.wizard.getManager().setFirst(name);
      this.wizard.getManager().setCurrent(name);
    }

    // A duplicate name is ignored completely: the existing panel stays, and neither the card
    // layout nor the manager changes.
    if (!this.wizardPanels.containsKey(name)) {
      this.wizard.getManager().addToAvailable(name);
      super.addCard(panel, name);
      this.wizardPanels.put(name, panel);
      // FALSE means not yet initialized. setPanel initializes the panel lazily the first time it
      // is shown.
      this.wizardPanelsState.put(name, Boolean.FALSE);
      this.index++;
    }
  }

  /**
   * 
   * @param name
   *          Name of the panel to retrieve
   * @return the panel that has been added to the wizard with this name.
   */
  public Component getAddedPanel(String name) {
    return this.wizardPanels.get(name);
  }

  /**
   * Retrieves the component that has been added to the wizard with the given
   * name.
   * 
   * @param name
   *          The name of the wizard panel
   * @return the component that is associated with this name.
   */
  public Component getComponent(String name) {
    return this.wizardPanels.get(name);
  }

  /**
   * Switch the visibility of the panel identified by the given name to TRUE.<br>
   * In addition this method initializes and prepares the panel-instance (if this
   * panel inherits from WizardBasePanel) before showing it.<br>
   * 
   * During the method execution the prepare-methods will be executed in the
   * following order, corresponding to the 3 phases of looking at the wizard
   * life-cycle: <br>
   * <ol>
   * <li>Before showing: {@link WizardBasePanel#prepareBeforeShow()}</li>
   * <li>Management of panel Visibility</li>
   * <li>After showing : {@link WizardBasePanel#prepareAfterShow()}</li>
   * </ol>
   * <p>
   * If {@link #setLayoutUpdateDisabled(boolean)} is called with <code>true</code>,
   * the method execution will skip the 2nd phase.
   * </p>
   * 
   * @param name
   *          The identification-String for the panel that must be shown.
   */
  public final void setPanel(String name) {
    // A name that is not set does nothing; the current panel is left unchanged.
    if (StringUtil.isSet(name)) {
      // Initialize panel if needed:
      if (!this.isWizardPanelInitialized(name)) {
        // initialize() runs only once per WizardBasePanel. Other components are never marked as
        // initialized, but they are skipped by the instanceof checks.
        this.initializeWizardPanel(name);
      }

      // 1. PHASE (BEFORE SHOW):
      this.prepareWizardPanelComponentsBeforeShow(name);

      // Set panel as current panel in the wizard:
      this.wizard.getManager().setCurrent(name);

      // 2. PHASE: Panel Visibility
      // Make the given panel visible in the wizard, unless layout updates are
      // disabled:
      if (!this.layoutUpdateDisabled) {
        // With layout updates disabled, the manager's current panel still changes and both prepare
        // hooks still run, but the visible card stays the same.
        this.showCard(name);
      }

      // 3. PHASE (AFTER SHOW):
      this.prepareWizardPanelComponentsAfterShow(name);
    }
  }

  /**
   * @param value
   *          <code>true</code> - Disables {@link #showCard(String)}<br>
   *          <code>false</code> - Enables {@link #showCard(String)}<br>
   */
  void setLayoutUpdateDisabled(boolean value) {
    this.layoutUpdateDisabled = value;
  }

  /**
   * Release all allocation of resources on the wizard panel. <br>
   */
  public void destructWizardPanels() {
    // Call destruct for all added wizard panels that are of the expected type:
    for (Component panel : this.wizardPanels.values()) {
      if (panel instanceof WizardBasePanel) {
        ((WizardBasePanel) panel).destruct();
      }
    }
  }

  /**
   * @param name
   *          the name of the wizard panel
   * @return true if and only if the panel with the given name was already
   *         initialized
   */
  private boolean isWizardPanelInitialized(String name) {
    // This is a reference comparison. It holds because only the Boolean constants are stored, and
    // an unknown name yields null, which gives false.
    return this.wizardPanelsState.get(name) == Boolean.TRUE;
  }

  /**
   * Initialize the wizard panel with the given name. This method should only be
   * called once per panel.
   * 
   * @param name
   *          The name of the wizard panel
   */
  private void initializeWizardPanel(String name) {
    Component c = this.getComponent(name);

    if (c instanceof WizardBasePanel) {
      // Call initialize of the contained wizard:
      ((WizardBasePanel) c).initialize();

      this.wizardPanelsState.put(name, Boolean.TRUE); // update wizard status
    }
  }

  /**
   * This runs before the manager's current panel is switched to this name.
   */
  private void prepareWizardPanelComponentsBeforeShow(String name) {
    Component c = this.getComponent(name);

    if (c instanceof WizardBasePanel) {
      // Call prepareBeforeShow of the contained wizard:
      ((WizardBasePanel) c).prepareBeforeShow();
    }
  }

  /**
   * This runs after the card is shown, or after that step is skipped when layout updates are
   * disabled.
   */
  private void prepareWizardPanelComponentsAfterShow(String name) {
    Component c = this.getComponent(name);

    if (c instanceof WizardBasePanel) {
      // Call prepareAfterShow of the contained wizard:
      ((WizardBasePanel) c).prepareAfterShow();
    }
  }
}
