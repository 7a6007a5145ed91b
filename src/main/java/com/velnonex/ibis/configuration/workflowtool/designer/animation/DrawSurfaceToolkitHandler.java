/*
 * A Trident UI toolkit handler for timelines whose main object is a draw element or a scaler. Such
 * objects are always treated as ready, and timeline work for them runs on the Swing event dispatch
 * thread.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.animation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.AbstractScaler;

import javax.swing.SwingUtilities;

import org.pushingpixels.trident.UIToolkitHandler;

/**
 * Lets Trident run the timelines of draw elements and of the draw surface scaler on the Swing
 * event dispatch thread, where the draw surface is painted.
 */
public class DrawSurfaceToolkitHandler implements UIToolkitHandler {

    @Override
    public boolean isHandlerFor(Object mainTimelineObject) {
        return mainTimelineObject instanceof DrawElement || mainTimelineObject instanceof AbstractScaler;
    }

    @Override
    public boolean isInReadyState(Object mainTimelineObject) {
        // Timelines for these objects are never held back waiting for a ready state.
        return true;
    }

    @Override
    public void runOnUIThread(Object mainTimelineObject, Runnable runnable) {
        // On the event dispatch thread the runnable runs at once, before this method returns. From
        // any other thread it is queued and runs later, so the caller cannot rely on it having run
        // when this returns.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
