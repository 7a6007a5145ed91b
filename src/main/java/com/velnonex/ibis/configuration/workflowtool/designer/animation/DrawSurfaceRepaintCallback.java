/*
 * A Trident timeline callback that asks a draw surface to repaint on every pulse and on every
 * state change of the timeline it is attached to.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.animation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import org.pushingpixels.trident.Timeline.TimelineState;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;

/**
 * Repaints a draw surface on every pulse of a timeline and once more when the timeline changes
 * its state (for instance when it is done), so the last frame is shown.
 */
public class DrawSurfaceRepaintCallback extends TimelineCallbackAdapter {

    /**
     * The surface repainted by every callback of this instance.
     */
    private final DrawSurface drawSurface;

    public DrawSurfaceRepaintCallback(DrawSurface drawSurface) {
        this.drawSurface = drawSurface;
    }

    @Override
    public void onTimelinePulse(float durationFraction, float timelinePosition) {
        // The fraction and position are not used; every pulse leads to exactly one
        // repaintDrawSurface call, whatever the progress.
        drawSurface.repaintDrawSurface();
    }

    @Override
    public void onTimelineStateChanged(TimelineState oldState, TimelineState newState, float durationFraction,
            float timelinePosition) {
        // Repainting on every state change, not only at the end, covers any state change the
        // timeline reports, not only its end.
        drawSurface.repaintDrawSurface();
    }
}
