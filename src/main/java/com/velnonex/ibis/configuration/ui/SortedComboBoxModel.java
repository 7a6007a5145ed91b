/*
 * String combo box model kept in case-insensitive order: the constructors sort the initial items
 * and select the first one, and each later add or insert lands at its sorted position.
 */
package com.velnonex.ibis.configuration.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class SortedComboBoxModel extends DefaultComboBoxModel<String> {

    private static final long serialVersionUID = 1L;

    public SortedComboBoxModel() {
        // Does nothing
    }

    public SortedComboBoxModel(final String[] items) {
        // Sorts the caller's array in place, and the list constructor sorts its list in place the
        // same way.
        Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
        for (String item : items) {
            // Calls the superclass add directly so that the already sorted items are appended in
            // order without the per-item scan.
            super.addElement(item);
        }
        if (items.length > 0) {
            setSelectedItem(items[0]);
        }
    }

    public SortedComboBoxModel(final List<String> items) {
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        for (String item : items) {
            super.addElement(item);
        }
        if (!items.isEmpty()) {
            setSelectedItem(items.get(0));
        }
    }


    @Override
    public void addElement(final String element) {
        // Index 0 is ignored, because insertElementAt chooses the position itself.
        insertElementAt(element, 0);
    }

    @Override
    public void insertElementAt(final String element, int index) {
        int size = getSize();

        // The given index is overwritten. The loop stops at the first element that sorts after the
        // new one, so equal elements go after existing ones. For example, inserting "banana" into
        // [apple, Cherry] stops at 1. An empty model gives 0.
        for (index = 0; index < size; index++) {
            if (String.CASE_INSENSITIVE_ORDER.compare(getElementAt(index), element) > 0) {
                break;
            }
        }
        super.insertElementAt(element, index);
    }
}
