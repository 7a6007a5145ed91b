// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// what the manager keeps for one tool window: the window, its manager and the container that shows it docked.
package org.noos.xing.mydoggy.plaf.ui;

import org.noos.xing.mydoggy.plaf.MyDoggyToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

public class ToolWindowDescriptor {
    private final MyDoggyToolWindowManager manager;
    private final MyDoggyToolWindow toolWindow;
    private final DockedContainer dockedContainer;

    public ToolWindowDescriptor(MyDoggyToolWindowManager manager, MyDoggyToolWindow toolWindow) {
        this.manager = manager;
        this.toolWindow = toolWindow;
        this.dockedContainer = new DockedContainer(this);
    }

    public MyDoggyToolWindowManager getManager() { return manager; }
    public MyDoggyToolWindow getToolWindow() { return toolWindow; }
    public DockedContainer getDockedContainer() { return dockedContainer; }
}
