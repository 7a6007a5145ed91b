package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Opens and closes a decorator's search field, bound to Ctrl+F. It finds its decorator by walking
 * up the parents of the decorated component.
 */
public abstract class AbstractSearchAction extends AbstractToolsetAction {

  private static final int ICON_WIDTH = 16;

  private static final int ICON_HEIGHT = 16;

  public AbstractSearchAction() {
    super(BasePanel.getLangString("Search"), ImageServer.getInstance().getScaledImageIcon(
        IconConstants.CONTEXT_MENU_SEARCH, ICON_WIDTH, ICON_HEIGHT));
    KeyStroke searchKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
    setAcceleratorKey(searchKeyStroke);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // From the toolbar toggle, the field follows the toggle state. From any other source, such as
    // the key binding, the search always opens.
    if (e.getSource() instanceof JToggleButton) {
      JToggleButton src = (JToggleButton) e.getSource();
      showSearchField(src.isSelected());
    } else {
      AbstractDecorator decorator = getDecorator();
      if (decorator != null) {
        AbstractButton searchButton = getSearchButton(decorator);
        if (searchButton != null) {
          // setSelected fires no action event, so this keeps the toggle in step without
          // re-entering perform.
          searchButton.setSelected(true);
        }
        showSearchField(true);
      }
    }
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      // Without a decorated component or searchable content, actionPerformed skips perform.
      boolean existsDecoratedComponent = getDecoratedComponent() != null;
      return existsDecoratedComponent && hasSearchableContent();
    }
    return false;
  }

  /**
   * @return returns true, if the search action components contain content that should be searchable
   */
  protected abstract boolean hasSearchableContent();

  /**
   * Traverses the {@link AbstractDecorator} tool bar components to find the search button. If it is found, it is
   * returned.
   * 
   * @param decorator
   *          The decorator containing the tool bar with the search button.
   * @return The search button, or {@code null} if none is found.
   */
  private AbstractButton getSearchButton(AbstractDecorator decorator) {
    // The first button whose action is an AbstractSearchAction is returned. The forward and
    // backward buttons use other action types and never match.
    for (int i = 0; i < decorator.getToolBar().getComponentCount(); i++) {
      Component comp = decorator.getToolBar().getComponent(i);
      if (comp instanceof AbstractButton) {
        AbstractButton button = (AbstractButton) comp;
        if (button.getAction() instanceof AbstractSearchAction) {
          return button;
        }
      }
    }
    return null;
  }

  /**
   * Shows or hides the search components.
   * 
   * @param show
   *          true to show the search components, false to hide the search components.
   */
  private void showSearchField(boolean show) {
    AbstractDecorator decorator = getDecorator();
    if (decorator != null) {
      decorator.showSearchField(show);
    }
  }

  /**
   * Finds the decorator containing the decorated component.
   * 
   * @return The decorator component, or {@code null} if none is found.
   */
  private AbstractDecorator getDecorator() {
    // The decorated component must be non-null here. canPerform checks this before perform runs.
    return getDecorator(getDecoratedComponent().getParent());
  }

  /**
   * @return the component being decorated by the decorator
   */
  protected abstract JComponent getDecoratedComponent();

  /**
   * Traverses the container containing the decorated component in order to find the decorator component.
   * 
   * @param container
   *          The container to search in.
   * @return The decorator if found, else {@code null}.
   */
  private AbstractDecorator getDecorator(Container container) {
    // The walk goes up through the parents and yields null when the component is not inside any
    // decorator.
    if (container != null) {
      if (container instanceof AbstractDecorator) {
        return (AbstractDecorator) container;
      }
      return getDecorator(container.getParent());
    }
    return null;
  }
  /**
   * search forward for the search value
   */
  public void searchForward() {
    searchForward(getSearchValue());
  }
  
  /**
   * search forward for the given search value
   * 
   * @param searchValue
   *          the value to search for
   */
  public abstract void searchForward(String searchValue);

  /**
   * search backwards for the search value
   */
  public void searchBackward() {
    searchBackward(getSearchValue());
  }
  /**
   * search backwards for the given search value
   * 
   * @param searchValue
   *          the value to search for
   */
  public abstract void searchBackward(String searchValue);

  /**
   *
   * @return the current search value to be searched
   */
  public abstract String getSearchValue();
  
}
