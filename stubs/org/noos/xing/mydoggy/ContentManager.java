// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the main contents of a manager, shown in its centre (as tabs when there are several).
package org.noos.xing.mydoggy;

import java.awt.Component;
import javax.swing.Icon;
import org.noos.xing.mydoggy.plaf.ui.content.MyDoggyTabbedContentManagerUI;

public class ContentManager {
    private final MyDoggyTabbedContentManagerUI ui;

    public ContentManager(MyDoggyTabbedContentManagerUI ui) {
        this.ui = ui;
    }

    public void addContent(String id, String title, Icon icon, Component component) {
        ui.addContent(id, title, icon, component);
    }

    public void removeAllContents() {
        ui.removeAllContents();
    }
}
