/*
 * Paints choreography activities as a rounded rectangle with participant bands stacked at its top
 * and bottom and a user component filling the space between them. The two band methods return the
 * height they used, which a subclass can pass to drawElementName so the user component sits
 * between the bands. Both band methods move the Graphics2D origin while drawing and move it back
 * by the same total before returning, so later drawing uses the caller's coordinates. Bands of
 * participants other than the initiating one get a darker fill, and a participant with
 * multiplicity gets a taller band carrying a parallel multi-instance marker.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

public abstract class BaseChoreographyElementRenderer extends BaseBPDDrawElementRenderer {

	/**
	 * Height in pixels of a band without a marker; it is also the height counted for an empty top
	 * or bottom band area.
	 */
	protected static int HEIGHT_OF_BAND = 21;
	/**
	 * Extra band height for a participant with multiplicity, and with 3 added the marker's offset
	 * inside the band: a 21 + 13 = 34 pixel band draws its 14-pixel marker at y 16, ending at 30.
	 */
	protected static int HEIGHT_OF_MARKER = 13;
	/**
	 * A single label is reused for every band, and its text and bounds are reset before each
	 * paint.
	 */
	protected TaskLabel bandsLabel = null;

	protected BaseChoreographyElementRenderer() {
		bandsLabel = new TaskLabel();
	}

	protected void drawElementName(Graphics2D g, Rectangle bounds, int topBandsHeight, int bottomBandsHeight) {
		// draw user component
		Component userComp = getUserComponent();
		if (userComp != null) {
			// Example: bounds y 100 and height 120 with bands of 21 on top and 34 below place the
			// component at y 121 with height 65.
			int ucY = bounds.y + topBandsHeight;
			int ucHeight = bounds.height - topBandsHeight - bottomBandsHeight;

			// The component paints at its own origin, so the graphics is moved onto it and moved
			// back afterwards.
			g.translate(bounds.x, ucY);
			userComp.setBounds(0, 0, bounds.width, ucHeight);
			userComp.paint(g);
			g.translate(-bounds.x, -ucY);
		}		
	}

	protected void drawElementBackground(Graphics2D g, Rectangle bounds, ChangeableBackgroundColorElement backgroundColorElement) {
		// set background color
		g.setColor(backgroundColorElement.getChangeableBackgroundColor().getColor(getDrawSurface(), getDrawElement()));

		// draw background
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
	}

	/**
	 * Draws the top bands downward from bounds.y in list order and returns their summed height;
	 * with a null or empty list it only draws a separator one band height below the top and
	 * returns HEIGHT_OF_BAND.
	 */
	protected int drawTopBands(Graphics2D g, Rectangle bounds, BPMNChoreographyActivity bpmnChoreographyTask, Color backgroundColor, Color borderColor) {
		int topBandsHeight = 0;
		final List<BPMNParticipant> topParticipants = bpmnChoreographyTask.getParticipantsAtTop();
		if (topParticipants != null && !topParticipants.isEmpty()) {
			int py = bounds.y;
			g.translate(bounds.x, py);
			for (int i = 0; i < topParticipants.size(); i++) {
				final BPMNParticipant participant = topParticipants.get(i);
				int heightOfCurrentBand = HEIGHT_OF_BAND;
				if (participant.existsParticipantMultiplicity()) {
					heightOfCurrentBand += HEIGHT_OF_MARKER;
				}
				// Names are compared ignoring case; only bands of non-initiating participants get
				// the darker fill.
				if (!participant.getParticipantName().equalsIgnoreCase(bpmnChoreographyTask.getInitiatingParticipant())) {
					// paint the other participants on top and bottom (except the
					// initiating participant)
					// draw background
					g.setColor(backgroundColor.darker());
					// The fill starts at y 1 and is one pixel shorter than the band, so its top
					// pixel row is not filled.
					g.fillRect(0, 1, bounds.width, heightOfCurrentBand - 1);
				}

				// draw the label of the participant
				bandsLabel.setText(participant.getParticipantName());
				// The label is always one base band high, so in a taller band the label takes the
				// top 21 pixels and the marker sits below it.
				bandsLabel.setBounds(0, 0, bounds.width, HEIGHT_OF_BAND);
				bandsLabel.paint(g);

				if (participant.existsParticipantMultiplicity()) {
					// draw a marker for parallel multiinstance if the
					// participant has a multiplicity in the task
					final SvgPainter loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
					// Centres the 14-pixel marker: a width of 100 gives x 43, covering 43 to 57.
					final int mx = (bounds.width / 2) - 7;
					g.translate(mx, HEIGHT_OF_MARKER + 3);
					loopTypePainter.paint(g, 14, 14);
					g.translate(-mx, -(HEIGHT_OF_MARKER + 3));
				}

				// Moves the origin to this band's bottom edge, where the separator is drawn and
				// where the next band starts.
				g.translate(0, heightOfCurrentBand);
				// draw line below the band
				g.setColor(borderColor);
				g.drawLine(0, 0, bounds.width, 0);
				// py tracks the absolute y of the current origin so the final translate returns
				// exactly to the caller's origin.
				py += heightOfCurrentBand;
				topBandsHeight += heightOfCurrentBand;
			}
			g.translate(-bounds.x, -py);
		} else {
			// draw line below the empty top band
			g.setColor(borderColor);
			g.drawLine(bounds.x, bounds.y + HEIGHT_OF_BAND, bounds.x + bounds.width, bounds.y + HEIGHT_OF_BAND);
			topBandsHeight += HEIGHT_OF_BAND;
		}

		return topBandsHeight;
	}

	/**
	 * Draws the bottom bands upward from the bottom edge, walking the list backwards so the last
	 * participant is lowest and the first is nearest the middle; returns their summed height, or
	 * HEIGHT_OF_BAND for a null or empty list.
	 */
	protected int drawBottomBands(Graphics2D g, Rectangle bounds, BPMNChoreographyActivity bpmnChoreographyTask, Color backgroundColor, Color borderColor) {
		int bottomBandsHeight = 0;
		List<BPMNParticipant> bottomParticipants = bpmnChoreographyTask.getParticipantsAtBottom();

		if (bottomParticipants != null && !bottomParticipants.isEmpty()) {
			int py = bounds.y + bounds.height;
			g.translate(bounds.x, py);

			for (int i = bottomParticipants.size() - 1; i >= 0; i--) {
				final BPMNParticipant participant = bottomParticipants.get(i);
				int heightOfCurrentBand = HEIGHT_OF_BAND;
				if (participant.existsParticipantMultiplicity()) {
					heightOfCurrentBand += HEIGHT_OF_MARKER;
				}
				// The origin moves up before drawing, so each band is painted with the origin at
				// its own top edge, as in drawTopBands.
				py -= heightOfCurrentBand;
				g.translate(0, -heightOfCurrentBand);

				if (!participant.getParticipantName().equalsIgnoreCase(bpmnChoreographyTask.getInitiatingParticipant())) {
					// paint the other participants on top and bottom (except the
					// initiating participant)
					// draw background
					g.setColor(backgroundColor.darker());
					g.fillRect(0, 1, bounds.width, heightOfCurrentBand - 1);
				}

				// draw the label of the participant
				bandsLabel.setText(participant.getParticipantName());
				bandsLabel.setBounds(0, 0, bounds.width, HEIGHT_OF_BAND);
				bandsLabel.paint(g);

				if (participant.existsParticipantMultiplicity()) {
					// draw a marker for parallel multiinstance if the
					// participant has a multiplicity in the task
					final SvgPainter loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
					final int mx = (bounds.width / 2) - 7;
					g.translate(mx, HEIGHT_OF_MARKER + 3);
					loopTypePainter.paint(g, 14, 14);
					g.translate(-mx, -(HEIGHT_OF_MARKER + 3));
				}

				// draw lines at top
				g.setColor(borderColor);
				// This line at the band's top edge separates it from the band above or from the
				// middle area.
				g.drawLine(0, 0, bounds.width, 0);

				bottomBandsHeight += heightOfCurrentBand;
			}

			g.translate(-bounds.x, -py);
		} else {
			// draw lines at bottom
			g.setColor(borderColor);
			// With no bottom participants, only a separator is drawn one band height above the
			// bottom edge.
			g.drawLine(bounds.x, bounds.y + bounds.height - HEIGHT_OF_BAND, bounds.x + bounds.width, bounds.y + bounds.height - HEIGHT_OF_BAND);
			bottomBandsHeight += HEIGHT_OF_BAND;
		}

		return bottomBandsHeight;
	}

	/**
	 * Uses the same 10-pixel corner arcs as drawElementBackground so the outline matches the fill;
	 * unlike the background, the colour is read without the surface and element.
	 */
	protected void drawElementBorder(Graphics2D g, Rectangle bounds, ChangeableBorderColorElement borderColorElement) {
		g.setColor(borderColorElement.getChangeableBorderColor().getColor());
		g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
	}
}
