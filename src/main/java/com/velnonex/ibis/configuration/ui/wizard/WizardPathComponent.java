/*
 * Holds one entry of the wizard's navigation path: a panel name, its component, and two flags, set
 * only from within the package, marking the current panel and the final panel.
 * WizardNavigationTree reads these flags to pick the selected node and to decide whether to append
 * "...".
 */
package com.velnonex.ibis.configuration.ui.wizard;

import java.awt.Component;

public class WizardPathComponent {

  private final String panelName;
  private final Component component;
  private boolean isCurrent;
  private boolean isLast;

  public WizardPathComponent(String panelName, Component component) {
    this.panelName = panelName;
    this.component = component;
  }

  public String getPanelName() {
    return panelName;
  }

  public Component getComponent() {
    return component;
  }

  public boolean isCurrent() {
    return isCurrent;
  }

  public boolean isLast() {
    return isLast;
  }

  protected void setCurrent(boolean isCurrent) {
    this.isCurrent = isCurrent;
  }

  protected void setLast(boolean isLast) {
    this.isLast = isLast;
  }

}
