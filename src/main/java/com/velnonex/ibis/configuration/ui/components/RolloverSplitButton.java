/*
 * Toolbar control built from two RolloverButtons: clickButton runs the action listeners of the
 * selected menu item, and menuButton, shown only when there are two or more items, opens a popup
 * listing copies of the items. Items live in itemMap, keyed by name in insertion order, and popup
 * entries are added in the same order, so their positions match. Enter and exit events on either
 * inner button are forwarded to this toolbar, whose MouseHandler highlights or normalizes both
 * buttons together. While the popup is open the forwarding listeners are removed; closing it puts
 * them back and restores the resting look.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.ColoredIcon;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.font.IconProvider;

import de.virtimo.Icons;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class RolloverSplitButton extends IBISJToolBar {

	/**
	 * Alpha passed with black to ColoredIcon when the hover icons of both buttons are built.
	 */
	private final static float ICON_ALPHA = .37f;

	private final static Border EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	/**
	 * Built once when the class loads, from the look and feel active at that time; shown on hover
	 * and while the popup is open.
	 */
	private final static Border BORDER = BorderFactory.createEtchedBorder(UIManager.getColor("Button.highlight"),
			getBorderBackground());

	private final static Insets INSETS = new Insets(0, 0, 0, 0);

	private final LinkedHashMap<String, JMenuItem> itemMap = new LinkedHashMap<String, JMenuItem>();

	private RolloverButton clickButton;
	private RolloverButton menuButton;
	private ISPopupMenu popMenu;
	private transient ChangeListener changeListener;
	private final MouseHandler mouseHandler = new MouseHandler();

	// selected State
	private String selectedState;

	public RolloverSplitButton() {
		initButton();
	}

	private static boolean isWindowsLookAndFeel() {
		return UIManager.getLookAndFeel().getName().equalsIgnoreCase("Windows");
	}

	private static Color getBorderBackground() {

		if (isWindowsLookAndFeel()) {
			return UIManager.getColor("Button.shadow");
		} else {
			return UIManager.getColor("Button.darkShadow");
		}

	}

	/**
	 * Both buttons must exist before initPopupMenu attaches its click listener to menuButton and
	 * before borders, layout and listeners are set up; normalize runs last to give the resting
	 * look.
	 */
	private void initButton() {
		initClickButton();
		initMenuButton();
		initPopupMenu();

		disableButtonBorders();
		addButtons();
		addMouseListener();
		addKeyboardListener();

		normalize();
	}

	public void addChangeListener(ChangeListener listener) {
		// Only one listener is kept, and a second call replaces the first; it is told whenever a
		// popup entry changes the selection.
		this.changeListener = listener;
	}

	private void initClickButton() {
		clickButton = IBISComponentFactory.createRolloverButton().withName("button");
		// A missing icon yields null, which leaves the selected, pressed and rollover state icons
		// unset.
		final Icon selectionIcon = IconProvider.getIcon(Icons.REFRESH, 18, 18, VirtimoColors.PRIMARY_ORANGE)
				.orElse(null);
		updateIcon(clickButton, selectionIcon);
		clickButton.setMargin(INSETS);
	}

	private void initMenuButton() {
		final ImageIcon scaledIcon = ImageServer.getInstance().getImageIcon("16x16/split.png");
		final ImageIcon selectionIcon = ImageServer.getInstance().getImageIcon("16x16/colored/split_orange.png");
		menuButton = IBISComponentFactory.createRolloverButton(scaledIcon).withName("menu");
		Optional.ofNullable(scaledIcon)
				.ifPresent(icon -> menuButton.setHighlightIcon(new ColoredIcon(icon, Color.black, ICON_ALPHA)));
		menuButton.setMargin(INSETS);
		menuButton.setToolTipText(BasePanel.getLangString("SplitButton.MenuButton"));
		updateIcon(menuButton, selectionIcon);

		// Initially, the menu button is not visible, so we
		// may not see that ArrowIcon
		menuButton.setVisible(false);
	}

	private void updateIcon(RolloverButton button, Icon selectionIcon) {
		// These are Swing's standard state icons, separate from the highlight icon that
		// RolloverButton swaps in itself.
		button.setSelectedIcon(selectionIcon);
		button.setPressedIcon(selectionIcon);
		button.setRolloverIcon(selectionIcon);
	}

	private void initPopupMenu() {
		popMenu = new ISPopupMenu();
		final PopupMenuListener popupMenuListener = getPopupMenuListener();

		menuButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Opens the popup with the border shown and removes the forwarding listeners, so
				// moving the pointer into the popup does not normalize the control. The popup
				// listener is removed before it is added, so repeated clicks leave one
				// registration.
				e.consume();
				setBorderVisible(true);
				popMenu.show(e.getComponent(), getPopupMenuX(), getPopupMenuY());
				removeAllMouseListener();
				popMenu.removePopupMenuListener(popupMenuListener);
				popMenu.addPopupMenuListener(popupMenuListener);
			}
		});
	}

	private PopupMenuListener getPopupMenuListener() {
		return new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Restores forwarding and the resting look once the popup closes; addMouseListener
				// also removes before adding, so listeners are not doubled.
				removeAllMouseListener();
				addMouseListener();
				normalize();
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				addMouseListener();
				normalize();
			}
		};
	}

	public void addItem(JMenuItem item, String text) {
		// Naming the item after text makes selectedState, which reads item names, match the map
		// key.
		item.setName(text);
		itemMap.put(text, item);
		popMenu.add(getMenuItemCopy(item));

		// The first item becomes the selection and the menu stays hidden; from the second item on,
		// the selection returns to the first item and the menu appears. Adding A then B leaves A
		// on clickButton and shows the menu.
		if (itemMap.size() <= 1) {
			setClickedButton(item);
			menuButton.setVisible(false);
		} else {
			setClickedButton(getFirstItem());
			menuButton.setVisible(true);
		}
	}

	public void addItem(JMenuItem item) {
		itemMap.put(item.getName(), item);
		popMenu.add(getMenuItemCopy(item));

		if (itemMap.size() <= 1) {
			setClickedButton(item);
			menuButton.setVisible(false);
		} else {
			setClickedButton(getFirstItem());
			menuButton.setVisible(true);
		}
	}

	private JMenuItem getMenuItemCopy(JMenuItem mapItem) {
		// A copy goes into the popup because a Swing component has only one parent. Choosing the
		// copy only makes the original the selection and notifies changeListener; the original's
		// listeners run when clickButton is pressed.
		IBISJMenuItem popUpItem = new IBISJMenuItem(mapItem.getText(), mapItem.getIcon());

		popUpItem.addActionListener((ActionEvent e) -> {
			setClickedButton(mapItem);
			if (changeListener != null) {
				changeListener.stateChanged(new ChangeEvent(this));
			}
		});

		return popUpItem;
	}

	public void removeItem(String text) {
		JMenuItem item = itemMap.get(text);

		// The index is read before the map entry is removed; with items A, B and C, removing B
		// gives index 1, the second popup entry.
		popMenu.remove(getIndexOfItem(item));
		itemMap.remove(text);

		// Selection falls back to the first item even when another item was removed; with no items
		// left the selection is kept.
		if (!itemMap.isEmpty()) {
			setClickedButton(getFirstItem());
		}

		if (itemMap.size() <= 1) {
			menuButton.setVisible(false);
		}

	}

	public JMenuItem getSelectedItem() {
		// Null until an item has been selected.
		return itemMap.get(selectedState);
	}

	public void setSelectedItem(String text) {
		// text must be a key already added, since setClickedButton reads the item's icon and
		// listeners directly.
		setClickedButton(itemMap.get(text));
	}

	public String getSelectedState() {
		return selectedState;
	}

	private void disableButtonBorders() {
		disableButtonBorders(clickButton);
		disableButtonBorders(menuButton);
	}

	private void disableButtonBorders(RolloverButton button) {
		button.setPaintBorder(false);
		button.setBorderPaintedOnHighlight(false);

		button.setMargin(new Insets(-2, -2, -2, -2));
	}

	private void addMouseListener() {
		// The first call removes whatever adapter the button holds, which for a button set up by
		// RolloverButton.init is its own MouseHandler, so the inner buttons stop highlighting
		// alone and the toolbar highlights both at once.
		removeMouseListener(clickButton);
		addMouseListener(clickButton);
		removeMouseListener(menuButton);
		addMouseListener(menuButton);

		// One handler, added again only after it is removed, so closing the popup does not add
		// another each time.
		removeMouseListener(mouseHandler);
		addMouseListener(mouseHandler);
	}

	private void addKeyboardListener() {
		menuButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Space, Enter and Backspace open the popup like a click and remove the forwarding
				// listeners.
				if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER
						|| e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					setBorderVisible(true);
					popMenu.show(e.getComponent(), getPopupMenuX(), getPopupMenuY());
					removeAllMouseListener();
				}
			}
		});
	}

	private int getPopupMenuX() {
		// With menuButton at x 30 and width 12, and clickButton 28 wide, this gives 30 - 24 - 28 +
		// 4 = -18, or -19 under the Windows look and feel.
		int offset = menuButton.getX() - menuButton.getWidth() * 2 - clickButton.getWidth() + 4;

		if (isWindowsLookAndFeel()) {
			offset--;
		}

		return offset;
	}

	private int getPopupMenuY() {
		// Places the popup 2 pixels above the menu button's bottom edge; y 0 with height 20 gives
		// 18.
		return menuButton.getY() + menuButton.getHeight() - 2;
	}

	private void addMouseListener(RolloverButton b) {
		// The new handler is stored in the button so the matching removeMouseListener finds
		// exactly this instance.
		b.setMouseAdapter(new PropagatingMouseHandler());
		b.addMouseListener(b.getMouseAdapter());
	}

	private void removeMouseListener(RolloverButton b) {
		b.removeMouseListener(b.getMouseAdapter());
	}

	private void removeAllMouseListener() {
		removeMouseListener(clickButton);
		removeMouseListener(menuButton);
	}

	private void addButtons() {
		setBorderVisible(false);

		add(clickButton);
		add(menuButton);
	}

	@Override
	public void setToolTipText(String text) {
		// Only clickButton gets the text, and selecting an item later replaces it with that item's
		// tooltip.
		clickButton.setToolTipText(text);
	}

	private void setBorderVisible(boolean enable) {
		if (enable) {
			setBorder(BORDER);
		} else {
			setBorder(EMPTY_BORDER);
		}
	}

	protected void highlight() {
		// Under the Windows look and feel, hovering shows no border, while an open popup still
		// shows it.
		if (!isWindowsLookAndFeel()) {
			setBorderVisible(true);
		}
		setOpaque(true);

		highlightButton(clickButton);
		highlightButton(menuButton);
	}

	protected void normalize() {
		setBorderVisible(false);
		setOpaque(false);

		normalizeButton(clickButton);
		normalizeButton(menuButton);
	}

	private void highlightButton(RolloverButton button) {
		// A null background makes the button inherit this toolbar's color, and
		// RolloverButton.setBackground saves that as its normal color before highlight runs.
		button.setBackground(null);
		button.highlight();
	}

	private void normalizeButton(RolloverButton button) {
		// Light gray is saved as the normal background, which the button's normalize then
		// restores.
		button.setBackground(getDefaultButtonBackground());

		button.normalize();
	}

	private Color getDefaultButtonBackground() {

		return Color.LIGHT_GRAY;
	}

	@Override
	public void setEnabled(boolean enable) {
		// RolloverButton.setEnabled(false) also normalizes each inner button.
		clickButton.setEnabled(enable);
		menuButton.setEnabled(enable);

		super.setEnabled(enable);
	}

	private JMenuItem getFirstItem() {
		// Because the map keeps insertion order, this is the earliest added item still present;
		// the map must not be empty.
		LinkedList<JMenuItem> list = new LinkedList<JMenuItem>();

		for (Map.Entry<String, JMenuItem> entry : itemMap.entrySet()) {
			list.add(entry.getValue());
		}

		return list.get(0);
	}

	private int getIndexOfItem(JMenuItem item) {
		LinkedList<JMenuItem> list = new LinkedList<JMenuItem>();

		for (Map.Entry<String, JMenuItem> entry : itemMap.entrySet()) {
			list.add(entry.getValue());
		}

		// Gives -1 when the item is not in the map.
		return list.indexOf(item);
	}

	private void setClickedButton(JMenuItem item) {

		// An item without an icon leaves the previous icon on clickButton.
		if (item.getIcon() != null) {
			clickButton.setIcon(item.getIcon());
			clickButton.setHighlightIcon(new ColoredIcon(item.getIcon(), Color.black, ICON_ALPHA));
		}

		clickButton.setActionCommand(item.getActionCommand());
		clickButton.setToolTipText(item.getToolTipText());

		// All listeners are replaced, so pressing clickButton runs exactly the selected item's
		// listeners, with clickButton as the event source and the item's action command.
		for (ActionListener listener : clickButton.getActionListeners()) {
			clickButton.removeActionListener(listener);
		}

		for (ActionListener listener : item.getActionListeners()) {
			clickButton.addActionListener(listener);
		}

		clickButton.setActionCommand(item.getActionCommand());

		// The item's name is the key getSelectedItem looks up.
		selectedState = item.getName();
	}

	private class MouseHandler extends MouseAdapter {
		/**
		 * Registered on the toolbar itself; it receives both the toolbar's own events and those
		 * forwarded from the inner buttons.
		 */
		public void mouseEntered(MouseEvent e) {
			e.consume();
			if (isEnabled()) {
				highlight();
			}
		}

		public void mouseExited(MouseEvent e) {
			e.consume();
			normalize();
		}
	}

	/**
	 * Forwards enter and exit events of the inner buttons to this split button.
	 */
	private class PropagatingMouseHandler extends MouseAdapter {
		/**
		 * processMouseEvent hands the event to this toolbar's mouse listeners. Moving from
		 * clickButton to menuButton delivers an exit and then an enter, so the control normalizes
		 * and highlights again at once.
		 */
		public void mouseEntered(MouseEvent e) {
			e.consume();
			processMouseEvent(e);
		}

		public void mouseExited(MouseEvent e) {
			e.consume();
			processMouseEvent(e);
		}
	}

	/**
	 * @return the clickButton
	 */
	public RolloverButton getClickButton() {
		return clickButton;
	}

	/**
	 * @return the menuButton
	 */
	public RolloverButton getMenuButton() {
		return menuButton;
	}

}
