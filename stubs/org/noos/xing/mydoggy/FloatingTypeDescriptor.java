// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the size and location of a floating tool window.
package org.noos.xing.mydoggy;

import java.awt.Dimension;
import java.awt.Point;

public class FloatingTypeDescriptor extends TypeDescriptor {
    private Dimension size;
    private Point location;

    public Dimension getSize() { return size; }

    public void setSize(int width, int height) {
        Dimension old = size;
        size = new Dimension(width, height);
        changes.firePropertyChange("size", old, size);
    }

    public Point getLocation() { return location; }

    public void setLocation(int x, int y) {
        Point old = location;
        location = new Point(x, y);
        changes.firePropertyChange("location", old, location);
    }
}
