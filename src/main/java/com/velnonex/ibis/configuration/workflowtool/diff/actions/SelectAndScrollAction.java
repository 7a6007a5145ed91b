package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.table.DiagramDiffTable;
import com.velnonex.ibis.configuration.workflowtool.diff.table.DiagramDiffTableModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * This class represents the action, which is triggered by selecting a list item
 * in the diff list. Selected diff node is checked and if you can find a valid draw element
 * in local diagram and master diagram the referenced element is highlighted
 * and the view is scrolled to the Element
 */
public class SelectAndScrollAction
		extends AbstractToolsetAction {

    /** The serial version UID */
	private static final long serialVersionUID = 1L;
	private DrawSurface masterDrawSurface;
	private DrawSurface otherDrawSurface;
	private DiagramDiffTable diffTable;
	private static final IBISTracer Tracer = IBISTracer.getTracer(SelectAndScrollAction.class);

	public SelectAndScrollAction(DrawSurface theMasterDrawSurface, DrawSurface theOtherDrawSurface, DiagramDiffTable theDiffTable) {
		this.masterDrawSurface = theMasterDrawSurface;
		this.otherDrawSurface = theOtherDrawSurface;
		this.diffTable = theDiffTable;
	}

	@Override
    public final void perform(ActionEvent event)
      throws VelnonexException {


		// Old highlights are cleared first, so even an early return below leaves both surfaces
		// with nothing selected.
		otherDrawSurface.getSelectionModel().removeAll();
		masterDrawSurface.getSelectionModel().removeAll();

		final DiffNode diffNode = ((DiagramDiffTableModel) this.diffTable.getModel()).getRow(this.diffTable.getSelectedRow());

		//diff node has no reference
		if(diffNode == null) {
			Tracer.error("perform: Selected entry is null.");
			return;
		}

		// Workflow properties and variables have no drawing element, so there is nothing to scroll
		// to.
		if(diffNode.getReferenceId().equals("WFProperties")
				|| diffNode.getReferenceId().equals("WorkflowVariables")) {
			return;
		}
		// Inserted elements are looked up only on the master surface, changed ones on both, and
		// all other types only on the other surface.
		if (diffNode.getDiffType().equals(DiffNode.DiffType.Inserted)) {
			ArrayList<String> idList = new ArrayList<String>();
			idList.add(diffNode.getReferenceId());

			if (masterDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()) {
				Tracer.debug("perform: No element found with reference id :" + diffNode.getReferenceId());
				return;
			}

			// The first element with the reference id is used if several match.
			DrawElement drawEl = masterDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);

			//scrolling to element
			masterDrawSurface.scrollToDrawElement(drawEl);
			//highlighting element
			masterDrawSurface.getSelectionModel().add(drawEl);

		} else if (diffNode.getDiffType().equals(DiffNode.DiffType.Changed)) {

			ArrayList<String> idList = new ArrayList<String>();
			idList.add(diffNode.getReferenceId());

			// A changed entry is highlighted only if the element exists on both surfaces; if
			// either is missing, neither side is highlighted.
			if (otherDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()
					|| masterDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()) {
				Tracer.debug("perform: No element found with reference id :" + diffNode.getReferenceId());
				return;
			}

			DrawElement drawEl = otherDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);

			//scrolling to element
			otherDrawSurface.scrollToDrawElement(drawEl);
			//highlighting element
			otherDrawSurface.getSelectionModel().add(drawEl);

			DrawElement drawElmaster = masterDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);

			//scrolling to element master
			masterDrawSurface.scrollToDrawElement(drawElmaster);
			//highlighting element master
			masterDrawSurface.getSelectionModel().add(drawElmaster);
		} else {

			ArrayList<String> idList = new ArrayList<String>();
			idList.add(diffNode.getReferenceId());

			// These entries are looked up only on the other surface; the master surface is left
			// without a selection.
			if (otherDrawSurface.getModel().getDrawElementsByIDs(idList).isEmpty()) {
				Tracer.debug("perform: No element found with reference id :" + diffNode.getReferenceId());
				return;
			}

			DrawElement drawElmaster = otherDrawSurface.getModel().getDrawElementsByIDs(idList).get(0);

			//scrolling to element master
			otherDrawSurface.scrollToDrawElement(drawElmaster);
			//highlighting element master
			otherDrawSurface.getSelectionModel().add(drawElmaster);
		}
	}
}
