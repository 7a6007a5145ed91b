/*
 * Builds a fixed, non-floating toolbar for a VariableInstanceTable. A burger button opens a popup
 * with Open and Save submenus filled from the table's IO support actions. Row editing and
 * clipboard buttons are bound to the table's own actions, and a toggle for empty system variables
 * starts hidden. A small label at the end shows the title. The table must be set before init runs,
 * because every button and menu entry reads its Action from it.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The {@link VariableInstanceTableToolBar} represents a tool bar to manage the buttons of the
 * {@link VariableInstanceTable}.
 * <p>
 * The {@link VariableInstanceTable} has a fixed set of buttons as well as two optional buttons:
 * <ul>
 * <li>Fixed buttons:
 * <ul>
 * <li>Append rows</li>
 * <li>Edit row</li>
 * <li>Delete rows</li>
 * <li>Copy rows</li>
 * <li>Cut rows</li>
 * <li>Paste rows</li>
 * </ul>
 * </li>
 * <li>Optional buttons:
 * <ul>
 * <li>Show/Hide Empty system variables</li>
 * <li>Open / Save menu</li>
 * </ul>
 * </li>
 * </ul>
 */
public class VariableInstanceTableToolBar extends IBISJToolBar
{
  private static final long serialVersionUID = 1L;

  /**
   * Shared zero insets for the burger button's margin.
   */
  private static final Insets INSETS = new Insets(0, 0, 0, 0); 

  private final VariableInstanceTable table;

  private RolloverButton menuButton;
  private IBISJToggleButton showHideSystemVariablesButton;
  private ISPopupMenu dropDownMenu;
  private ISMenu openMenu;
  private ISMenu saveMenu;
  private JSeparator menuButtonSeparator;
  private JSeparator extraButtonsSeparator;
  private IBISJLabel titleLabel;

  /**
   * Only read by setTitle, so a new prefix shows up at the next setTitle call.
   */
  private String titlePrefix;

  /**
   * Creates a new {@link VariableInstanceTableToolBar} for the given variable instance table.
   * 
   * @param table the table for which buttons are added. Must not be <code>null</code>.
   */
  public VariableInstanceTableToolBar(VariableInstanceTable table)
  {
    this.table = table;

    init();
  }

  /**
   * Initializes the {@link VariableInstanceTableToolBar}'s internals.
   */
  private void init()
  {
    setMargin(new Insets(0, 0, 0, 0));
    setAlignmentX(Component.LEFT_ALIGNMENT);

    setBorderPainted(false);
    setBorder(null);

    setFloatable(false);

    menuButton = ComponentUtils.createButton(new AbstractAction(
      "",
      ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_burger-menu_16.png"))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        showDropDownMenu();
      }
    }, "ShowDropDownMenu");
    add(menuButton);
    menuButton.setMargin(INSETS);
    // Empty border of 2 pixels above and below, none on the sides.
    menuButton.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

    // Built right after the button so showDropDownMenu has a popup to show; it depends on
    // table.getIoSupport().
    initDropDownMenu();

    menuButtonSeparator = new JToolBar.Separator(new Dimension(8, 10));
    add(menuButtonSeparator);

    // fixed buttons ...

    add(ComponentUtils.createButton(table.getAppendRowsAction(), "AppendRows"));
    add(ComponentUtils.createButton(table.getEditRowAction(), "EditRow"));
    add(ComponentUtils.createButton(table.getDeleteRowsAction(), "DeleteSelectedRows"));

    addSeparator();

    add(ComponentUtils.createButton(table.getCopyRowsAction(), "Copy"));
    add(ComponentUtils.createButton(table.getCutRowsAction(), "Cut"));
    add(ComponentUtils.createButton(table.getPasteRowsAction(), "Paste"));

    // extra buttons, not shown per default ...

