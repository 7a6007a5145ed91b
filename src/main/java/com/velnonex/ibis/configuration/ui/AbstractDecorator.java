package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Wraps a component in a scroll pane, with a toolbar in the north and a status bar in the south
 * that starts hidden. Subclasses supply the adapters, the toolbar actions, the search action and
 * the search text field.
 */
public abstract class AbstractDecorator<T extends JComponent> extends IBISJPanel {

  private final Insets buttonInsets = new Insets(0, 0, 0, 0);

  private final transient Border buttonBorder = BorderFactory.createEmptyBorder(2, 0, 2, 0);

  private IBISJToolBar listToolBar;

  private JScrollPane scrollPane;

  private T component;

  private JComponent searchPanel;

  private RolloverButton btnSearchBackward;

  private RolloverButton btnSearchForward;

  private boolean showStatusBar = false;

  private DecoratorStatusBar statusBar;

  /**
   * A maxRows of -1 means no row limit, so the default scroll pane factory is used.
   */
  public AbstractDecorator(T comp) {
    this(comp, -1);
  }

  public AbstractDecorator(T comp, int maxRows) {
    super(new BorderLayout());
    // The abstract hooks run from this constructor, before subclass fields are initialised, so
    // their implementations must not depend on those fields.
    initializeDecorator(comp, maxRows);
  }

  /**
   * initialize the decorator
   * 
   * @param comp
   *          The component to decorate.
   */
  private void initializeDecorator(T comp, int maxRows) {
    // The component must be set before buildUI, because buildScrollPane wraps it.
    component = comp;
    buildUI(maxRows);
    // This runs after buildUI because the adapters are also attached to the scroll pane, which is
    // null until then.
    setDecoratedComponentEnabled(true);
  }

  private void buildUI(int maxRows) {
    buildToolBar();
    buildScrollPane(maxRows);
    buildStatusBar();
  }

  private void buildScrollPane(int maxRows) {
    // Only a positive maxRows goes to the subclass createScrollPane. Zero and negative values use
    // the factory.
    if (maxRows > 0) {
      scrollPane = createScrollPane(getDecoratorComponent(), maxRows);
    } else {
      scrollPane = ScrollPaneFactory.createScrollPane(getDecoratorComponent());
    }
    add(scrollPane, BorderLayout.CENTER);
  }

  private void buildToolBar() {
    listToolBar = createToolBar();
    addActionsToToolBar(listToolBar);
    // The toolbar is added to the layout only if some hook put components into it. It still
    // exists, so hideToolBar can be called on it either way.
    if (hasToolBarComponents()) {
      add(listToolBar, BorderLayout.NORTH);
    }
  }

  private void buildStatusBar() {
    statusBar = createStatusBar();
    add(statusBar, BorderLayout.SOUTH);
    // The status bar starts hidden. setShowStatusBar only decides whether showSelectedElementsInfo
    // forwards counts to it.
    statusBar.setVisible(false);
  }

  private DecoratorStatusBar createStatusBar() {
    return new DecoratorStatusBar();
  }

  public boolean hasToolBarComponents() {
    return (getToolBar() != null) && (getToolBar().getComponentCount() > 0);
  }

  private IBISJToolBar createToolBar() {
    IBISJToolBar toolBar = IBISComponentFactory.createToolBar().withName("DecoratorToolBar");
    toolBar.setMargin(new Insets(1, 1, 1, 1));
    toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
    toolBar.setBorderPainted(false);
    toolBar.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
    toolBar.setFloatable(false);
    return toolBar;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Disabling hides the toolbar and detaches the mouse and key adapters. Enabling shows the
    // toolbar and reattaches them.
    hideToolBar(!enabled);
    setDecoratedComponentEnabled(enabled);
    super.setEnabled(enabled);
  }

  /**
   * Shows or hides the decorator component toolbar.
   * 
   * @param hide
   *          true to hide the toolbar, false to show it.
   */
  public void hideToolBar(boolean hide) {
    getToolBar().setVisible(!hide);
  }

  /**
   * Enables or disables the decorator component.
   * 
   * @param enabled
   *          true to enable the component, false otherwise.
   */
  public void setDecoratedComponentEnabled(boolean enabled) {
    // Removing first means repeated enabling never registers an adapter twice. This relies on
    // getMouseAdapter and getKeyAdapter returning the same instance on every call, otherwise the
    // removal misses the registered one.
    removeMouseListener();
    removeKeyListener();
    if (enabled) {
      addMouseListener();
      addKeyListener();
    }
  }

