package com.velnonex.ibis.configuration.ui.list.buttons;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * {@link AbstractBaseList} specialized for renderering buttons.
 *
 * @param <T>
 *            The type of button to be rendered.
 */
public abstract class AbstractButtonList<T extends AbstractButton> extends AbstractBaseList<T> {

    /* The registered item listeners for changes of the selection cell. */
    private final List<ItemListener> itemListeners = new ArrayList<ItemListener>();
    /* The default button to display. */
    private T defaultButton;

    /**
     * The model holds the buttons themselves as entries, and every lookup below walks this model
     * in order.
     */
    public AbstractButtonList() {
        setListModel(new AbstractButtonListModel<T>());
    }

    @Override
    public String getEntryValueAt(final int rowIndex) {
        // Unchecked cast: the model is expected to hold only buttons of type T.
        final T button = getListModel().getElementAt(rowIndex);
        return getButtonText(button);
    }

    /**
     * Adds a non selected button with given text.
     *
     * @param buttonText
     *            The text of the button.
     * @return Returns the added button.
     */
    public T addButton(final String buttonText) {
        return addButton(buttonText, false);
    }

    /**
     * Adds a button with given text.
     *
     * @param buttonText
     *            The text of the button.
     * @param selected
     *            The preselected of the button.
     * @return Returns the added button.
     */
    public T addButton(final String buttonText, final boolean selected) {
        return addButton(buttonText, selected, false);
    }

    /**
     * Adds a button with given text.
     *
     * @param buttonText
     *            The text of the button.
     * @param selected
     *            The preselected of the button.
     * @param defaultButton
     *            Whether the button should be set as default button.
     * @return Returns the added button.
     */
    public T addButton(final String buttonText, final boolean selected, final boolean defaultButton) {
        final T button = createButton(buttonText);
        button.setSelected(selected);
        // The listener is attached after the preselection, so the initial setSelected fires no
        // registered selection listener.
        button.addItemListener(this::fireButtonSelectionChanged);
        getListModel().appendEntry(button);
        if (defaultButton) {
            // The default button is set only after the button is in the model.
            setDefaultButton(button);
        }
        return button;
    }

    /**
     * Only the last button added as default is kept. The value stays null until one is set.
     */
    void setDefaultButton(final T button) {
        this.defaultButton = button;
    }

    public T getDefaultButton() {
        return this.defaultButton;
    }

    protected abstract T createButton(String buttonText);

    /**
     * Sets the button, identified by given text, selected.
     *
     * @param buttonText
     *            The text of the button.
     */
    public void setSelectedButton(final String buttonText) {
        setSelectedButton(buttonText, true);
    }

    /**
     * Sets the button, identified by given text, selection state. If no button exist with given text, nothing happens.
     *
     * @param buttonText
     *            The text of the button.
     * @param setSelected
     *            Whether to select or deselect the button.
     */
    public void setSelectedButton(final String buttonText, final boolean setSelected) {
        setSelectedButton(buttonText, setSelected, true);
    }

    /**
     * Sets the button, identified by given text, selection state. If no button exist with given text, nothing happens.
     *
     * @param buttonText
     *            The text of the button.
     * @param setSelected
     *            Whether to select or deselect the button.
     * @param caseSensitive
     *            Whether case sensitive matching of the text should be applied.
     */
    public void setSelectedButton(final String buttonText, final boolean setSelected, final boolean caseSensitive) {
        setSelectedButton(buttonText, setSelected, caseSensitive, true);
    }

    /**
     * Sets the button, identified by given text, selection state. If no button exist with given text, nothing happens.
     *
     * @param buttonText
     *            The text of the button.
     * @param setSelected
     *            Whether to select or deselect the button.
     * @param caseSensitive
     *            Whether case sensitive matching of the text should be applied.
     * @param setEnabled
     *            Whether the state of the button should be enabled or disabled.
     */
    public void setSelectedButton(final String buttonText, final boolean setSelected, final boolean caseSensitive, final boolean setEnabled) {
        // The first button with matching text wins, so with duplicate texts the later buttons are
        // never touched.
        final T button = getButton(buttonText, caseSensitive);
        if (button != null) {
            button.setSelected(setSelected);
            button.setEnabled(setEnabled);
            // Cells are painted from a separate renderer button, so a state change on an entry
            // shows only after a repaint.
            invalidate();
            repaint();
        }
    }

