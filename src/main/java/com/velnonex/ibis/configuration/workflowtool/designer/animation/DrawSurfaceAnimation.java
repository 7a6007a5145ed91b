/*
 * Animates diagram elements from the geometry they had when the animation object was built to the
 * geometry they have when it is played. The constructor snapshots old bounds, or the junctures of
 * connection lines. The caller then changes the model and calls playWhenEnabled. For each element,
 * playWhenEnabled reads the new geometry, resets the element to the snapshot and adds a timeline
 * that moves it back to the new value. All timelines run in parallel, and the surface is repainted
 * once at the end.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.animation;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.TimelinePropertyBuilder;
import org.pushingpixels.trident.TimelineScenario;
import org.pushingpixels.trident.ease.Sine;

public class DrawSurfaceAnimation {
   /**
    * Default length in milliseconds, used by the two-argument constructor that takes an element
    * list.
    */
   private static final int DEFAULT_ANIMATION_DURATION = 600;
   private final DrawSurface drawSurface;
   /**
    * A private copy, so later changes to the caller's list do not change what is animated.
    */
   private final List<DrawElement> drawElementsToAnimate;
   private final int animationDuration;

   // Bounds of the draw elements before the change, used as start values of the interpolation.
   private final Map<DrawElement, ExtBounds> oldExtBounds;
   /**
    * Junctures captured at construction, keyed by connection line. configureScenario uses them as
    * start values.
    */
   private final Map<ConnectionLine, Collection<Point>> oldJunctures;

   /**
    * Applies each interpolated ExtBounds to the animated element through setBounds.
    */
   private final TimelinePropertyBuilder.PropertySetter<ExtBounds> drawElementExtBoundsSetter = (object, property, endBounds) -> ((DrawElement) object).setBounds(endBounds);

   public DrawSurfaceAnimation(DrawSurface drawSurface, List<DrawElement> drawElementsToAnimate) {
      this(drawSurface, drawElementsToAnimate, DEFAULT_ANIMATION_DURATION);
   }

   /**
    * Create an animation for all drawelements on the surface.
    *
    * @param drawSurface         the draw surface to animate its diagram.
    * @param animationDuration   the desired length of the final animation, given as an integral number of milliseconds.
    */
   public DrawSurfaceAnimation(DrawSurface drawSurface, int animationDuration) {
      this(drawSurface, exploreDrawElements(drawSurface), animationDuration);
   }

   /**
    * Must run before the model changes, because it records the current geometry as the animation's
    * starting point. Anchored elements are not recorded, connection lines go to oldJunctures and
    * every other element goes to oldExtBounds.
    */
   public DrawSurfaceAnimation(DrawSurface drawSurface, List<DrawElement> drawElementsToAnimate, int animationDuration) {
      this.drawSurface            = drawSurface;
      this.drawElementsToAnimate  = new ArrayList<>(drawElementsToAnimate);
      this.animationDuration      = animationDuration;

      this.oldExtBounds = new HashMap<>();
      this.oldJunctures = new HashMap<>();
      for (DrawElement selectedDrawElement : this.drawElementsToAnimate) {
         if (selectedDrawElement instanceof AnchoredDrawElement) {
            continue;
         }
         if (selectedDrawElement instanceof ConnectionLine selectedConnectionLine) {
            Collection<Point> junctures = selectedConnectionLine.getJuncturesForced();
            this.oldJunctures.put(selectedConnectionLine, junctures);
         } else {
            this.oldExtBounds.put(selectedDrawElement, selectedDrawElement.getExtBounds());
         }
      }
   }

   /**
    * Collects every non-anchored element of the surface's model once each, in model order. A null
    * surface yields an empty list. The contains check makes this quadratic in the number of
    * elements.
    */
   public static List<DrawElement> exploreDrawElements(DrawSurface drawSurface) {
      List<DrawElement> result = new ArrayList<>();
      if (drawSurface == null) {
         return result;
      }
      List<DrawElement> allDrawElements = drawSurface.getModel().getDrawElements();
      for (DrawElement drawElement : allDrawElements) {
         // Anchored draw elements are not animated themselves.
         if (drawElement instanceof AnchoredDrawElement) {
            continue;
         }
         // Make sure each draw element will only be animated once.
         if (result.contains(drawElement)) {
            continue;
         }
         result.add(drawElement);
      }
      return result;
   }

   /**
    * Play the animation, when enabled in WorkbenchDiagramDesignerOptions.
    *
    * @return true if the animation has been started, false if animations are not
    * enabled in WorkbenchDiagramDesignerOptions.
    */
   public boolean playWhenEnabled() {
      // When animations are off, nothing is reset, so the elements simply keep their new geometry.
      if (!WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.UseAnimations)) {
         return false;
      }
      // A parallel scenario starts all element timelines at the same time.
      TimelineScenario scenario = new TimelineScenario.Parallel();
      // The DrawSurface has to be repainted at the very end!
      scenario.addCallback(() -> {
         drawSurface.repaintDrawSurface();
         drawSurface.refreshBirdView();
      });
      for (DrawElement drawElementToAnimate : this.drawElementsToAnimate) {
         // Anchored elements are skipped here too, because the list may have come from a caller
         // rather than from exploreDrawElements.
         if (drawElementToAnimate instanceof AnchoredDrawElement) {
            continue;
         }
         configureScenario(scenario, drawElementToAnimate);
      }
      scenario.play();
      return true;
   }

   /**
    * Only two cases get a timeline: connection lines flagged as manually modified, and elements
    * that are neither connection lines nor PoolableDrawElements. The element must have been
    * recorded by the constructor, because the start value is read from the snapshot maps.
    */
   private void configureScenario(TimelineScenario scenario, DrawElement drawElementToAnimate) {
      if (drawElementToAnimate instanceof ConnectionLine selectedConnectionLine) {
         if (selectedConnectionLine.isManuallyModified()) {
            Collection<Point> oldJunct = this.oldJunctures.get(selectedConnectionLine);
            Collection<Point> newJunct = selectedConnectionLine.getJuncturesForced();
            // The new junctures are read first and then the old ones are restored, so the first
            // frame shows the old path and the timeline drives it to the new one.
            selectedConnectionLine.setJunctures(oldJunct);
            DrawSurfaceRepaintTimeline timeline = new DrawSurfaceRepaintTimeline(drawSurface, drawElementToAnimate);
            // The property is addressed by the name "junctures" and given a from and a to
            // collection, with no explicit setter.
            timeline.addPropertyToInterpolate("junctures", oldJunct, newJunct);
            timeline.setEase(new Sine());
            timeline.setDuration(this.animationDuration);
            scenario.addScenarioActor(timeline);
         }
      } else if (!(drawElementToAnimate instanceof PoolableDrawElement)){
         ExtBounds oldBounds = this.oldExtBounds.get(drawElementToAnimate);
         ExtBounds newBounds = drawElementToAnimate.getExtBounds();
         // The element is reset to its old bounds before the timeline is built, just as for
         // connection lines.
         drawElementToAnimate.setBounds(oldBounds);
         DrawSurfaceRepaintTimeline timeline = new DrawSurfaceRepaintTimeline(drawSurface, drawElementToAnimate);
         // An explicit setter is attached, so interpolated bounds are applied with setBounds.
         timeline.addPropertyToInterpolate(Timeline.<ExtBounds>property("bounds").from(oldBounds).to(newBounds).setWith(this.drawElementExtBoundsSetter));
         timeline.setEase(new Sine());
         timeline.setDuration(this.animationDuration);
         scenario.addScenarioActor(timeline);
      }
   }
}
