/*
 * Assigns keyboard mnemonics across a menu bar and its nested menus by giving each item the first
 * letter of its text, A to Z, that is not yet used among its siblings.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MnemonicHelper {

	public static void setMnemonics(JMenuBar mbar) {
		// Keep set of assigned mnemonics.
		final Set existing = new HashSet();

		final int N = mbar.getMenuCount();

		for (int si = 0; si < N; ++si) {
			final JMenu smenu = mbar.getMenu(si);
			findAndSetMnemonic(smenu, existing);
			setMnemonics(smenu);
		}
	}

	/** Set mnemonics for this menu. */
	private static void setMnemonics(JMenu menu) {
		final Set existing = new HashSet();
		final int N = menu.getItemCount();
		for (int si = 0; si < N; ++si) {
			final JMenuItem mi = menu.getItem(si);

			// Item will be null if it corresponds to a separator
			if (mi != null) {
				findAndSetMnemonic(mi, existing);

				// For a menu item getComponent returns the item itself, so an entry that is a
				// submenu recurses into its own items.
				Component c = mi.getComponent();
				if (c instanceof JMenu) {
					setMnemonics((JMenu) c);
				}
			}
		}
	}

	private static boolean findAndSetMnemonic(JMenuItem mi, Set existing) {
		final String s = mi.getText();
		final int length = s.length();
		char mnemonic = 0;

		// For example, with "Save" handled first, "Search" skips S and gets E; letters that fall
		// outside A to Z after upper-casing, such as accented ones, are skipped.
		for (int si = 0; si < length; ++si) {
			mnemonic = s.charAt(si);
			if (Character.isLetter(mnemonic)) {
				mnemonic = Character.toUpperCase(mnemonic);
				final int ki = mnemonic;
				if (ki < 'A' || ki > 'Z') { // Not A-Z ?
					continue;
				}
				final Integer k = new Integer(ki);
				if (!existing.contains(k)) {
					existing.add(k);
					mi.setMnemonic(mnemonic);
					break;
				}
			}
		}
		return mnemonic != 0;
	}
}
