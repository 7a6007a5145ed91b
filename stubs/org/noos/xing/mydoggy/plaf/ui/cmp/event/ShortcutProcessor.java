// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the key handler of a manager: Alt+Shift+1..9 shows or hides the tool window at that place (by index).
package org.noos.xing.mydoggy.plaf.ui.cmp.event;

import java.awt.KeyEventPostProcessor;
import java.awt.event.KeyEvent;
import javax.swing.SwingUtilities;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

public class ShortcutProcessor implements KeyEventPostProcessor {
    private final MyDoggyToolWindowManager manager;

    public ShortcutProcessor(MyDoggyToolWindowManager manager) {
        this.manager = manager;
    }

    public boolean postProcessKeyEvent(KeyEvent e) {
        if (e.getID() != KeyEvent.KEY_PRESSED || !e.isAltDown() || !e.isShiftDown()
                || e.getKeyCode() < KeyEvent.VK_1 || e.getKeyCode() > KeyEvent.VK_9
                || !manager.isShowing() || !SwingUtilities.isDescendingFrom(e.getComponent(), SwingUtilities.getWindowAncestor(manager))) {
            return false;
        }
        int index = e.getKeyCode() - KeyEvent.VK_0;
        for (ToolWindow tw : manager.getToolWindows()) {
            if (tw.getIndex() == index && tw.isAvailable()) {
                tw.setActive(!tw.isVisible());
                if (!tw.isActive()) tw.setVisible(false);
                e.consume();
                return true;
            }
        }
        return false;
    }
}
