package com.velnonex.ibis.configuration.workflowtool;

/**
 *
 * payload for a ObservationManager event that a diagram was renamed
 *
 */
public class DiagramRenamedEvent {

	private String oldDiagramName;
	private String newDiagramName;

	/**
	 * Both names are stored as given; nothing checks that they differ or are non-null.
	 */
	public DiagramRenamedEvent(String aOldDiagramName, String aNewDiagramName) {
		oldDiagramName = aOldDiagramName;
		newDiagramName = aNewDiagramName;
	}
	/**
	 * @return the old Name
	 */
	public String getOldDiagramName() {
		return oldDiagramName;
	}
	/**
	 * @return the new Name
	 */
	public String getNewDiagramName() {
		return newDiagramName;
	}



}
