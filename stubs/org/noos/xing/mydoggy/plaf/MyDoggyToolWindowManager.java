// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// a panel with the main contents in its centre and tool windows docked at its borders (or floating), each with a
// button on its border's bar that shows or hides it; the layout can be saved to and read back from a stream.
package org.noos.xing.mydoggy.plaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import org.noos.common.Question;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.plaf.ui.cmp.event.ShortcutProcessor;
import org.noos.xing.mydoggy.plaf.ui.content.MyDoggyTabbedContentManagerUI;
import org.noos.xing.mydoggy.plaf.ui.look.MyDoggyResourceManager;
import org.noos.xing.mydoggy.plaf.ui.util.ParentOfQuestion;

public class MyDoggyToolWindowManager extends JPanel {
    protected Component lastFocusOwner;
    private final Map<String, MyDoggyToolWindow> toolWindows = new LinkedHashMap<>();
    private final MyDoggyTabbedContentManagerUI contentUI = new MyDoggyTabbedContentManagerUI();
    private final ContentManager contentManager = new ContentManager(contentUI);
    private final MyDoggyResourceManager resourceManager = new MyDoggyResourceManager();
    private final Map<String, List<PropertyChangeListener>> internalListeners = new HashMap<>();
    private final Map<MyDoggyToolWindow, JDialog> floatingDialogs = new HashMap<>();
    private final ShortcutProcessor shortcutProcessor = new ShortcutProcessor(this);
    private boolean syncing;

