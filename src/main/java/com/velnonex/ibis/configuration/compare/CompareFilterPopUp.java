/*
 * Popup menu showing a vertical, scrollable column of toggle buttons added through setData. On
 * each show it is sized to fit that column and a caller-supplied button panel within the screen.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class CompareFilterPopUp extends JPopupMenu {

    private final JScrollPane scrollPane;
    private final JPanel filterList = new JPanel();
    private static final IBISTracer Tracer = IBISTracer.getTracer(CompareResultTable.class);


    /**
     * Focusable and a focus cycle root, so keyboard focus traversal stays inside the popup.
     */
    CompareFilterPopUp() {
        filterList.setBackground(Colors.backgroundColor);
        filterList.setLayout(new BoxLayout(filterList, BoxLayout.Y_AXIS));
        scrollPane = new JScrollPane(filterList);
        this.add(scrollPane);
        this.setFocusable(true);
        this.setFocusCycleRoot(true);
        this.setFocusTraversalKeysEnabled(true);
    }

    public void show(Component component, int xCoordinate, int yCoordinate, JPanel buttonPanel) {
        Tracer.log("Filter popup for global search");
        int width;
        int widthGap = 50;
        int height;
        int heightGap = 50;

        Dimension scroller = scrollPane.getPreferredSize();
        Dimension screen = this.getToolkit().getScreenSize();

        // Width is the column's preferred width plus 50, at most screen width minus 50, and it is
        // raised to the button panel's width plus 50 when the panel is wider.
        width = (scroller.width + widthGap) > screen.width ? (screen.width - widthGap) : (scroller.width + widthGap);

        if (buttonPanel.getPreferredSize().width > width) {
            width = buttonPanel.getPreferredSize().width + widthGap;
        }
        // Room to the right of the component is screen width minus 50, minus its x on screen,
        // minus 30. Example: a screen of 1920 and x of 1700 give 140, so a width of 300 shrinks to
        // 140; if the room is 50 or less, the width drops to 50.
        int widthMax =  screen.width -(widthGap+( Double.valueOf(component.getLocationOnScreen().getX()).intValue()  ) + 30);


        if (width > widthMax && widthMax > widthGap) {
            width = widthMax;

        } else if (width > widthMax) {
            width = widthGap;
        }
        // Height adds the column's and the button panel's preferred heights plus 50, then is
        // limited the same way by the room below the component.
        height = scroller.height + buttonPanel.getPreferredSize().height + heightGap;

        int heightMax = screen.height -(heightGap+( Double.valueOf(component.getLocationOnScreen().getY()).intValue() ) + 30);

        if (height > heightMax && heightMax > heightGap) {

            height = heightMax;
        } else if (height > heightMax) {
            height = heightGap;
        }

        // The size is set before super.show so the popup opens at that size.
        this.setPopupSize(new Dimension(width, height));

        super.show(component, xCoordinate, yCoordinate);

    }



    /**
     * Items are appended to the column and never removed here.
     */
    public void setData(JToggleButton item) {
        item.setBackground(Colors.backgroundColor);
        filterList.add(item);
    }
}
