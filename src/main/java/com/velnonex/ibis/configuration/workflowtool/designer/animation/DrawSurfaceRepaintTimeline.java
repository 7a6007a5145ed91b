/*
 * A Trident timeline that targets a draw element and, from construction on, carries a
 * DrawSurfaceRepaintCallback for the given surface. The play, replay and loop overrides only pass
 * their calls on to Timeline.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.animation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import org.pushingpixels.trident.Timeline;

public class DrawSurfaceRepaintTimeline extends Timeline {
    public DrawSurfaceRepaintTimeline(DrawSurface drawSurface, DrawElement drawElement) {
        super(drawElement);
        // Added in the constructor, so every instance carries the repaint callback before any
        // timeline property is configured.
        addCallback(new DrawSurfaceRepaintCallback(drawSurface));
    }

    @Override
    public void play() {
        super.play();
    }

    @Override
    public void playReverse() {
        super.playReverse();
    }

    @Override
    public void replay() {
        super.replay();
    }

    @Override
    public void replayReverse() {
        super.replayReverse();
    }

    @Override
    public void playLoop(int loopCount,
                         RepeatBehavior repeatBehavior) {
        super.playLoop(loopCount, repeatBehavior);
    }
}
