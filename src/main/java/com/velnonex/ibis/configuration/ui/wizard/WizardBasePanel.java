package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.ui.NoHorizontalScrollingPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.ComplexLookupModuleWizardPanel;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Base class for the panels shown in a {@link Wizard}.
 */
@SuppressWarnings("serial")
public abstract class WizardBasePanel extends IBISJPanel {

  /**
   * Signals if this panel allows navigation to the next wizard panel.
   */
  @Deprecated
  protected boolean canMoveForward = true;

  /**
   * Signals if this panel allows navigation to the previous wizard panel.
   */
  @Deprecated
  protected boolean canMoveBackward = true;

  /**
   * Created on the first addWizardPanel call, and only when the wizard shows title panels. Until
   * then the setters below only store their values in the fields.
   */
  private DialogTitlePanel titlePanel;

  /**
   * Used instead of titlePanel when the wizard hides title panels. It shows only the warning, and
   * is visible only while a warning is set.
   */
  private DialogTitlePanel warningPanel;

  // Fields for storing settings of the DialogTitlePanel:

  private String title = "";

  private String description = "";

  private String warning = "";

  private ImageIcon imageIcon = null;

  /**
   * @see WizardBasePanel#getParentFrame()
   */
  private Frame myParentFrame = null;

  /**
   * Constructor
   */
  public WizardBasePanel() {
    // Use BorderLayout:
    setLayout(new BorderLayout());
  }

  // ***********************
  // Settings of the title:
  // ***********************

  /**
   * Sets the title of the wizard-panel.
   * 
   * @param value
   */
  public void setTitle(String value) {
    // The value is stored even while titlePanel is null, so addWizardPanel can apply it when the
    // title panel is created later.
    this.title = value;
    if (this.titlePanel != null) {
      this.titlePanel.setTitle(value);
    }
  }

  /**
   * @return the title of the wizard-panel.
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * Sets the description of the wizard-panel.
   * 
   * @param value
   */
  public void setDescription(String value) {
    this.description = value;
    if (this.titlePanel != null) {
      this.titlePanel.setDescription(value);
    }
  }

  /**
   * @return the description of the wizard-panel.
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Sets the warning-text of the wizard-panel.
   * 
   * @param value
   */
  public void setWarning(String value) {
    // The warning goes to whichever of the two panels exists.
    this.warning = value;
    if (this.titlePanel != null) {
      this.titlePanel.setWarning(value);
    }
    if (this.warningPanel != null) {
      this.warningPanel.setWarning(value);
      // Clearing the warning hides the warning strip; setting a non-empty warning shows it again.
      this.warningPanel.setVisible(StringUtil.isSet(value));
    }
  }

  /**
   * @return the warning-text of the wizard-panel.
   */
  public String getWarning() {
    return this.warning;
  }

  /**
   * Sets the icon shown in the title of the wizard-panel.
   * 
   * @param value
   */
  public void setImageIcon(ImageIcon value) {
    this.imageIcon = value;
    if (this.titlePanel != null) {
      this.titlePanel.setImageIcon(this.imageIcon);
    }
  }

  /**
   * @return the icon shown in the title of the wizard-panel.
   */
  public ImageIcon getImageIcon() {
    return this.imageIcon;
  }

  // *******************************************************
  // Overwritten methods for adding a Panel to the wizard:
  // *******************************************************

  /**
   * This method overwrites the JPanels method <b>add(Component)</b>.<br>
   * This class adds the <b>JPanel-parameter</b> to the <b>NORTH</b> of the
   * wizard-panel's content area.<br>
   * 
   * @param contentPanel
   *          a instance of JPanel. All other object-types are not allowed and
   *          will throw a IllegalArgumentException.
   */
  @Override
  public Component add(Component contentPanel) {
    // Only a JPanel is accepted here; any other component throws. The inherited add(Component,
    // Object) is not overridden, so calls that pass a layout constraint bypass this check.
    if (contentPanel instanceof JPanel) {
      addWizardPanel((JPanel) contentPanel, BorderLayout.NORTH, false);
    }
    else {
      throw new IllegalArgumentException("Only JPanel is allowed as argument!");
    }
    return contentPanel;
  }

