// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the button that stands for a tool window on its border: whether it shows.
package org.noos.xing.mydoggy;

public class RepresentativeAnchorDescriptor extends TypeDescriptor {
    private boolean visible = true;

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        changes.firePropertyChange("visible", old, visible);
    }
}
