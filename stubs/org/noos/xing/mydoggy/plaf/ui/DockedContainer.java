// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the frame of a shown tool window: a title bar (title, hide button) above the tool window's component.
package org.noos.xing.mydoggy.plaf.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindow;

public class DockedContainer extends JPanel {
    private final ToolWindowDescriptor descriptor;
    private final JLabel title = new JLabel();
    private final JPanel titleBar = new JPanel(new BorderLayout());

    public DockedContainer(ToolWindowDescriptor descriptor) {
        super(new BorderLayout());
        this.descriptor = descriptor;
        URL closeIcon = DockedContainer.class.getResource("icons/close.png");
        // The title bar here has only a hide button, which shows an icon or, if icons/close.png is
        // not on the class path, the letter "x"; MyDoggy's own docked title bar also carries
        // further buttons, such as pin and float.
        JButton hide = closeIcon != null ? new JButton(new ImageIcon(closeIcon)) : new JButton("x");
        hide.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        hide.setContentAreaFilled(false);
        hide.setFocusable(false);
        hide.addActionListener(e -> descriptor.getToolWindow().setVisible(false));
        title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        titleBar.add(title, BorderLayout.CENTER);
        titleBar.add(hide, BorderLayout.EAST);
        add(titleBar, BorderLayout.NORTH);
        update();
    }

    /** Puts in the tool window's component and redraws the title bar after a change. */
    public void update() {
        MyDoggyToolWindow tw = descriptor.getToolWindow();
        if (tw.getComponent() != null && tw.getComponent().getParent() != this) add(tw.getComponent(), BorderLayout.CENTER);
        DockedTypeDescriptor docked = (DockedTypeDescriptor) tw.getTypeDescriptor(ToolWindowType.DOCKED);
        String text = tw.getTitle();
        if (docked.isIdVisibleOnTitleBar() && tw.getId() != null && !tw.getId().equals(text)) text = tw.getId() + " - " + text;
        title.setText(text);
        title.setIcon(tw.getIcon());
        title.setFont(title.getFont().deriveFont(tw.isActive() ? Font.BOLD : Font.PLAIN));
        Color active = UIManager.getColor("List.selectionBackground");
        Color inactive = UIManager.getColor("Panel.background");
        titleBar.setBackground(tw.isActive() && active != null ? active : inactive);
        title.setForeground(tw.isActive() ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("Label.foreground"));
        revalidate();
        repaint();
    }
}