  /**
   * adds the mouse adapter
   */
  private void addMouseListener() {
    // A null adapter means nothing is registered on the component or the scroll pane.
    if (getMouseAdapter() != null) {
      getDecoratorComponent().addMouseListener(getMouseAdapter());
      getScrollPane().addMouseListener(getMouseAdapter());
    }
  }

  /**
   * removes the mouse adapter
   */
  private void removeMouseListener() {
    if (getMouseAdapter() != null) {
      getDecoratorComponent().removeMouseListener(getMouseAdapter());
      getScrollPane().removeMouseListener(getMouseAdapter());
    }
  }

  /**
   * adds the key adapter
   */
  private void addKeyListener() {
    if (getKeyAdapter() != null) {
      getDecoratorComponent().addKeyListener(getKeyAdapter());
      getScrollPane().addKeyListener(getKeyAdapter());
    }
  }

  /**
   * Removes the key adapter.
   */
  private void removeKeyListener() {
    if (getKeyAdapter() != null) {
      getDecoratorComponent().removeKeyListener(getKeyAdapter());
      getScrollPane().removeKeyListener(getKeyAdapter());
    }
  }

  /**
   * @return The decorated component.
   */
  public T getDecoratorComponent() {
    return component;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    if (getToolBar() != null) {
      getToolBar().invalidate();
    }
    if (getDecoratorComponent() != null) {
      getDecoratorComponent().invalidate();
    }
  }

  @Override
  public void revalidate() {
    super.revalidate();
    if (getToolBar() != null) {
      getToolBar().revalidate();
    }
    if (getDecoratorComponent() != null) {
      getDecoratorComponent().revalidate();
    }
  }

