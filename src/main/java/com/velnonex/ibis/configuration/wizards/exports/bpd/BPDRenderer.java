/*
 * Reuses the BPD view with its tool install and uninstall hooks overridden to do nothing.
 */
package com.velnonex.ibis.configuration.wizards.exports.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;

public class BPDRenderer extends BPDView {

	@Override
	protected void installTools() {
		// do nothing
	}

	@Override
	protected void uninstallTools() {
		// do nothing
	}
}