  /**
   * Add the contentPanel to the NORTH of the wizard-panel
   * 
   * @param contentPanel
   */
  public void add(JPanel contentPanel) {
    addWizardPanel(contentPanel, BorderLayout.NORTH, false);
  }

  /**
   * Add the contentPanel to the CENTER of the wizard-panel
   * 
   * @param contentPanel
   */
  public void addCentered(JPanel contentPanel) {
    addWizardPanel(contentPanel, BorderLayout.CENTER, false);
  }

  /**
   * Add the contentPanel to the CENTER of the wizard-panel.<br>
   * The contentPanel will receive a scroll-panel container.
   * 
   * @param contentPanel
   */
  public void addScrollable(JPanel contentPanel) {
    addWizardPanel(contentPanel, BorderLayout.CENTER, true);
  }

  /**
   * Add the contentPanel to the borderLayout-position of the wizard-panel
   * determined by borderLayoutConstraint.
   * <ul>
   * <li>Uses the default border for the contentPanel, which is: 10 pixels on each
   * side</li>
   * <li>addWizardPanel(contentPanel, borderLayoutConstraint, withScrollPane, new
   * EmptyBorder(10,10,10,10))</li>
   * </ul>
   * 
   * @param contentPanel
   * @param borderLayoutConstraint
   *          see {@link BorderLayout}
   * @param withScrollPane
   *          if TRUE the contentPanel will receive a scroll-panel container
   * @see #addWizardPanel(JPanel, String, boolean, Border)
   */
  protected void addWizardPanel(JPanel contentPanel,
      String borderLayoutConstraint, boolean withScrollPane) {
    // The default border is 10 pixels on each side.
    EmptyBorder border = new EmptyBorder(10, 10, 10, 10);
    addWizardPanel(contentPanel, borderLayoutConstraint, withScrollPane, border);
  }