    /**
     * Returns the text of the currently selected button. If no button is currently selected, an empty String is returned.
     *
     * @return Returns the text of the currently selected button.
     */
    public String getSelectedButtonText() {
        final T button = getSelectedButton();
        if (button != null) {
            return getButtonText(button);
        }
        // Callers get an empty string rather than null when nothing is selected.
        return "";
    }

    /**
     * Returns the text of the selected buttons. If no is button currently selected, an empty list is returned.
     *
     * @return Returns the list of texts of the selected buttons.
     */
    public List<String> getSelectedButtonTexts() {
        final List<T> buttons = getSelectedButtons();
        return buttons.stream().map(AbstractButtonList::getButtonText).collect(Collectors.toList());
    }

    /**
     * Null-safe, so a null entry reads as an empty text.
     */
    private static String getButtonText(final AbstractButton button) {
        if (button == null) {
            return "";
        }
        return button.getText();
    }

    /**
     * Returns all currently selected buttons. If no button is selected, an empty list is returned.
     *
     * @return Returns all currently selected buttons.
     */
    public List<T> getSelectedButtons() {
        return getListModel().getAllEntries().stream().filter(AbstractButton::isSelected).collect(Collectors.toList());
    }

    /**
     * Returns the currently selected button. If no button is selected, <code>null</code> is returned.
     *
     * @return Returns currently selected button or <code>null</code> if none is selected.
     */
    public T getSelectedButton() {
        // Returns the first selected button in model order. A check box list may have more
        // selected buttons after it.
        final List<T> buttons = getListModel().getAllEntries();
        for (final T button : buttons) {
            if (button.isSelected()) {
                return button;
            }
        }
        return null;
    }

    /**
     * Deselects the button, identified by given text, if it exists.
     *
     * @param buttonText The text of the button.
     */
    public void deselectButton(final String buttonText) {
        setSelectedButton(buttonText, false);
    }

    /**
     * Deselects all buttons.
     */
    public void deselectAllButtons() {
        setButtonsSelected(false);
    }

    /**
     * Selects all buttons.
     */
    public void selectAllButtons() {
        setButtonsSelected(true);
    }

    /**
     * Package-private so RadioButtonList can restrict it. Each button that changes state fires the
     * selection listeners, and a repaint is requested afterwards.
     */
    void setButtonsSelected(final boolean selected) {
        final List<T> allButtons = getListModel().getAllEntries();
        for (final T button : allButtons) {
            button.setSelected(selected);
        }
        invalidate();
        repaint();
    }

    /**
     * Returns <code>true</code> if a button with given text exists, otherwise <code>false</code>.
     *
     * @param buttonText
     *            The text of the button.
     * @return Returns true if button exists, otherwise false.
     */
    public boolean existsButton(final String buttonText) {
        return existsButton(buttonText, true);
    }

    /**
     * Returns <code>true</code> if a button with given text exists, otherwise <code>false</code>.
     *
     * @param buttonText
     *            The text of the button.
     * @param caseSensitive
     *            Whether case sensitive matching of the text should be applied.
     * @return Returns true if button exists, otherwise false.
     */
    public boolean existsButton(final String buttonText, final boolean caseSensitive) {
        return getButton(buttonText, caseSensitive) != null;
    }

    T getButton(final String buttonText) {
        return getButton(buttonText, true);
    }

