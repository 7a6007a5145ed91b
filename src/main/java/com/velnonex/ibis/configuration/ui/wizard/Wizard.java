/*
 * Hosts a multi-step wizard in a Swing panel: a deck of step panels fills the centre, a navigator
 * sits below, and an optional navigation view sits on the left. A sequence manager supplies the
 * first panel, which setFirst hands to the navigator, and the navigator reports whether the wizard
 * finished. The panel is shown inside a WizardDialog or WizardFrame that maps Escape and the close
 * button to closing paths and destructs the deck's panels when the window is disposed. The mode
 * and the content checks in preventCancel decide whether a cancel first asks the user.
 */
package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.IBISJDialog;
import com.velnonex.ibis.configuration.ui.components.IBISJFrame;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public abstract class Wizard extends IBISJPanel implements I_SupportsHelp {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Wizard.class);
  
  private final WizardMode wizardmode;
  private final WizardDeckPanel deck;
  private WizardNavigator nav;
  private final WizardNavigationComponent navigationComponent;
  private WizardSequenceManager manager;
  /**
   * Premature finishing defaults to off for NEW and on for EDIT.
   */
  private boolean enablePrematureFinishInModeNew = false;
  private boolean enablePrematureFinishInModeEdit = true;
  private boolean showWizardTitlePanel = true;
  private boolean isLocalMode;
  /**
   * Set by onTopAndBehindOfWorkbench just before a frame is shown, and removed from the suite's
   * parent frame after that frame closes.
   */
  private WindowAdapter workbenchListener;
  
  public Wizard(final WizardMode mode){	
		super();
		// A missing mode is logged and replaced by NEW, so wizardmode is never null and the isMode
		// checks can call equals on it.
		if (mode == null) {
			Tracer.error("No wizard mode given! Using the wizard mode: NEW");
			this.wizardmode = WizardMode.NEW;
		} else {
                    this.wizardmode = mode;
                }
		this.setLayout(new BorderLayout());
    this.manager = new WizardSequenceManager(this);
    // Called from the constructor, so a subclass override runs before that subclass's own fields
    // are initialised; it is assigned before createLeftSideComponent reads it.
    this.navigationComponent = createWizardNavigationComponent();
    this.deck = new WizardDeckPanel(this);
		this.add(deck, BorderLayout.CENTER);
    this.nav = new WizardNavigator(this);
		this.add(nav, BorderLayout.SOUTH);
    // A left column is added only when a navigation component exists, with a vertical separator
    // between it and the deck.
    final Component leftSideComponent = createLeftSideComponent();
    if (leftSideComponent != null) {
      final JPanel leftPanel = new JPanel(new BorderLayout());
      leftPanel.add(leftSideComponent, BorderLayout.CENTER);
      leftPanel.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.EAST);
      this.add(leftPanel, BorderLayout.WEST);
    }
		// The deck's preferred size feeds the panel's preferred size, which DefaultWizard's
		// default getWizardSize returns.
		this.deck.setPreferredSize(new Dimension(660,660));
	}

  protected Component createLeftSideComponent() {
    if (getNavigationComponent() == null) {
      return null;
    }
    // The navigation component must be a JComponent for this cast; the scroll pane's border is
    // removed so it sits flush against the separator.
    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane((JComponent)getNavigationComponent());
    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    return scrollPane;
  }

  /**
   * Returns null by default, which gives a wizard without a left-side navigation view; subclasses
   * override it to add one.
   */
  protected WizardNavigationComponent createWizardNavigationComponent() {
    return null;
  }

  @Override
  public String getHelpIdentifier() {
    return null;
  }

  public boolean isModeNew(){
		return this.wizardmode.equals(WizardMode.NEW);
	}
	
	public boolean isModeEdit(){
		return this.wizardmode.equals(WizardMode.EDIT);
	}
	
	public boolean isModeView(){
		return this.wizardmode.equals(WizardMode.VIEW);
  }

  public boolean isModeCopy(){
    return this.wizardmode.equals(WizardMode.COPY);
  }

	public WizardMode getMode(){
		return this.wizardmode;
	}
	
	public void setManager(final WizardSequenceManager manager){
		this.manager = manager;
	}
	
	public WizardSequenceManager getManager(){
		return this.manager;
	}
	
	public void setNavigator(final WizardNavigator navigator){
		this.nav = navigator;
	}
	
	public WizardNavigator getNavigator(){
		return this.nav;
	}

  public WizardNavigationComponent getNavigationComponent() {
    return navigationComponent;
  }

  public void setEnablePrematureFinishInModeNew(final boolean enablePrematureFinishInModeNew) {
    this.enablePrematureFinishInModeNew = enablePrematureFinishInModeNew;
  }

  public boolean isEnablePrematureFinishInModeNew() {
    return enablePrematureFinishInModeNew;
  }

  public void setEnablePrematureFinishInModeEdit(final boolean enablePrematureFinishInModeEdit) {
    this.enablePrematureFinishInModeEdit = enablePrematureFinishInModeEdit;
  }

  public boolean isEnablePrematureFinishInModeEdit() {
    return enablePrematureFinishInModeEdit;
  }

  public void setShowWizardTitlePanel(final boolean showWizardTitlePanel) {
    this.showWizardTitlePanel = showWizardTitlePanel;
  }

  public boolean isShowWizardTitlePanel() {
    return showWizardTitlePanel;
  }

  /**
   * Does nothing when no navigation component was created.
   */
  public void updateNavigationComponent(final List<WizardPathComponent> currentPath) {
    if (getNavigationComponent() != null) {
      getNavigationComponent().updateNavigationPath(currentPath);
    }
  }

  public WizardDeckPanel getDeck() {
    return this.deck;
  }

	public void addPanel(final String name, final Component panel){
		this.deck.addPanel(name, panel);
	}
	
	/**
	 * DefaultWizard's show methods call this before displaying, so the navigator starts on the
	 * manager's first panel.
	 */
	public void setFirst(){
		this.nav.setPanel(manager.getFirst());
	}

  protected boolean validateDialog() {
    //to be overwritten by children as necessary
    return true;
  }

	protected final boolean preventCancel(){
	  // Conditions are checked left to right, so the question appears only when the mode allows
	  // editing, the content counts as changed and the wizard contains an XmlPanel or BaseTable;
	  // VIEW mode never asks.
	  if((this.isModeEdit() || this.isModeNew() || this.isModeCopy()) && this.isContentChanged() && wizardContainsComponentToAskBeforeCancel()){
	    int result = IBISMessage.getInstance().showQuestion(this, BasePanel.getLangString("Dialog.Question.CloseDialog"));
	    // Any answer other than Yes returns true, which prevents the cancel.
	    if(result != JOptionPane.YES_OPTION){
	      return true;
	    }
	  }
	  return false;
	}

  /**
   * By default every mode except VIEW counts as changed; subclasses can override this with a real
   * change check.
   */
  protected boolean isContentChanged() {
    return !isModeView();
  }

  private boolean wizardContainsComponentToAskBeforeCancel() {
    return ComponentUtils.containsComponent(this, XmlPanel.class, BaseTable.class);
  }

	public boolean finished(){
		return nav.finished();
	}
	
	public void showAsFrame(final String dialogTitle, final boolean isModal){
		showAsFrame(dialogTitle, (DialogBounds)null, isModal);
	}
	
	public void showAsFrame(final String dialogTitle, final Component owner, final boolean isModal){
	  showAsFrame(dialogTitle, null, owner, isModal);
	}

	public void showAsFrame(final StandardPanelsModuleEditorWizard editorWizard){
    // The frame is built around the editor wizard rather than this panel, and focus goes to the
    // editor wizard after saveAndShowFrame returns.
    WizardFrame myWizardFrame = new WizardFrame(editorWizard);
    myWizardFrame.pack();
    myWizardFrame.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    myWizardFrame.saveAndShowFrame();
    ComponentUtils.requestFocus(editorWizard);
	}

  public void showAsFrame(final String dialogTitle, final DialogBounds bounds, final boolean isModal) {
    WizardFrame myWizardFrame = new WizardFrame(isModal);
    myWizardFrame.setTitle(dialogTitle);
    // Saved bounds restore the frame's size and place; without them the frame is packed and
    // centred on the suite's parent frame.
    if (bounds != null) {
      bounds.setTo(myWizardFrame);
    }
    else {
      myWizardFrame.pack();
      myWizardFrame.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    }
    // Registered before showing and removed again below, so the workbench keeps no listener for a
    // closed frame.
    onTopAndBehindOfWorkbench(BasePanel.myIBISConfigurationSuite.getParentFrame(), myWizardFrame);
    myWizardFrame.saveAndShowFrame();
    // Bounds read back after saveAndShowFrame returns record where the user left the frame.
    if (bounds != null) {
      bounds.keepFrom(myWizardFrame);
    }
    // Disposing runs WizardFrame.removeNotify, which destructs the deck's panels.
    myWizardFrame.dispose();
    BasePanel.myIBISConfigurationSuite.getParentFrame().removeWindowListener(workbenchListener);
  }

  public void showAsFrame(final String dialogTitle, final DialogBounds bounds, final Component owner, final boolean isModal) {
    // The frame is owned by owner, but placement and the focus listener still use the suite's
    // parent frame.
    WizardFrame myWizardFrame = new WizardFrame(owner, isModal);
    myWizardFrame.setTitle(dialogTitle);
    if (bounds != null) {
      bounds.setTo(myWizardFrame);
    }
    else {
      myWizardFrame.pack();
      myWizardFrame.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    }
    onTopAndBehindOfWorkbench(BasePanel.myIBISConfigurationSuite.getParentFrame(), myWizardFrame);
    myWizardFrame.saveAndShowFrame();
    if (bounds != null) {
      bounds.keepFrom(myWizardFrame);
    }
    myWizardFrame.dispose();
    BasePanel.myIBISConfigurationSuite.getParentFrame().removeWindowListener(workbenchListener);
  }

  private void onTopAndBehindOfWorkbench(Window owner, WizardFrame wizardFrame) {
    // The handlers set the wizard frame always-on-top when the owner gains focus and clear it when
    // the owner loses focus; the adapter is kept in workbenchListener so the show methods can
    // remove it.
    workbenchListener = new WindowAdapter () {
      @Override
      public void windowLostFocus (WindowEvent e) {
        wizardFrame.setAlwaysOnTop (false);
      }
      @Override
      public void windowGainedFocus (WindowEvent e) {
        wizardFrame.setAlwaysOnTop (true);
      }
    };
    owner.addWindowListener (workbenchListener);
  }
	
	public void showAsDialog(final String dialogTitle){
		showAsDialog(dialogTitle, (DialogBounds)null);
	}
	
	public void showAsDialog(final String dialogTitle, Frame parentComponent){
		showAsDialog(dialogTitle, null, parentComponent);
	}

  public void showAsDialog(final String dialogTitle, final DialogBounds bounds) {
    showAsDialog(dialogTitle, bounds, null);
  }

	public void showAsDialog(final String dialogTitle, final DialogBounds bounds, Frame parentComponent){
	  WizardDialog myWizardDialog;
	  // Without a parent, the no-argument constructor falls back to the suite's parent frame.
	  if(null == parentComponent){
	    myWizardDialog = new WizardDialog(); 
	  }
	  else{
	    myWizardDialog = new WizardDialog(parentComponent);
	  }
		myWizardDialog.setTitle(dialogTitle);
    if (bounds != null) {
      bounds.setTo(myWizardDialog);
    }
    else {
      myWizardDialog.pack();
      myWizardDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    }
		myWizardDialog.setVisible(true);
		// After setVisible returns, the bounds store the dialog's final position; dispose then
		// runs removeNotify, which destructs the deck panels.
		if (bounds != null) {
			bounds.keepFrom(myWizardDialog);
		}
		myWizardDialog.dispose();
	}

  public boolean isLocalMode() {
    return isLocalMode;
  }

  public void setLocalMode(boolean isLocalMode) {
    this.isLocalMode = isLocalMode;
  }

  protected class WizardDialog extends IBISJDialog {

    public WizardDialog() {
      super(BasePanel.myIBISConfigurationSuite.getParentFrame(), true);
      applyProperties();
    }

    public WizardDialog(final Frame parentComponent) {
      super(parentComponent, true);
      applyProperties();
    }

    private void applyProperties() {
      // Adding this wizard to the content pane moves it from any earlier window, since a Swing
      // component has only one parent.
      getContentPane().add(Wizard.this);
      final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      // Escape anywhere in the focused window runs the navigator's cancelAction.
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKeyStroke, "closeDialog");
      getRootPane().getActionMap().put("closeDialog", Wizard.this.getNavigator().cancelAction);
      // The close button does nothing by itself; windowClosing below routes it to closeDialog.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        private boolean gotFocus;
  
        @Override
        public void windowActivated(final WindowEvent e) {
          // Focus moves to the first panel only on the first activation, so coming back to the
          // dialog later keeps the user's focus.
          if (!gotFocus) {
            gotFocus = true;
            Wizard.this.getNavigator().setFirstPanelFocus();
          }
        }
        
        @Override
        public void windowClosing(final WindowEvent e) {
          WizardDialog.this.closeDialog();
        }
      });
    }

    @Override
    public String getHelpIdentifier() {
      return Wizard.this.getHelpIdentifier();
    }

    @Override
    public void removeNotify() {
      // Runs when the dialog is disposed: leak cleanup and panel destruction happen before
      // super.removeNotify releases the native window.
      Destructor.resolveMemoryLeaks(this);
      Wizard.this.getDeck().destructWizardPanels();
      super.removeNotify();
    }

    @Override
    public String getName() {
      // An explicitly set name is kept unless it ends in .Dialog; otherwise a name such as
      // Main.Edit.Wizard is built from the parent's name and the component name, with the text
      // null used when there is no parent.
      if(StringUtil.isSet(super.getName()) && !super.getName().endsWith(".Dialog")){
        return super.getName();
      }
      String parentName = "null";
      if(getParent() != null){
        parentName = getParent().getName();
      }
      return parentName + "." + getComponentName() + ".Wizard";
    }

    @Override
    public String getComponentName() {
      return Wizard.this.getComponentName();
    }
  }

  protected class WizardFrame extends IBISJFrame {

    /**
     * Wires Escape, the close button and first-activation focus the same way as WizardDialog; the
     * frame is owned by the suite's parent frame and carries its icon.
     */
    public WizardFrame(final boolean isModal) {
      super(BasePanel.myIBISConfigurationSuite.getParentFrame(), isModal);
      setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
      getContentPane().add(Wizard.this);
      final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKeyStroke, "closeDialog");
      getRootPane().getActionMap().put("closeDialog", Wizard.this.getNavigator().cancelAction);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        private boolean gotFocus;

        @Override
        public void windowActivated(final WindowEvent e) {
          if (!gotFocus) {
            gotFocus = true;
            Wizard.this.getNavigator().setFirstPanelFocus();
          }
        }

        @Override
        public void windowClosing(final WindowEvent e) {
          WizardFrame.this.closeDialog();
        }
      });
    }

    /**
     * Same wiring, but the frame is owned by the given component.
     */
    public WizardFrame(final Component owner, boolean isModal) {
      super(owner, isModal);
      setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
      getContentPane().add(Wizard.this);
      final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKeyStroke, "closeDialog");
      getRootPane().getActionMap().put("closeDialog", Wizard.this.getNavigator().cancelAction);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        private boolean gotFocus;
  
        @Override
        public void windowActivated(final WindowEvent e) {
          if (!gotFocus) {
            gotFocus = true;
            Wizard.this.getNavigator().setFirstPanelFocus();
          }
        }
        
        @Override
        public void windowClosing(final WindowEvent e) {
          WizardFrame.this.closeDialog();
        }
      });
    }

    /**
     * Hands the editor wizard to IBISJFrame and skips the wiring the other constructors do here.
     */
    public WizardFrame(final StandardPanelsModuleEditorWizard editorWizard) {
      super(BasePanel.myIBISConfigurationSuite.getParentFrame(), editorWizard, "", true);
    }

    @Override
    public String getHelpIdentifier() {
      return Wizard.this.getHelpIdentifier();
    }

    @Override
    public void removeNotify() {
      // As with the dialog, disposing the frame destructs the deck's panels.
      Destructor.resolveMemoryLeaks(this);
      Wizard.this.getDeck().destructWizardPanels();
      super.removeNotify();
    }

    @Override
    public String getName() {
      // Same naming rule as WizardDialog, except that a set name is replaced when it ends in
      // .Frame.
      if(StringUtil.isSet(super.getName()) && !super.getName().endsWith(".Frame")){
        return super.getName();
      }
      String parentName = "null";
      if (getParent() != null) {
        parentName = getParent().getName();
      }
      return parentName + "." + getComponentName() + ".Wizard";
    }

    @Override
    public String getComponentName() {
      return Wizard.this.getComponentName();
    }

    @Override
  protected void closeWindow(WindowEvent windowEvent) {
    super.closeWindow(windowEvent);
    Wizard.this.finished();
  }
	} 
	
}
