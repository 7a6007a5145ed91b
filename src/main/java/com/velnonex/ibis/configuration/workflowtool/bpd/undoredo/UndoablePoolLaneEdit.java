/*
 * A bounds edit for a pool: after each undo or redo it rearranges the pool's anchored children
 * before the base class finishes.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.undoredo;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;

public class UndoablePoolLaneEdit extends UndoableBoundsEdit {

	protected Pool pool;
	
	public UndoablePoolLaneEdit(DrawSurface drawSurface, Pool pool) {
		super(drawSurface);
		this.pool = pool;
	}
	
	@Override
	protected void finalizeUndoOrRedo() {
		// Arranging first means the superclass finalization works on the updated lane layout.
		this.pool.getAnchoredChildren().arrange(this.pool);
		super.finalizeUndoOrRedo();
	}
	
}
