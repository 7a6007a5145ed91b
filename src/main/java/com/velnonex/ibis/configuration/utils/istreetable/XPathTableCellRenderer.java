/*
 * Renders a table cell as one panel holding a fixed icon on the left and a read-only,
 * syntax-highlighted text area in the centre. The constructor resolves the colours and builds the
 * components once. Each call to getTableCellRendererComponent then reconfigures and returns that
 * same panel for whichever cell is being painted. Because of this reuse, every call must reset the
 * border, text, background and tooltip, or values from the previous cell would carry over.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.editor.RSyntaxTextAreaLayouter;
import com.velnonex.ibis.configuration.utils.xpath.XPathTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * {@link TableCellRenderer} for table cells containing XPaths.
 */
public class XPathTableCellRenderer implements TableCellRenderer
{
    /**
     * Shared by all instances and applied whenever the cell is not focused, replacing the focus
     * highlight border set for a focused cell.
     */
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    protected Color _unselectedForeground;
    protected Color _unselectedBackground;
    protected Color _unselectedSecondBackground;
    protected Color _selectedBackground;
    protected RSyntaxTextArea _rendererComponent;
    protected JPanel _panel;
    
    public XPathTableCellRenderer(Font font, Color fg, Color bg, Color bg1)
    {
        _panel = new JPanel();
        _panel.setOpaque(true);
        
        // Look-and-feel defaults apply only when the matching constructor argument is null.
        _unselectedForeground = UIManager.getColor("windowText");
        _unselectedBackground = UIManager.getColor("window");
        if(fg != null)
        {
            _unselectedForeground = fg;
        }
        if(bg != null)
        {
            _unselectedBackground = bg;
        }
        if(bg1 != null)
        {
            _unselectedSecondBackground = bg1;
        }
        else
        {
            // When no second background is given, it is derived from the unselected background
            // with a brightness change of -15, so alternating rows still differ.
            _unselectedSecondBackground = GfxUtil.changeBrightness(_unselectedBackground, -15);
        }
        // Always derived from the resolved unselected background, even when an explicit second
        // background was passed.
        _selectedBackground = GfxUtil.changeBrightness(_unselectedBackground, -35);
        
        // Create the text area for rendering
        _rendererComponent = new XPathTextArea();
        _rendererComponent.setEditable(false);
        _rendererComponent.setLineWrap(false);
        _rendererComponent.setAlignmentY(Component.CENTER_ALIGNMENT);
        _rendererComponent.setAutoscrolls(false);
        new RSyntaxTextAreaLayouter(_rendererComponent).initLayout();
        
        _rendererComponent.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
        _rendererComponent.setHighlightCurrentLine(false);
        _rendererComponent.setOpaque(false);
        _rendererComponent.setBracketMatchingEnabled(true);
        _rendererComponent.setMarkOccurrences(false);
        _rendererComponent.setFont(font);
        
        _panel.setLayout(new BorderLayout());
        _panel.add(_rendererComponent, BorderLayout.CENTER);
        
        // Add the icon
        JLabel icon = new JLabel();
        icon.setAlignmentY(Component.CENTER_ALIGNMENT);
        icon.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 3));
        icon.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/refactoring_16.png"));
        _panel.add(icon, BorderLayout.WEST);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, 
     *      java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {  
        // The border must be set on every call because the same text area paints every cell.
        if (hasFocus)
        {
            _rendererComponent.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        }
        else
        {
            _rendererComponent.setBorder(noFocusBorder);
        }

        // The text is set before the width check below, so the preferred size reflects this cell's
        // value.
        setValue(value);

        if (isSelected)
        {
            _rendererComponent.setSelectedTextColor(_unselectedForeground);
            _panel.setBackground(_selectedBackground);
        }
        else
        {
            _rendererComponent.setForeground(_unselectedForeground);
            // Odd rows get the primary background and even rows the second one, e.g. row 0 uses
            // the second background and row 1 the primary.
            if(row % 2 != 0)
            {
                _panel.setBackground(_unselectedBackground);
            }
            else
            {
                _panel.setBackground(_unselectedSecondBackground);
            }
        }
        // Show the full text as tooltip if it does not fit into the cell
        String tooltip = null;
        // The panel's preferred width includes the icon. If it exceeds the cell rectangle's width,
        // the text is cut off, so the full value is offered in a tooltip wrapped at 400 pixels.
        if(_panel.getPreferredSize().width > table.getCellRect(row, column, false).width)
        {
            tooltip = "<html><div style=\"width:400px;\">" + value.toString() + "</div";
        }
        // A null tooltip clears any tooltip left from a previously rendered cell.
        _panel.setToolTipText(tooltip);
        
        return _panel;
    }

    protected void setValue(Object value)
    {
        // A null value renders as empty text instead of the previous cell's content.
        _rendererComponent.setText((value != null) ? value.toString() : "");
    }
}