  /**
   * <p>
   * Encapsulates and adds the contentPanel to <b>this</b> wizard-panel.
   * </p>
   * <p>
   * Step 1: <br>
   * Adds the <b>titlePanel</b> (if the wizard shows title panels) or else the
   * <b>warningPanel</b> to the NORTH of this wizard-panel.
   * </p>
   * <p>
   * Step 2: <br>
   * If the parameter <b>withScrollPane=true</b> then this method puts the
   * contentPanel into a <b>JScrollPane</b> and adds this scroll pane to the
   * <b>center</b> of this wizard-panel.<br>
   * Else the contentPanel is added at borderLayoutConstraint to an internal
   * panel, which is added to the center of this wizard-panel.
   * </p>
   * 
   * @param contentPanel
   * @param borderLayoutConstraint
   *          see {@link BorderLayout}
   * @param withScrollPane
   *          if TRUE the contentPanel will receive a scroll-panel container
   * @param contentPanelBorder
   *          a border for the contentPanel
   */
  protected void addWizardPanel(JPanel contentPanel,
      String borderLayoutConstraint, boolean withScrollPane,
      Border contentPanelBorder) {

    // getWizard() works only once this panel sits inside the wizard's component tree. Calling this
    // method before the panel is added fails.
    if (getWizard().isShowWizardTitlePanel()) {
      // Keep it usable for further use (edit and view mode)
      if (this.titlePanel == null) {
        // The title panel is built once and reused, so a later call refreshes it instead of adding
        // a second one to NORTH.
        this.titlePanel = new DialogTitlePanel(getTitle(), getDescription(),
            getImageIcon());
        this.titlePanel.setWarning(getWarning());
        // This uses the inherited add(Component, Object), not the overridden add(Component), so
        // the JPanel check is not applied to the title panel.
        this.add(this.titlePanel, BorderLayout.NORTH);
      }
      else {
        // Refresh the existing title panel with the current settings:
        this.titlePanel.setTitle(getTitle());
        this.titlePanel.setDescription(getDescription());
        this.titlePanel.setImageIcon(getImageIcon());
        this.titlePanel.setWarning(getWarning());
      }
    }
    else {
      if (this.warningPanel == null) {
        // Title and description stay empty; this panel is used only for its warning.
        this.warningPanel = new DialogTitlePanel("", "");
        this.add(this.warningPanel, BorderLayout.NORTH);
      }
      this.warningPanel.setWarning(getWarning());
      this.warningPanel.setVisible(StringUtil.isSet(getWarning()));
    }

    // Each call adds a new component at CENTER. BorderLayout lays out only the most recently added
    // component per region, so repeated calls replace the visible content, while earlier wrappers
    // remain children of this panel.
    if (withScrollPane == true) { // Add scrollPane
      JScrollPane scrollPane = ScrollPaneFactory
          .createScrollPane(contentPanel);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setBorder(contentPanelBorder);
      // Use the inherited add(Component, Object) to
      // add the scrollPane to this wizard-panel
      add(scrollPane, BorderLayout.CENTER);
    }
    else { // Add panel directly
      // The wrapper fills CENTER, and the content sits inside it at borderLayoutConstraint. With
      // NORTH, the content keeps its preferred height at the top instead of stretching.
      IBISJPanel panel = new NoHorizontalScrollingPanel(new BorderLayout());
      panel.setBorder(contentPanelBorder);
      panel.add(contentPanel, borderLayoutConstraint);
      add(panel, BorderLayout.CENTER);
    }
  }

  // ******************
  // Utility methods:
  // ******************

  /**
   * @return the wizard that owns this panel
   */
  public Wizard getWizard() {
    // This assumes the wizard is exactly two levels up (the wizard, then the deck panel, then this
    // panel). It throws if the panel is not yet added or is nested differently.
    return (Wizard) getParent().getParent();
  }

  /**
   * @return the sequence manager of this wizard
   */
  public WizardSequenceManager getSequenceManager() {
    return this.getWizard().getManager();
  }

  /**
   * @return the wizard navigator, allowing to switch panels
   */
  protected WizardNavigator getNavigator() {
    return this.getWizard().getNavigator();
  }

  // *********************************************
  // Methods that enable the initialization phase
  // *********************************************

  /**
   * Entry point for initializing the panel. It calls {@link #initializePanel()},
   * {@link #postInitializePanel()} and {@link #prepareElementsForCurrentMode()}.
   */
  public void initialize() {
    // Order matters: initializePanel builds the components, postInitializePanel may then access
    // them, and the mode hooks and initial focus come last.
    initializePanel();
    postInitializePanel();
    prepareElementsForCurrentMode();
  }

  /**
   * Method to be implemented for initializing the panel
   */
  protected abstract void initializePanel();

  /**
   * This method will be called after calling {@link #initializePanel()} but before
   * calling {@link #prepareElementsForCurrentMode()}.<br>
   * In this method it is possible to access sub-components, which has been
   * initialized in {@link #initializePanel()}.
   */
  protected void postInitializePanel() {
    // Do nothing by default
  }

  /**
   * Method to be called for preparing the panel in dependency of the actual mode
   * {@link #isModeNew()}, {@link #isModeEdit()} and {@link #isModeView()}
   */
  private void prepareElementsForCurrentMode() {
    // Modes are checked in the order NEW, EDIT (which includes COPY), then VIEW. If none matches,
    // no mode hook runs, but the initial focus is still set.
    if (isModeNew()) {
      prepareElementsForModeNew();
    }
    else if (isModeEdit()) {
      prepareElementsForModeEdit();
    }
    else if (isModeView()) {
      prepareElementsForModeView();
    }
    // Focus is requested only after the mode hooks, so it lands on the component as the mode left
    // it.
    setInitialFocus();
  }

