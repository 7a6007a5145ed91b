/*
 * Collects buttons and labels, then in a createMnenomics pass gives each one a mnemonic letter A
 * to Z not yet taken, shortest text first. Taken letters are kept in an int array that stays
 * sorted and is padded with Integer.MAX_VALUE, so binarySearch can test whether a letter is taken.
 * exclude reserves letters beforehand and flush clears them. The overload that takes a map handles
 * buttons and labels bound by component name; the one without arguments handles buttons and labels
 * bound directly to a component.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Assigns mnenomics automatically to buttons and labels, avoiding letters
 * which are already in use. If no letter of the text is free, a free letter
 * is appended to the text.
 */
public class AutoMnenomic {
    /**
     * Starting length of the taken-letter array; addMnenomic doubles it as needed.
     */
    private static int MNENOMIC_INITIAL_CAPACITY = 20;
    private int _mnenomicCapacity = MNENOMIC_INITIAL_CAPACITY;
    private int _mnenomicIndex = 0;
    /**
     * Kept in ascending order with padding slots of Integer.MAX_VALUE, which sort to the end.
     */
    private int[] _usedMnenomics = new int[_mnenomicCapacity];
    private ArrayList _components = new ArrayList();

    public AutoMnenomic() {
        // Padding the whole array with MAX_VALUE makes it hold no letter at the start.
        flush();
    }

    public void addComponent(AbstractButton button) {
        _components.add(new AutoMnenomicComponent(button));
    }

    public void addComponent(JLabel label, String bounds) {
        _components.add(new AutoMnenomicComponent(label, bounds));
    }

    public void addComponent(JLabel label, Component bounds) {
        _components.add(new AutoMnenomicComponent(label, bounds));
    }

    public void createMnenomics(HashMap namedComponents) {
        // the easiest way to reduce conflicts are to first asign short labels

        Collections.sort(_components);

        Iterator i = _components.iterator();
        AutoMnenomicComponent c;
        while (i.hasNext()) {
            c = (AutoMnenomicComponent)i.next();
            if (c.isButton()) setMnenomic(c.getButton());
            else if (c.isBoundByName()) setMnenomic(c.getLabel(),(Component)namedComponents.get(c.getBoundedComponentName()));
        }
    }


    public void createMnenomics() {
        // the easiest way to reduce conflicts are to first asign short labels

        Collections.sort(_components);

        Iterator i = _components.iterator();
        AutoMnenomicComponent c;
        while (i.hasNext()) {
            c = (AutoMnenomicComponent)i.next();
            if (c.isButton()) setMnenomic(c.getButton());
            else if (!c.isBoundByName()) setMnenomic(c.getLabel(),c.getBoundedComponent());
        }
    }

    public void setMnenomic (AbstractButton button) {
        // Empty text gets no mnemonic and reserves no letter.
        if (button.getText().length() > 0) {
            int mnenomic = getFreeMnenomic(button.getText());
            // When every letter of the text is taken, the first free letter is used and appended
            // in lower case: "OK" with O and K taken and A free becomes "OK a".
            if (mnenomic < 0) {
                mnenomic = getFreeMnenomic();
                button.setText(buildNewLabel(mnenomic, button.getText()));
            }
            button.setMnemonic(mnenomic);
            addMnenomic(mnenomic);
        }
    }

    public void setMnenomic(JLabel label, Component bound) {
        if (label.getText().length() > 0) {
            int mnenomic = getFreeMnenomic(label.getText());
            if (mnenomic < 0) {
                mnenomic = getFreeMnenomic();
                label.setText(buildNewLabel(mnenomic, label.getText()));
            }
            label.setLabelFor(bound);
            label.setDisplayedMnemonic(mnenomic);
            addMnenomic(mnenomic);
        }
    }


    public void flush() {
        // Clears all taken letters by refilling every slot with padding.
        java.util.Arrays.fill(_usedMnenomics, Integer.MAX_VALUE);
    }

    public void exclude(int[] mnenomic) {
        for (int i=0; i < mnenomic.length; i++) addMnenomic(mnenomic[i]);
    }

    public void exclude(int mnenomic) {
        addMnenomic(mnenomic);
    }

    private String buildNewLabel(int mnenomic, String label) {
        if (label.length() > 0)
            label += " " + Character.toLowerCase((char)mnenomic);
        return label;
    }

    private int getFreeMnenomic(String label) {
        int mnenomic = -1;
        try {
            // Text is upper-cased and turned into bytes in the server encoding; only bytes A to Z
            // count, so letters outside ASCII are never picked. An unsupported encoding gives -1,
            // the same as no free letter.
            byte[] text = label.toUpperCase().getBytes(ServerConfiguration.getServerEncoding());
            for (int i=0; i < text.length; i++)
                if (text[i] >= 'A' && text[i] <= 'Z' && Arrays.binarySearch(_usedMnenomics, text[i]) < 0) {
                    mnenomic = text[i];
                    break;
                }
        } catch (UnsupportedEncodingException _ex) { }
        return mnenomic;
    }

    private int getFreeMnenomic() {
        int mnenomic = -1;
        // Scans A to Z and takes the first letter not found in the taken array.
        for (int digit = 'A'; digit <= 'Z'; digit++)
            if (Arrays.binarySearch(_usedMnenomics, digit) < 0) {
                mnenomic = digit;
                break;
            }
        return mnenomic;
    }

    private void addMnenomic(int mnenomic) {
        // The array grows when fewer than two slots are left past the index: with capacity 20 it
        // doubles to 40 before the letter at index 19 is written.
        if (_mnenomicCapacity < _mnenomicIndex + 2) {
            _mnenomicCapacity *= 2;
            int bigger[] = new int[_mnenomicCapacity];
            java.util.Arrays.fill(bigger, Integer.MAX_VALUE);
            System.arraycopy(_usedMnenomics,0,bigger,0,_usedMnenomics.length);
            _usedMnenomics = bigger;
        }
        // The slot at _mnenomicIndex always holds padding, because the index counts stored letters
        // and sorting keeps them in front; re-sorting after each write keeps binarySearch valid.
        _usedMnenomics[_mnenomicIndex++] = mnenomic;
        Arrays.sort(_usedMnenomics);
    }
}