    /**
     * A null text never matches, because both equals and equalsIgnoreCase return false for null.
     */
    T getButton(final String buttonText, final boolean caseSensitive) {
        final List<T> allButtons = getListModel().getAllEntries();
        for (final T button : allButtons) {
            if (caseSensitive) {
                if (getButtonText(button).equals(buttonText)) {
                    return button;
                }
            } else {
                if (getButtonText(button).equalsIgnoreCase(buttonText)) {
                    return button;
                }
            }
        }
        return null;
    }

    @Override
    public AppendListEntryAction<T> getAppendEntryAction() {
        // Entries come only from addButton, so no append, delete or edit action is offered.
        return null;
    }

    @Override
    public DeleteListEntriesAction<T> getDeleteSelectedEntriesAction() {
        return null;
    }

    @Override
    public EditListEntryAction<T> getEditSelectedEntryAction() {
        return null;
    }

    @Override
    public ListCellRenderer<T> getCellRenderer() {
        // The renderer gets its own fresh button that is never added to the model, so it carries
        // no selection listener.
        return new ButtonListCellRenderer<T>(createButton(""));
    }

    @Override
    public void doLeftClickAction() {
        // Toggles the row under the list selection by its text, so with duplicate texts the first
        // match is toggled instead. In a RadioButtonList a deselect request is ignored.
        final T button = getSelectedEntry();
        if (button != null && button.isEnabled()) {
            setSelectedButton(getButtonText(button), !button.isSelected());
        }
    }

    /**
     * Setting the enable state of the list itself, also changed the enable state of all buttons.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // The renderer copies each button's enabled flag, so a disabled list draws disabled
        // buttons, and doLeftClickAction skips them.
        super.setEnabled(enabled);
        final List<T> allButtons = getListModel().getAllEntries();
        for (final T button : allButtons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Adds an {@link ItemListener} for the selection of the buttons.
     *
     * @param listener
     *            The listener to add.
     */
    public void addButtonSelectionListener(final ItemListener listener) {
        itemListeners.add(listener);
    }

    /**
     * Removes an {@link ItemListener} for the selection of the buttons.
     *
     * @param listener
     *            The listener to remove.
     */
    public void removeButtonSelectionListener(final ItemListener listener) {
        itemListeners.remove(listener);
    }

    /**
     * Forwards events from every button, in registration order, on the thread that changed the
     * button.
     */
    void fireButtonSelectionChanged(final ItemEvent e) {
        for (final ItemListener listener : itemListeners) {
            listener.itemStateChanged(e);
        }
    }

    /**
     * Raw ListCellRenderer: each value must be an AbstractButton or the cast below fails. One
     * button instance paints every cell.
     */
    public static class ButtonListCellRenderer<E extends AbstractButton> extends JComponent implements ListCellRenderer {

        private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        private final E button;

        public ButtonListCellRenderer(final E button) {
            this.button = button;
        }

        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            Border border = noFocusBorder;
            // Selected rows get the look-and-feel focus border. Other rows keep a 1-pixel empty
            // border.
            if (isSelected) {
                border = UIManager.getBorder("List.focusCellHighlightBorder");
            }

            final Color backgroundColor = getBackgroundColor(list, isSelected);

            final Color foregroundColor = getForegroundColor(list, isSelected);

            final AbstractButton buttonToRender = (AbstractButton) value;
            // Every visible property is reset for each cell, because the shared button would
            // otherwise keep the state of the cell painted before.
            button.setText(buttonToRender.getText());
            button.setFont(buttonToRender.getFont());
            button.setEnabled(buttonToRender.isEnabled());
            button.setBackground(backgroundColor);
            button.setForeground(foregroundColor);
            button.setFocusPainted(false);
            button.setBorderPainted(true);
            button.setBorder(border);
            button.setSelected(buttonToRender.isSelected());

            return button;
        }

        private Color getForegroundColor(final JList<?> list, final boolean isSelected) {
            if (isSelected) {
                return list.getSelectionForeground();
            }
            return list.getForeground();
        }

        private Color getBackgroundColor(final JList<?> list, final boolean isSelected) {
            if (isSelected) {
                return list.getSelectionBackground();
            }
            return list.getBackground();
        }
    }

}