  /**
   * This method sets the focus to first focusable component in this panel.<br>
   * For customization, please see {@link #getFirstFocusComponent()}.
   */
  private void setInitialFocus() {
    Component focusComponent = getFirstFocusComponent();

    if (focusComponent != null) {
      ComponentUtils.requestFocus(focusComponent);
    }
  }

  /**
   * Override this method in order to set the initial focus in this panel. Return
   * null for no initial focus.
   * 
   * @return the first component which should get the initial focus.
   */
  protected Component getFirstFocusComponent() {
    return null;
  }

  /**
   * Method to be implemented for making the panel specific for the "NEW" mode
   */
  public void prepareElementsForModeNew() {
    // Do nothing by default
  }

  /**
   * Method to be implemented for making the panel specific for the "EDIT" mode
   */
  public void prepareElementsForModeEdit() {
    // Do nothing by default
  }

  /**
   * Method to be implemented for making the panel specific for the "VIEW" mode
   */
  public void prepareElementsForModeView() {
    // Do nothing by default
  }

  // **************************************************
  // Methods that enable the presentation phase:
  // **************************************************

  /**
   * Entry point for preparing actions done before showing the panel. It calls:
   * <ul>
   * <li>{@link #prepareComponents()}</li>
   * <li>{@link #setNextPanel()}</li>
   * <li>Calls {@linkplain #disableComponentsInModeView()} if mode is VIEW</li>
   * </ul>
   */
  public void prepareBeforeShow() {
    // In VIEW mode the disabling runs after prepareComponents, so anything prepareComponents
    // enabled is disabled again.
    prepareComponents();
    setNextPanel();
    if (isModeView()) {
      disableComponentsInModeView();
    }
  }

  /**
   * Disables all components in the panel, except those of a contained
   * TestConnectionPanel. For excluding further components, override.
   */
  protected void disableComponentsInModeView() {
    // Disable everything first, then re-enable the test connection panel. In the reverse order the
    // test connection panel would end up disabled too.
    ComponentUtils.setEnableComponents(this, false);

    // A contained ComplexLookupModuleWizardPanel is additionally made non-editable, on top of
    // being disabled.
    ComplexLookupModuleWizardPanel cltLookupPanel = ComponentUtils
        .getComponent(this, ComplexLookupModuleWizardPanel.class);
    if (cltLookupPanel != null) {
      cltLookupPanel.setEditable(false);
    }

    Component testConnectionPanel = ComponentUtils.getComponent(this,
        TestConnectionPanel.class);
    if (testConnectionPanel != null) {
      ComponentUtils.setEnableComponents(testConnectionPanel, true);
    }
  }

  /**
   * Override this method for doing stuff, that should be applied AFTER showing
   * this panel.
   */
  public void prepareAfterShow() {
    // Do nothing by default
  }

  /**
   * Method to be implemented for preparing the components in this panel, before
   * showing it on the user interface
   */
  protected abstract void prepareComponents();

  // **************************************************
  // Methods that enable the de-initialization phase:
  // **************************************************

  /**
   * Override this method in order to free all necessary resources.
   */
  protected void destruct() {
    // Do nothing by default
  }

  // ******************************************************
  // Methods that enable the presentation/validation phase:
  // ******************************************************

  /**
   * Method to be implemented to preinitialize the panel which comes next in the
   * navigation.
   */
  protected void setNextPanel() {
    // Do nothing by default
  }

  /**
   * Method to be implemented for validating the panel.
   * 
   * @return the errors found during validation
   */
  public abstract WizardErrors validatePanel();

