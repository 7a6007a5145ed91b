package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;

import java.awt.event.ActionEvent;

public abstract class LazyTabbedPaneComponent extends LazyPanel implements I_SupportsHelp, I_EventBasePanel {

	private boolean isDirty = false;
	private boolean isLazyRefresh;
	private boolean isLazyRefreshCalled = false;

	protected LazyTabbedPaneComponent() {
		this(false);
	}

	protected LazyTabbedPaneComponent(boolean lazyRefresh) {
		this.isLazyRefresh = lazyRefresh;
	}

	public abstract boolean canAddTab();

	public abstract String getTabPaneTitle();

	protected void reloadPanelData() {
		// The base version only triggers the one-time lazy construction, which does nothing once
		// it has run or while the panel has no parent.
		super.callLazyConstructor();
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String sourceText = getSourceText(e);

		if ("Save".equals(sourceText)) {
			save();
			// The dirty flag is cleared only after save returns, so if save throws, the tab stays
			// dirty.
			setDirty(false);
		} else if ("Refresh".equals(sourceText)) {
			reloadPanelData();
		} else {
			super.actionPerformed(e);
		}
	}

	public abstract void save();

	/**
	 * Reloads the data of this tab panel.
	 */
	public void refresh() {
		reloadPanelData();
	}

	/**
	 * Refreshes the tab. The refresh is done either just once or always,
	 * depending on the lazy refresh flag given to the constructor (by default
	 * false).
	 *
	 * @see #refreshNeeded()
	 */
	public void lazyRefresh() {
		if (!isLazyRefreshCalled()) {
			refresh();
			isLazyRefreshCalled = true;
		}
	}

	/**
	 * With lazy refresh off this always reports false, so every lazyRefresh reloads. With it on,
	 * only the first call after construction or after refreshNeeded reloads.
	 */
	private boolean isLazyRefreshCalled() {
		if (isLazyRefresh) {
			return isLazyRefreshCalled;
		} else {
			return false;
		}
	}

	/**
	 * Marks the tab so that the next {@link #lazyRefresh()} reloads its data.
	 */
	public void refreshNeeded() {
		this.isLazyRefreshCalled = false;
	}

	@Override
	public void setVisible(boolean visible) {
		if(visible) {
			// Re-applies the current flag so that an overriding setDirty sees it again each time
			// the tab is shown.
			setDirty( isDirty() );
		}
		super.setVisible(visible);
	}

}