  public IBISJToolBar getToolBar() {
    return listToolBar;
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  /**
   * Adds a separator to the decorator toolbar, if there is at least one other component.
   * 
   * @param toolBar
   *          the toolbar to use.
   */
  public void addToolBarSeparator(IBISJToolBar toolBar) {
    // A separator is added only when the decorator's toolbar already has components, so the
    // toolbar never starts with a separator.
    if (hasToolBarComponents()) {
      toolBar.addSeparator();
    }
  }

  public void addToolBarSeparator(IBISJToolBar toolBar, int index) {
    if (hasToolBarComponents()) {
      toolBar.addSeparator(index);
    }
  }

  /**
   * @return The mouse adapter for the decorated component.
   */
  public abstract MouseAdapter getMouseAdapter();

  /**
   * @return The key adapter for the decorated component.
   */
  public abstract KeyAdapter getKeyAdapter();

  /**
   * Creates the scroll pane for this decorator.
   * 
   * @param decoratedComponent
   *          The component to decorate.
   * @param maximumRows
   *          The maximum number of visible rows.
   * @return The scroll pane.
   */
  public abstract JScrollPane createScrollPane(T decoratedComponent, int maximumRows);

  /**
   * Adds the actions to the tool bar.
   * 
   * @param toolBar
   *          The tool bar.
   */
  public void addActionsToToolBar(IBISJToolBar toolBar) {
    // This order fixes the left-to-right order of the buttons. The trailing separator appears only
    // if something was added before it.
    addAppendEditActionToToolBar(toolBar);

    if (isCopyPasteEnabled()) {
      addCopyPasteActionToToolBar(toolBar);
    }

    if (isMovementEnabled()) {
      addMoveUpDownActionToToolBar(toolBar);
    }

    if (isSwapVariableMapEntryEnabled()) {
      addSwapVariableActionToToolBar(toolBar);
    }

    addDeleteActionToToolBar(toolBar);
    addSearchActionToToolBar(toolBar);

    addToolBarSeparator(toolBar);
  }

  /**
   * if true, move up and move down buttons will be shown
   */
  protected abstract boolean isMovementEnabled();

  /**
   * if true, copy and paste buttons will be shown
   */
  protected abstract boolean isCopyPasteEnabled();

  /**
   * if true, swap variable button will be shown
   */
  protected abstract boolean isSwapVariableMapEntryEnabled();

  /**
   * Adds the append and edit actions to the tool bar.
   * 
   * @param toolBar
   *          The tool bar.
   */
  protected abstract void addAppendEditActionToToolBar(IBISJToolBar toolBar);

  /**
   * Adds the copy and paste actions to the tool bar.
   * 
   * @param toolBar
   *          The tool bar.
   */
  protected abstract void addCopyPasteActionToToolBar(IBISJToolBar toolBar);

  /**
   * Adds the swap variable action to the tool bar.
   * 
   * @param toolBar
   *          The tool bar.
   */
  protected abstract void addSwapVariableActionToToolBar(IBISJToolBar toolBar);

  /**
   * Adds the move up and move down actions to the tool bar.
   * 
   * @param toolBar
   *          The tool bar.
   */
  protected abstract void addMoveUpDownActionToToolBar(IBISJToolBar toolBar);

  /**
   * Adds the delete action to the tool bar.
   * 
   * @param toolBar
   *          the tool bar to be filled
   */
  protected abstract void addDeleteActionToToolBar(IBISJToolBar toolBar);

  /**
   * Adds the search action to the tool bar.
   * 
   * @param toolBar
   *          the tool bar to be filled
   */
  protected void addSearchActionToToolBar(IBISJToolBar toolBar) {
    AbstractSearchAction searchAction = getSearchAction();
    if (searchAction != null) {
      // The separator before the search toggle appears only if earlier hooks added buttons.
      addToolBarSeparator(toolBar);

      // AbstractSearchAction.getSearchButton locates this toggle by its action type, to select it
      // when the search is opened by key.
      toolBar.add(ComponentUtils.createToggleButton(searchAction, "Search"));

      JComponent panel = getSearchPanel();
      // The search panel and the arrow buttons start hidden. showSearchField toggles all three
      // together.
      panel.setVisible(false);
      IBISJButton searchBackward = getButtonSearchBackward();
      searchBackward.setVisible(false);
      IBISJButton searchForward = getButtonSearchForward();
      searchForward.setVisible(false);

      toolBar.add(panel);
      toolBar.add(searchBackward);
      toolBar.add(searchForward);
    }
  }

  protected RolloverButton createToolBarButton(String buttonName) {
    RolloverButton button = ComponentUtils.createButton(buttonName);
    button.setMargin(buttonInsets);
    button.setBorder(buttonBorder);
    return button;
  }

  /**
   * Shows or hides the search panel and the forward and backward search buttons in the toolbar.
   * 
   * @param show
   *          true to show the search components, false otherwise.
   */
  public void showSearchField(boolean show) {
    showSearchPanel(show);
    showSearchBackwardButton(show);
    showSearchForwardButton(show);
  }

  private void showSearchPanel(boolean show) {
    getSearchPanel().setVisible(show);
  }

  private void showSearchForwardButton(boolean show) {
    showSearchButtonAndUpdateKeyBinding(show, getButtonSearchForward());
  }

  private void showSearchBackwardButton(boolean show) {
    showSearchButtonAndUpdateKeyBinding(show, getButtonSearchBackward());
  }

  private void showSearchButtonAndUpdateKeyBinding(boolean show, RolloverButton searchButton) {
    searchButton.setVisible(show);
    updateSearchButtonKeyBinding(show, searchButton);
  }

  /**
   * When activating the search functionality using the search buttons, key bindings for the specific search actions are
   * registered to listen when the search button keys are pressed inside the search field or the decorated component.
   * 
   * @param show
   *          true to show the search field and register the search actions, false to hide the search field key bindings.
   * @param searchButton
   *          The search button that belongs to the key binding.
   */
  private void updateSearchButtonKeyBinding(boolean show, RolloverButton searchButton) {
    // The cast holds for the buttons built by getButtonSearchForward and getButtonSearchBackward,
    // whose actions are AbstractToolsetAction subclasses.
    AbstractToolsetAction searchAction = (AbstractToolsetAction) searchButton.getAction();
    KeyStroke keyStroke = searchAction.getAcceleratorKey();
    KeyStrokeBinder binder = new KeyStrokeBinder();
    // The bindings go on both the text field and the decorated component, so F3 and Shift+F3 work
    // from either while the search is shown. They are removed again when it is hidden.
    if (show) {
      binder.registerKeyBinding(getSearchTextField(), keyStroke, searchAction);
      binder.registerKeyBinding(getDecoratorComponent(), keyStroke, searchAction);
      String key = getKeyCommand(keyStroke);
      // The tooltip shows the key in parentheses. For example, Shift+F3 appears as the action name
      // followed by "(shift F3)".
      searchButton.setToolTipText(searchAction.getValue(Action.NAME) + " (" + key + ")");
    } else {
      binder.deregisterKeyBinding(getSearchTextField(), keyStroke, searchAction);
      binder.deregisterKeyBinding(getDecoratorComponent(), keyStroke, searchAction);
      // Hiding resets the tooltip to the plain action name, without the key.
      searchButton.setToolTipText(String.valueOf(searchAction.getValue(Action.NAME)));
    }
  }

  /**
   * Transforms the keystroke event string to a key command that can be shown in a tool tip.
   * 
   * @param keyStroke
   *          the keystroke
   * @return the key command, which is the keystroke event string, but without the pressed, typed and released
   *         words, or an empty string if there is no keystroke.
   */
  private String getKeyCommand(KeyStroke keyStroke) {
    if (keyStroke == null) {
      return "";
    }
    // KeyStroke.toString gives, for example, "shift pressed F3", which becomes "shift F3" here.
    return keyStroke.toString().replace("pressed ", "").replace("typed ", "").replace("released ", "");
  }

  /**
   * Returns the forwards search button. If it is not already initialized, it is created as a tool bar button with the
   * forwards search action. The tool tip is related to the forwards search.
   * 
   * @return the forwards search button of the search.
   */
  private RolloverButton getButtonSearchForward() {
    // The button is created once and reused, so the bindings removed on hide match the ones
    // registered on show.
    if (btnSearchForward == null) {
      btnSearchForward = createToolBarButton("SearchForward");
      btnSearchForward.setAction(getSearchForwardAction());
      btnSearchForward.setToolTipText(BasePanel.getLangString("SearchForward"));
    }
    return btnSearchForward;
  }

  /**
   * 
   * @return the search forward action that is related to this class' search action.
   */
  private AbstractToolsetAction getSearchForwardAction() {
    // The delegate asks getSearchAction at perform time, so it always uses the decorator's current
    // search action.
    return new AbstractSearchForwardAction() {

      @Override
      protected AbstractSearchAction getSearchAction() {
        return AbstractDecorator.this.getSearchAction();
      }
    };
  }

  /**
   * Returns the backwards search button. If it is not already initialized, it is created as a tool bar button with the
   * backwards search action. The tool tip is related to the backwards search.
   * 
   * @return the backward search button of the search.
   */
  private RolloverButton getButtonSearchBackward() {
    if (btnSearchBackward == null) {
      btnSearchBackward = createToolBarButton("SearchBackward");
      btnSearchBackward.setAction((getSearchBackwardAction()));
      btnSearchBackward.setToolTipText(BasePanel.getLangString("SearchBackward"));
    }
    return btnSearchBackward;
  }

  /**
   * 
   * @return the search backward action that is related to this class' search action.
   */
  private AbstractToolsetAction getSearchBackwardAction() {
    return new AbstractSearchBackwardAction() {

      @Override
      protected AbstractSearchAction getSearchAction() {
        return AbstractDecorator.this.getSearchAction();
      }
    };
  }

  /**
   * 
   * @return the search action to be used for this search panel
   */
  protected abstract AbstractSearchAction getSearchAction();

  /**
   * Returns the search panel. If it is not already initialized, it is created.
   * 
   * @return the search panel.
   */
  private JComponent getSearchPanel() {
    if (searchPanel == null) {
      searchPanel = createSearchPanel();
    }
    return searchPanel;
  }

  /**
   * @return the newly created search panel containing the text field for the search expression. If the panel is set to
   *         visible, the text field requests the focus and selects the search expression.
   */
  private JPanel createSearchPanel() {
    // setVisible is overridden so that showing the panel focuses the field and selects the
    // previous text, which typing then replaces.
    JPanel panel = new JPanel(new BorderLayout(0, 0)) {

      @Override
      public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
          ComponentUtils.requestFocus(getSearchTextField());
          getSearchTextField().selectAll();
        }
      }
    };
    panel.add(getSearchTextField(), BorderLayout.CENTER);
    return panel;
  }

  /**
   * @return the text field to enter the search value.
   */
  protected abstract IBISJTextField getSearchTextField();

  /**
   * Shows the number of selected elements using the status bar, if showing the status bar is enabled.
   * 
   * @param nSelected
   *          the number of selected elements in the decorator.
   */
  protected void showSelectedElementsInfo(int nSelected) {
    // Counts are forwarded only after setShowStatusBar(true).
    if (isShowStatusBar()) {
      statusBar.showSelectedElementsInfo(nSelected);
    }
  }

  public void setShowStatusBar(boolean showStatusBar) {
    this.showStatusBar = showStatusBar;
  }

  private boolean isShowStatusBar() {
    return showStatusBar;
  }
}
