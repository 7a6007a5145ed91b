/*
 * Button list of radio buttons where setSelectedButton moves the selection from the currently
 * selected button to the requested one, while requests to select every button are dropped.
 */
package com.velnonex.ibis.configuration.ui.list.buttons;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;

public class RadioButtonList extends AbstractButtonList<IBISJRadioButton> {

    @Override
    public IBISJRadioButton createButton(final String buttonText) {
        return IBISComponentFactory.createRadioButton(buttonText).withName(buttonText);
    }

    @Override
    public void setSelectedButton(final String buttonText, final boolean setSelected, final boolean caseSensitive, final boolean setEnabled) {

        // Only selecting an existing button is handled; a false setSelected, as from
        // deselectButton, or an unknown text leaves every button unchanged, including its enabled
        // state.
        if (existsButton(buttonText, caseSensitive) && setSelected) {

            // get selected and desired Button for Selection.
            final IBISJRadioButton currentlySelected = getSelectedButton();
            final IBISJRadioButton buttonToSelect = getButton(buttonText, caseSensitive);

            // With nothing selected, the target is simply selected; if the target is already the
            // selected button, nothing changes and setEnabled is not applied.
            if (currentlySelected == null) {
                selectButton(buttonToSelect, setEnabled);
            } else if (!buttonToSelect.equals(currentlySelected)) {
                // Clearing the old button first means moving from "A" to "B" leaves only "B"
                // selected.
                currentlySelected.setSelected(false);
                selectButton(buttonToSelect, setEnabled);
            }
        }
    }

    private void selectButton(final IBISJRadioButton button, final boolean enabled) {
        if(button == null) {
            return;
        }
        button.setSelected(true);
        button.setEnabled(enabled);
        invalidate();
        repaint();
    }

    @Override
    public void deselectAllButtons() {
        // This deselection is not allowed due to RadioButtonList cannot be deselected.
    }

    @Override
    void setButtonsSelected(final boolean selected) {
        // Clearing all buttons is passed on to the base class, while selecting all would break the
        // single selection.
        if (!selected) {
            super.setButtonsSelected(selected);
        } else {
            // It is not allowed to set all buttons selected.
        }
    }
}