    private final PropertyChangeListener focusOwnerListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            Component owner = (Component) evt.getNewValue();
            if (owner == null) return;
            lastFocusOwner = owner;
            for (MyDoggyToolWindow tw : new ArrayList<>(toolWindows.values())) {
                if (!tw.isActive()) continue;
                Question<Component, Boolean> inside = (Question<Component, Boolean>) resourceManager.createInstance(
                        ParentOfQuestion.class, Component.class, tw.getDescriptor().getDockedContainer(), ToolWindow.class, tw);
                if (!Boolean.TRUE.equals(inside.getAnswer(owner))) tw.setActive(false);
            }
        }
    };

    public MyDoggyToolWindowManager() {
        super(new BorderLayout());
        layoutToolWindows();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventPostProcessor(shortcutProcessor);
        kfm.addPropertyChangeListener("focusOwner", focusOwnerListener);
    }

    @Override
    public void removeNotify() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.removeKeyEventPostProcessor(shortcutProcessor);
        kfm.removePropertyChangeListener("focusOwner", focusOwnerListener);
        for (JDialog dialog : floatingDialogs.values()) dialog.dispose();
        floatingDialogs.clear();
        super.removeNotify();
    }

    public ToolWindow registerToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor anchor) {
        if (toolWindows.containsKey(id)) throw new IllegalArgumentException("A tool window with id " + id + " is already registered");
        MyDoggyToolWindow tw = new MyDoggyToolWindow(this, id, title, icon, component, anchor);
        toolWindows.put(id, tw);
        layoutToolWindows();
        return tw;
    }

    public ToolWindow getToolWindow(Object id) { return toolWindows.get(id); }

    public ToolWindow[] getToolWindows() { return toolWindows.values().toArray(new ToolWindow[0]); }

    public void unregisterAllToolWindow() {
        for (MyDoggyToolWindow tw : toolWindows.values()) {
            JDialog dialog = floatingDialogs.remove(tw);
            if (dialog != null) dialog.dispose();
        }
        toolWindows.clear();
        layoutToolWindows();
    }

    public ContentManager getContentManager() { return contentManager; }

    public MyDoggyResourceManager getResourceManager() { return resourceManager; }

    /** Makes the component the only main content. */
    public void setMainContent(Component content) {
        contentUI.removeAllContents();
        contentUI.addContent("main", null, null, content);
    }

    /** Listens to one property of every tool window of this manager (the event's source is the tool window). */
    public void addInternalPropertyChangeListener(String property, PropertyChangeListener listener) {
        internalListeners.computeIfAbsent(property, k -> new ArrayList<>()).add(listener);
    }

    void toolWindowChanged(PropertyChangeEvent event) {
        MyDoggyToolWindow tw = (MyDoggyToolWindow) event.getSource();
        tw.getDescriptor().getDockedContainer().update();
        if (!"active".equals(event.getPropertyName()) && !"selected".equals(event.getPropertyName())) layoutToolWindows();
        List<PropertyChangeListener> list = internalListeners.get(event.getPropertyName());
        if (list != null) for (PropertyChangeListener l : new ArrayList<>(list)) l.propertyChange(event);
    }

    void activated(MyDoggyToolWindow active) {
        for (MyDoggyToolWindow tw : toolWindows.values()) if (tw != active && tw.isActive()) tw.setActive(false);
        Component c = active.getComponent();
        if (c != null) SwingUtilities.invokeLater(c::requestFocusInWindow);
    }

    /** A tool window that is not in aggregate mode shows alone at its border. */
    void hideOthersAt(MyDoggyToolWindow shown) {
        for (MyDoggyToolWindow tw : new ArrayList<>(toolWindows.values())) {
            if (tw != shown && tw.isVisible() && tw.getAnchor() == shown.getAnchor() && tw.getType() == ToolWindowType.DOCKED) tw.setVisible(false);
        }
    }

    /** Lays out the bars, the docked tool windows around the contents, and the floating ones. */
    void layoutToolWindows() {
        if (syncing) return;
        removeAll();
        EnumMap<ToolWindowAnchor, List<MyDoggyToolWindow>> docked = new EnumMap<>(ToolWindowAnchor.class);
        EnumMap<ToolWindowAnchor, JPanel> bars = new EnumMap<>(ToolWindowAnchor.class);
        for (MyDoggyToolWindow tw : toolWindows.values()) {
            if (!tw.isAvailable()) continue;
            if (tw.getRepresentativeAnchorDescriptor().isVisible()) {
                JPanel bar = bars.computeIfAbsent(tw.getAnchor(), a -> {
                    JPanel p = new JPanel();
                    p.setLayout(new BoxLayout(p, a == ToolWindowAnchor.LEFT || a == ToolWindowAnchor.RIGHT ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
                    return p;
                });
                JToggleButton button = new JToggleButton(tw.getIcon() == null ? tw.getTitle() : null, tw.getIcon(), tw.isVisible());
                button.setToolTipText(tw.getTitle());
                button.setFocusable(false);
                button.addActionListener(e -> { if (tw.isVisible()) tw.setVisible(false); else tw.setActive(true); });
                bar.add(button);
            }
            if (tw.isVisible() && tw.getType() == ToolWindowType.DOCKED) docked.computeIfAbsent(tw.getAnchor(), a -> new ArrayList<>()).add(tw);
        }
        JComponent inner = contentUI;
        for (ToolWindowAnchor anchor : new ToolWindowAnchor[] {ToolWindowAnchor.TOP, ToolWindowAnchor.BOTTOM, ToolWindowAnchor.LEFT, ToolWindowAnchor.RIGHT}) {
            List<MyDoggyToolWindow> list = docked.get(anchor);
            if (list != null) inner = dock(inner, anchor, list);
        }
        add(inner, BorderLayout.CENTER);
        String[] sides = {BorderLayout.WEST, BorderLayout.EAST, BorderLayout.NORTH, BorderLayout.SOUTH};
        for (Map.Entry<ToolWindowAnchor, JPanel> bar : bars.entrySet()) add(bar.getValue(), sides[bar.getKey().ordinal()]);
        layoutFloating();
        revalidate();
        repaint();
    }

    private JComponent dock(JComponent inner, ToolWindowAnchor anchor, List<MyDoggyToolWindow> list) {
        boolean vertical = anchor == ToolWindowAnchor.LEFT || anchor == ToolWindowAnchor.RIGHT;
        JPanel side = new JPanel(new GridLayout(vertical ? list.size() : 1, vertical ? 1 : list.size()));
        for (MyDoggyToolWindow tw : list) side.add(tw.getDescriptor().getDockedContainer());
        DockedTypeDescriptor first = (DockedTypeDescriptor) list.get(0).getTypeDescriptor(ToolWindowType.DOCKED);
        Dimension size = side.getPreferredSize();
        side.setPreferredSize(vertical ? new Dimension(first.getDockLength(), size.height) : new Dimension(size.width, first.getDockLength()));
        boolean leading = anchor == ToolWindowAnchor.LEFT || anchor == ToolWindowAnchor.TOP;
        JSplitPane split = new JSplitPane(vertical ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                leading ? side : inner, leading ? inner : side);
        split.setResizeWeight(leading ? 0 : 1);
        split.setBorder(null);
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            int total = vertical ? split.getWidth() : split.getHeight();
            if (total <= 0 || !split.isShowing()) return;
            int location = split.getDividerLocation();
            int length = leading ? location : total - location - split.getDividerSize();
            syncing = true;
            try {
                for (MyDoggyToolWindow tw : list) ((DockedTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.DOCKED)).setDockLength(length);
            } finally {
                syncing = false;
            }
        });
        return split;
    }

    private void layoutFloating() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        for (MyDoggyToolWindow tw : toolWindows.values()) {
            boolean show = tw.isAvailable() && tw.isVisible() && tw.getType() == ToolWindowType.FLOATING;
            JDialog dialog = floatingDialogs.get(tw);
            if (!show) {
                if (dialog != null) floatingDialogs.remove(tw).dispose();
                continue;
            }
            if (dialog != null || owner == null) continue;
            FloatingTypeDescriptor floating = (FloatingTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.FLOATING);
            JDialog d = new JDialog(owner, tw.getTitle());
            d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            d.getContentPane().add(tw.getDescriptor().getDockedContainer());
            if (floating.getSize() != null) d.setSize(floating.getSize()); else d.pack();
            if (floating.getLocation() != null) d.setLocation(floating.getLocation()); else d.setLocationRelativeTo(this);
            d.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) { keep(() -> floating.setSize(d.getWidth(), d.getHeight())); }
                public void componentMoved(ComponentEvent e) { keep(() -> floating.setLocation(d.getX(), d.getY())); }
            });
            d.addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent e) { tw.setVisible(false); }
            });
            floatingDialogs.put(tw, d);
            d.setVisible(true);
        }
    }

    private void keep(Runnable update) {
        syncing = true;
        try {
            update.run();
        } finally {
            syncing = false;
        }
    }

    public PersistenceDelegate getPersistenceDelegate() { return new PersistenceDelegate(); }

    /** Saves the place, kind, size and visibility of every tool window, and applies saved ones by id. */
    public class PersistenceDelegate {
        /**
         * The layout is written as a java.util.Properties XML file keyed by tool window id, not in
         * MyDoggy's own XML layout format, so files from one cannot be read by the other.
         */
        public void save(OutputStream out) {
            Properties p = new Properties();
            for (MyDoggyToolWindow tw : toolWindows.values()) {
                String k = tw.getId() + ".";
                p.setProperty(k + "anchor", tw.getAnchor().name());
                p.setProperty(k + "type", tw.getType().name());
                p.setProperty(k + "visible", String.valueOf(tw.isVisible()));
                p.setProperty(k + "dockLength", String.valueOf(((DockedTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.DOCKED)).getDockLength()));
                FloatingTypeDescriptor f = (FloatingTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.FLOATING);
                if (f.getSize() != null) p.setProperty(k + "size", f.getSize().width + "," + f.getSize().height);
                if (f.getLocation() != null) p.setProperty(k + "location", f.getLocation().x + "," + f.getLocation().y);
            }
            try {
                p.storeToXML(out, "tool windows");
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save the tool window layout", e);
            }
        }

        public void apply(InputStream in) {
            Properties p = new Properties();
            try {
                p.loadFromXML(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the tool window layout", e);
            }
            for (MyDoggyToolWindow tw : new ArrayList<>(toolWindows.values())) {
                String k = tw.getId() + ".";
                if (p.getProperty(k + "anchor") == null) continue;
                tw.setAnchor(ToolWindowAnchor.valueOf(p.getProperty(k + "anchor")));
                tw.setType(ToolWindowType.valueOf(p.getProperty(k + "type", "DOCKED")));
                ((DockedTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.DOCKED)).setDockLength(Integer.parseInt(p.getProperty(k + "dockLength", "200")));
                FloatingTypeDescriptor f = (FloatingTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.FLOATING);
                int[] size = pair(p.getProperty(k + "size"));
                if (size != null) f.setSize(size[0], size[1]);
                int[] location = pair(p.getProperty(k + "location"));
                if (location != null) f.setLocation(location[0], location[1]);
                tw.setVisible(Boolean.parseBoolean(p.getProperty(k + "visible")));
            }
        }

        private int[] pair(String value) {
            if (value == null) return null;
            String[] parts = value.split(",");
            return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        }
    }
}
