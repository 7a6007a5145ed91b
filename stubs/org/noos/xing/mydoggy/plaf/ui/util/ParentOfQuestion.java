// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// asks whether a component lies inside a given parent (used to tell whether focus left a tool window).
package org.noos.xing.mydoggy.plaf.ui.util;

import java.awt.Component;
import javax.swing.SwingUtilities;
import org.noos.common.Question;
import org.noos.xing.mydoggy.ToolWindow;

public class ParentOfQuestion implements Question<Component, Boolean> {
    protected final Component parent;
    protected final ToolWindow toolWindow;

    public ParentOfQuestion(Component parent, ToolWindow toolWindow) {
        this.parent = parent;
        this.toolWindow = toolWindow;
    }

    public Boolean getAnswer(Component param) {
        return param != null && (param == parent || SwingUtilities.isDescendingFrom(param, parent));
    }
}
