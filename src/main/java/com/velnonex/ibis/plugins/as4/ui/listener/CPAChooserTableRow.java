package com.velnonex.ibis.plugins.as4.ui.listener;

/**
 * Row to display CPA data in a {@link CPAChooserTable}
 * 
 */
public class CPAChooserTableRow {

	/**
	 * The id, service and action are fixed at construction. Only the selected flag changes,
	 * through the checkbox column.
	 */
	private final String CPAid;
	private final String service;
	private final String action;
	private boolean selected = false;
	
	public CPAChooserTableRow(final boolean selected, final String CPAid, final String service, final String action) {
		this.selected = selected;
		this.CPAid = CPAid;
		this.service = service;
		this.action = action;
	}

	/**
	 * @return the CPA id
	 */
	public String getCPAid() {
		return CPAid;
	}

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
