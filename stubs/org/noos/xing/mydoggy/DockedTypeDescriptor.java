// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the settings of a docked tool window: its dock length (width at the left or right, height at the top or bottom)
// and whether its id shows on its title bar.
package org.noos.xing.mydoggy;

public class DockedTypeDescriptor extends TypeDescriptor {
    private int dockLength = 200;
    private boolean idVisibleOnTitleBar = true;

    public int getDockLength() { return dockLength; }

    public void setDockLength(int dockLength) {
        int old = this.dockLength;
        this.dockLength = dockLength;
        changes.firePropertyChange("dockLength", old, dockLength);
    }

    public boolean isIdVisibleOnTitleBar() { return idVisibleOnTitleBar; }

    public void setIdVisibleOnTitleBar(boolean visible) {
        boolean old = idVisibleOnTitleBar;
        idVisibleOnTitleBar = visible;
        changes.firePropertyChange("idVisibleOnTitleBar", old, visible);
    }
}
