/*
 * Supplies Trident with two property interpolators for diagram animation: one blends ExtBounds
 * rectangles and one blends the juncture points of connection lines. getPropertyInterpolators
 * hands both out as a read-only set. The juncture interpolator pairs up point lists of different
 * lengths by proportional index and blends each pair linearly. It then inserts helper points so
 * that every segment of the intermediate line is horizontal or vertical.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.animation;

import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pushingpixels.trident.interpolator.PropertyInterpolator;
import org.pushingpixels.trident.interpolator.PropertyInterpolatorSource;

public class DrawElementPropertyInterpolators implements PropertyInterpolatorSource {
   /**
    * Filled once in the constructor and never changed afterwards, so every caller sees the same
    * two interpolators.
    */
   private Set<PropertyInterpolator> interpolators;

   public DrawElementPropertyInterpolators() {
      this.interpolators = new HashSet<>();
      this.interpolators.add(new ExtBoundsInterpolator());
      this.interpolators.add(new JuncturesInterpolator());
   }

   public Set<PropertyInterpolator> getPropertyInterpolators() {
      // Returns an unmodifiable view, so callers cannot add or remove interpolators through it.
      return Collections.unmodifiableSet(this.interpolators);
   }

   /**
    * Blends each of x, y, width and height separately as start plus position times the difference.
    */
   static class ExtBoundsInterpolator implements PropertyInterpolator<ExtBounds> {
      @Override
      public ExtBounds interpolate(ExtBounds bounds1, ExtBounds bounds2, float position) {
         // Each difference is truncated toward zero before it is added. For example, x from 10 to
         // 25 at position 0.5 gives 7.5, truncated to 7, so x is 17. A difference of -15 gives -7.
         double x = bounds1.x + (double)((int)(position * (bounds2.x - bounds1.x)));
         double y = bounds1.y + (double)((int)(position * (bounds2.y - bounds1.y)));
         double w = bounds1.width + (double)((int)(position * (bounds2.width - bounds1.width)));
         double h = bounds1.height + (double)((int)(position * (bounds2.height - bounds1.height)));
         return new ExtBounds(x, y, w, h);
      }

      public Class getBasePropertyClass() {
         return ExtBounds.class;
      }
   }

   /**
    * Interpolates a connection line's juncture points, keeping the intermediate path made of right
    * angles.
    */
   static class JuncturesInterpolator implements PropertyInterpolator<Collection<Point>> {
      @Override
      public Collection<Point> interpolate(Collection<Point> collection1,
                                           Collection<Point> collection2, float position) {
         // The same collection2 instance is returned, so the end state is the target exactly, with
         // no helper points.
         if (position >= 1f || collection1.isEmpty() || collection2.isEmpty()) {
            // jump directly to the final state
            return collection2;
         }
         ArrayList<Point> junctPts1 = new ArrayList<>(collection1);
         ArrayList<Point> junctPts2 = new ArrayList<>(collection2);
         int numberOfJuncturePoints1 = junctPts1.size();
         int numberOfJuncturePoints2 = junctPts2.size();
         // The result has as many points as the longer list, before any helper points are
         // inserted.
         int maxNumberOfPoints       = Math.max(numberOfJuncturePoints1
                                               ,numberOfJuncturePoints2);
         List<Point> result = new ArrayList<>(maxNumberOfPoints);

         fill:
         for (int i = 0; i < maxNumberOfPoints; i++) {
            Point juncturePoint1;
            Point juncturePoint2;
            if (numberOfJuncturePoints1 > numberOfJuncturePoints2) {
               // Maps index i of the longer list onto the shorter one proportionally. With 6
               // points against 3, i = 0..5 gives m = 0,0,1,1,2,2. m stays below the shorter size
               // because i is below the longer size.
               int m = (int) ((double) i * ((double) numberOfJuncturePoints2 / (double) numberOfJuncturePoints1));
               juncturePoint1 = junctPts1.get(i);
               juncturePoint2 = junctPts2.get(m);
            } else if (numberOfJuncturePoints1 < numberOfJuncturePoints2) {
               int m = (int) ((double) i * ((double) numberOfJuncturePoints1 / (double) numberOfJuncturePoints2));
               juncturePoint1 = junctPts1.get(m);
               juncturePoint2 = junctPts2.get(i);
            } else {
               juncturePoint1 = junctPts1.get(i);
               juncturePoint2 = junctPts2.get(i);
            }
            // The same truncated linear blend as for bounds, applied in integer point coordinates.
            int x = juncturePoint1.x
                  + (int) (position * (juncturePoint2.x - juncturePoint1.x));
            int y = juncturePoint1.y
                  + (int) (position * (juncturePoint2.y - juncturePoint1.y));
            result.add(new Point(x, y));
         }

         fix90DegreesCorners:
         for (int i = maxNumberOfPoints - 1; i > 0; i--) {
            Point fromPt = result.get(i - 1);
            Point toPt   = result.get(i);
            boolean verticalSegment   = (fromPt.getX() == toPt.getX());
            boolean horizontalSegment = (fromPt.getY() == toPt.getY());
            if (!verticalSegment && !horizontalSegment) {
               // Insert two helper points so that the diagonal segment becomes 90° corners.
               int midY = (int) MathUtil.computeMid(fromPt.getY(), toPt.getY());
               Point helperPt1 = new Point(fromPt.x, midY);
               Point helperPt2 = new Point(toPt.x  , midY);
               // Both inserts use index i, so helperPt1 ends up before helperPt2. From (0,0) to
               // (10,20) this yields (0,0), (0,mid), (10,mid), (10,20): a vertical, a horizontal
               // and a vertical segment.
               result.add(i, helperPt2);
               result.add(i, helperPt1);
            }
         }

         return result;
      }

      public Class getBasePropertyClass() {
         // Returns the raw Collection class, which is the base class this interpolator declares
         // for collection-valued properties.
         return Collection.class;
      }
   }
}
