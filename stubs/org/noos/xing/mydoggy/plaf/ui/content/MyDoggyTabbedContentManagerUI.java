// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// shows a manager's contents in its centre: one content as it is, several as tabs.
package org.noos.xing.mydoggy.plaf.ui.content;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class MyDoggyTabbedContentManagerUI extends JPanel {
    private final List<Object[]> contents = new ArrayList<>();

    public MyDoggyTabbedContentManagerUI() {
        super(new BorderLayout());
        setOpaque(false);
    }

    public void addContent(String id, String title, Icon icon, Component component) {
        contents.add(new Object[] {id, title, icon, component});
        rebuild();
    }

    public void removeAllContents() {
        contents.clear();
        rebuild();
    }

    private void rebuild() {
        removeAll();
        if (contents.size() == 1) {
            add((Component) contents.get(0)[3], BorderLayout.CENTER);
        } else if (contents.size() > 1) {
            JTabbedPane tabs = new JTabbedPane();
            for (Object[] c : contents) {
                String title = (String) c[1];
                tabs.addTab(title == null || title.isEmpty() ? (String) c[0] : title, (Icon) c[2], (Component) c[3]);
            }
            add(tabs, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