    extraButtonsSeparator = new JToolBar.Separator();
    // Hidden together with the toggle below; setShowHideEmptySystemVariablesButtonVisible shows or
    // hides both at once.
    extraButtonsSeparator.setVisible(false);
    add(extraButtonsSeparator);

    showHideSystemVariablesButton = ComponentUtils.createToggleButton(table.getShowHideEmptySystemVariablesAction(), "ShowHideSystemVariables");
    showHideSystemVariablesButton.setVisible(false);
    add(showHideSystemVariablesButton);

    // add "title" label ...

    titleLabel = new IBISJLabel();
    // Same font family as the label's default, but plain and 10 point.
    titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, 10));
    titleLabel.setMinimumSize(new Dimension(2, 5));
    addSeparator(new Dimension(2,0));
    add(titleLabel);
  }

  private void initDropDownMenu()
  {
    dropDownMenu = new ISPopupMenu();

    // open menu ...

    ImageIcon openIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);
    openMenu = new ISMenu(BasePanel.getLangString("XmlPanelOpen"));
    openMenu.setIcon(openIcon);
    dropDownMenu.add(openMenu);

    openMenu.add(table.getIoSupport().getOpenAction());
    // The use right is checked only once, at construction; a later change does not add or remove
    // the repository entries.
    if(CurrentUser.hasUseRight("Repository"))
      openMenu.add(table.getIoSupport().getOpenFromRepositoryAction());
    openMenu.add(table.getIoSupport().getOpenFromClipboardAction());

    // save menu ...

    ImageIcon saveIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SAVE_16);
    saveMenu = new ISMenu(BasePanel.getLangString("XmlPanelSave"));
    saveMenu.setIcon(saveIcon);
    dropDownMenu.add(saveMenu);

    saveMenu.add(table.getIoSupport().getSaveAction());
    saveMenu.add(table.getIoSupport().getSaveAsAction());
    if(CurrentUser.hasUseRight("Repository"))
      saveMenu.add(table.getIoSupport().getSaveToRepositoryAction());
    saveMenu.add(table.getIoSupport().getSaveToClipboardAction());
  }

  /**
   * Button and its separator are toggled together so no stray separator remains.
   */
  public void setDropDownButtonVisible(boolean b)
  {
    menuButton.setVisible(b);
    menuButtonSeparator.setVisible(b);
  }

  public void setShowHideEmptySystemVariablesButtonVisible(boolean b)
  {
    showHideSystemVariablesButton.setVisible(b);
    extraButtonsSeparator.setVisible(b);
  }

  public JMenu getOpenMenu()
  {
    return this.openMenu;
  }

  public JMenu getSaveMenu()
  {
    return this.saveMenu;
  }

  /**
   * Example: prefix "Vars" with title "x" gives "Vars: x". Prefix "Vars" with an unset title gives
   * "Vars". With no prefix set, the title is used as given.
   */
  public void setTitle(String title)
  {
    String titleToUse = title;
    if(StringUtil.isSet(titlePrefix))
    {
      titleToUse = titlePrefix + (StringUtil.isSet(title) ? ": " + title : "");
    }

    titleLabel.setText(titleToUse);
    // The tooltip is cleared when the resulting text is not set.
    titleLabel.setToolTipText(StringUtil.isSet(titleToUse) ? titleToUse : null);

    // Relayout is needed because the label's preferred width changes with its text.
    invalidate();
    revalidate();
  }

  public void setTitlePrefix(String titlePrefix)
  {
    this.titlePrefix = titlePrefix;
  }

  void showDropDownMenu()
  {
    // The anchor is the button's x and height in toolbar coordinates, converted into the button's
    // own coordinates, so the popup opens just below the button.
    Point p = new Point(this.menuButton.getBounds().x, this.menuButton.getBounds().height);
    Point p2 = SwingUtilities.convertPoint(this, p, this.menuButton);
    dropDownMenu.show(this.menuButton, p2.x, p2.y);
  }

}