  /**
   * Override this method for validating an authentication panel. <br>
   * Returns false by default.
   * 
   * @return the result of the validation
   */
  public boolean validateAuthenticationPanel() {
    // The default result is false, so a subclass must override this for the authentication check
    // to succeed.
    return false;
  }

  /**
   * Method to be implemented for saving the data into business objects (depending
   * on the class hierarchy).
   */
  public abstract void savePanel();

  /**
   * @return the value of {@link #canMoveForward}
   */
  @Deprecated
  public boolean canMoveForward() {
    return this.canMoveForward;
  }

  /**
   * @return the value of {@link #canMoveBackward}
   */
  @Deprecated
  public boolean canMoveBackward() {
    return this.canMoveBackward;
  }

  // ********************************
  // Utility Methods: Language-support
  // ********************************

  /**
   * Enable translation for the specified key on language string representation.
   * 
   * @param keyString
   *          The key which identifies the language string-entry.
   * @return The retrieved message.
   */
  protected String getLangString(String keyString) {
    return BasePanel.getLangString(keyString);
  }

  /**
   * Enable translation for the specified key on language string representation.
   * 
   * @see #getLangString(String).
   * 
   * Already handles error occurred messages
   * 
   * @param keyString
   *          The key which identifies the language string-entry.
   * @return The retrieved error message.
   */
  protected String getErrorLangString(String keyString) {
    return IBISUtilsHandler.getErrorLangString(keyString);
  }

  /**
   * Enable translation for the specified key on language string representation.
   * 
   * @see #getLangString(String).
   * @param keyString
   *          The key which identifies the language string-entry for formatting.
   * @param params
   * @return The formatted message.
   */
  protected String getLangString(String keyString, Object... params) {
    return BasePanel.getLangString(keyString, params);
  }

  /**
   * This method returns true, if and only if this panel was opened or will be
   * opened in the wizard mode NEW.
   * 
   * @return boolean
   * 
   */
  protected boolean isModeNew() {
    return getWizard().isModeNew();
  }

  /**
   * This method returns true, if and only if this panel was opened or will be
   * opened in the wizard mode EDIT or COPY.
   * 
   * @return boolean
   * 
   */
  protected boolean isModeEdit() {
    // COPY counts as EDIT here, so in COPY mode the panel runs prepareElementsForModeEdit.
    return getWizard().isModeEdit() || getWizard().isModeCopy();
  }

  /**
   * This method returns true, if and only if this panel was opened or will be
   * opened in the wizard mode VIEW.
   * 
   * @return boolean
   * 
   */
  protected boolean isModeView() {
    return getWizard().isModeView();
  }

  /**
   * Enable/disable all components of the given container.
   * 
   * @param c
   * @param enable
   *          set value of true activates the container else deactivates.
   */
  protected void setEnableComponents(Component c, boolean enable) {
    ComponentUtils.setEnableComponents(c, enable);
  }

  /**
   * @return The owner frame of this panel.
   */
  protected Frame getParentFrame() {
    // If parentFrame was computed before, a repeated computation is not needed:
    if (this.myParentFrame != null) {
      // Only a non-null result is cached. While no Frame ancestor exists, the parent walk repeats
      // on every call.
      return this.myParentFrame;
    }

    Component component = this;

    // Get parent frame:
    while (!(component instanceof Frame) && (component != null)) {
      component = component.getParent();
    }

    // remember reference for parentframe:
    this.myParentFrame = (Frame) component;

    // This returns null when no ancestor is a Frame.
    return (Frame) component;
  }

  // ****************************************
  // Implementation of I_IbisComponent:
  // ****************************************

  @Override
  public String getComponentName() {
    return "WizardPanel";
  }

  /**
   * Setter method for field myParentFrame. It is intended to be used in test
   * scenarios!
   * 
   * @param parentFrame
   */
  protected void setMyParentFrame(Frame parentFrame) {
    // Setting a frame here makes getParentFrame return it without walking the parents.
    this.myParentFrame = parentFrame;
  }
}
