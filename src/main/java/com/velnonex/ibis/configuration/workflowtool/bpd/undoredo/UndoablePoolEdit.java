/*
 * Records a change to a poolable element's anchored children, and optionally one newly added pool
 * lane, so the change can be undone and redone. Before the change, callers snapshot the child list
 * with keepOldPoolLanesOrder. Afterwards they snapshot it with keepNewPoolLanesOrder and report
 * any new lane through poolLaneAdded. Undo removes that lane from the model and restores the old
 * snapshot. Redo adds the lane back and restores the new snapshot.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.undoredo;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;

public class UndoablePoolEdit extends UndoableBoundsEdit {
	
	protected PoolableDrawElement poolableDrawElement;
	protected ArrayList<AnchoredDrawElement> oldPoolChilds;
	protected ArrayList<AnchoredDrawElement> newPoolChilds;
	protected PoolLane addedPoolLane;
	
	public UndoablePoolEdit(DrawSurface drawSurface, PoolableDrawElement poolableDrawElement) {
		super(drawSurface);
		this.poolableDrawElement = poolableDrawElement;
	}
	
	@Override
	public void preUndo() {
		// addedPoolLane stays null unless poolLaneAdded was called, so edits that only reorder
		// children leave the model untouched.
		if (this.addedPoolLane != null) {
			this.drawSurface.getModel().remove(this.addedPoolLane);
			this.drawSurface.damageDrawElement(this.addedPoolLane);
		}
		this.setPoolChildren(this.oldPoolChilds);
	}

	@Override
	public void preRedo() throws CannotRedoException {
		if (this.addedPoolLane != null) {
			this.drawSurface.getModel().add(this.addedPoolLane);
			this.drawSurface.damageDrawElement(this.addedPoolLane);
		}
		this.setPoolChildren(this.newPoolChilds);
	}
	
	/**
	 * The given list replaces the element's children, and then arrange runs on the owning pool so
	 * its layout is recomputed from the restored list.
	 */
	private void setPoolChildren(ArrayList<AnchoredDrawElement> anchoredChildren) {
		this.poolableDrawElement.getAnchoredChildren().setAsChildren(anchoredChildren);
		this.poolableDrawElement.getPool().getAnchoredChildren().arrange(this.poolableDrawElement.getPool());
	}
	
	public void keepOldPoolLanesOrder() {
		ArrayList<AnchoredDrawElement> anchoredChildren = this.poolableDrawElement.getAnchoredChildren().getAllChildren();
		// A null child list is kept as null and later passed unchanged to setAsChildren.
		if (anchoredChildren == null) {
			this.oldPoolChilds = null;
		} else {
			// Copying the list keeps the snapshot independent of later changes to the live child
			// list.
			this.oldPoolChilds = new ArrayList<AnchoredDrawElement>(anchoredChildren);
		}
	}
	
	public void keepNewPoolLanesOrder() {
		ArrayList<AnchoredDrawElement> anchoredChildren = this.poolableDrawElement.getAnchoredChildren().getAllChildren();
		if (anchoredChildren == null) {
			this.newPoolChilds = null;
		} else {
			this.newPoolChilds = new ArrayList<AnchoredDrawElement>(anchoredChildren);
		}
	}

	public void poolLaneAdded(PoolLane poolLane) {
		this.addedPoolLane = poolLane;
	}

}
