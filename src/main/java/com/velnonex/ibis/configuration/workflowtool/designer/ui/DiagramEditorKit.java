/*
 * Wraps the styled kit's view factory so that the section element, the box that holds the
 * paragraphs, gets a view that pushes its children down after normal layout. Every other element
 * gets the usual styled view. The alignment is fixed at construction and carried into clones.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.ui;

import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A styled editor kit whose text block is placed at the top, in the middle or at the bottom of
 * the text pane (SwingConstants.TOP, CENTER or BOTTOM).
 */
public class DiagramEditorKit extends StyledEditorKit {

	private final int verticalAlignment;

	private final ViewFactory viewFactory;

	public DiagramEditorKit(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		// The inherited factory is captured here because getViewFactory is overridden, and calling
		// it inside the wrapper would return the wrapper and recurse.
		final ViewFactory styledFactory = super.getViewFactory();
		this.viewFactory = new ViewFactory() {
			@Override
			public View create(Element elem) {
				if (AbstractDocument.SectionElementName.equals(elem.getName())) {
					return new AlignedSectionView(elem);
				}
				return styledFactory.create(elem);
			}
		};
	}

	@Override
	public ViewFactory getViewFactory() {
		return viewFactory;
	}

	@Override
	public Object clone() {
		// A fresh kit is built instead of copying fields, so the clone gets its own factory whose
		// section views read its own alignment.
		return new DiagramEditorKit(verticalAlignment);
	}

	/** The section view, which shifts its paragraphs down by the free space the alignment asks for. */
	private class AlignedSectionView extends BoxView {

		AlignedSectionView(Element elem) {
			super(elem, View.Y_AXIS);
		}

		@Override
		protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			super.layoutMajorAxis(targetSpan, axis, offsets, spans);
			int used = 0;
			for (int span : spans) {
				used += span;
			}
			// Free space is clamped to zero so content taller than the pane is never shifted
			// upward. For example, targetSpan 100 with spans 20 and 30 gives used 50 and free 50,
			// so CENTER shifts by 25, BOTTOM by 50, and TOP or any other value by 0.
			int free = Math.max(0, targetSpan - used);
			int shift = verticalAlignment == SwingConstants.CENTER ? free / 2
					: verticalAlignment == SwingConstants.BOTTOM ? free : 0;
			// Every paragraph moves by the same amount, which keeps the gaps between paragraphs as
			// the superclass laid them out.
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += shift;
			}
		}
	}
}
