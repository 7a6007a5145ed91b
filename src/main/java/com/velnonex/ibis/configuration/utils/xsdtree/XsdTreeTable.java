/*
 * Shows a schema as a tree table: the tree column is drawn by an XsdTreeAsRenderer and the other
 * columns come from an XsdTreeTableModel over that same tree. Nearly all XmlPanelChild operations,
 * namely data loading, search, navigation, clipboard, editing and undo, are passed straight to the
 * tree renderer, so the table keeps no document state of its own. A main method opens the table in
 * a frame for manual viewing.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.istreetable.ISTreeTable;
import com.velnonex.ibis.configuration.utils.treetable.ColorTableCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.undo.UndoableEditSupport;

public class XsdTreeTable extends ISTreeTable implements XmlPanelChild
{
    private XsdTreeAsRenderer _xsdTree;

    /**
     * The model is built after super because it needs the tree that super stores; it then reads
     * the tree's model, so the renderer must be in place first.
     */
    public XsdTreeTable()
    {
        super(new XsdTreeAsRenderer());
        this._xsdTree = (XsdTreeAsRenderer) this.getTree();

        XsdTreeTableModel model = new XsdTreeTableModel( _xsdTree );
        setModel( model );
        this.setShowVerticalLines(true);
        this.setShowHorizontalLines( true );
        this.setGridColor( TableColors.getGridColor() );

        // The tree renderer's foreground and background colors are reused so the plain columns
        // match the tree column.
        XsdTreeCellRenderer renderer = (XsdTreeCellRenderer)  this.getTree().getCellRenderer();
        ColorTableCellRenderer cellRenderer = new ColorTableCellRenderer( renderer.getForeground(), renderer.getBackgroundNonSelectionColor(), renderer.getSecondBackground() );
        setDefaultRenderer(String.class, cellRenderer );

        // The List columns, which hold approved values, get one object as both renderer and
        // editor, built around the default String editor.
        XsdListCellRendererAndEditor rendererAndEditor4Lists =  new XsdListCellRendererAndEditor( cellRenderer, getDefaultEditor( String.class ));
        setDefaultRenderer( List.class, rendererAndEditor4Lists );
        setDefaultEditor( List.class, rendererAndEditor4Lists );
    }

    public Object search( Object searchValue, String mode )
    {
        return _xsdTree.search( searchValue, mode  );
    }

    public Object searchFrom( Object node, Object search, String mode )
    {
        return _xsdTree.searchFrom( node, search, mode );
    }

    public Object next()
    {
        return _xsdTree.next();
    }

    public Object previous()
    {
        return _xsdTree.previous();
    }

    public void setData( Object object, String mimeType )
    {
        _xsdTree.setData( object, mimeType );
    }

    public Object getData( String mimeType )
    {
        return _xsdTree.getData( mimeType );
    }

    public void removeData()
    {
        _xsdTree.removeData();
    }

    public Object getInitData( String mimeType )
    {
        return _xsdTree.getInitData( mimeType );
    }

    public String getPreferredMimeType()
    {
        return _xsdTree.getPreferredMimeType();
    }

    public void cut()
    {
        _xsdTree.cut();
    }

    public void copy()
    {
        _xsdTree.copy();
    }

    @Override
    public void paste()
    {
        _xsdTree.paste();
    }

    public void setEditable( boolean b )
    {
        _xsdTree.setEditable( b );
    }

    public boolean isEditable()
    {
        return _xsdTree.isEditable();
    }

    public Component getComponent()
    {
        return this;
    }

    public void setUndoSupport( UndoableEditSupport undoSupport )
    {
        _xsdTree.setUndoSupport( undoSupport );
    }

    public boolean isViewable( MimeTypes types )
    {
        return _xsdTree.isViewable( types );
    }

    /**
     * No header is installed, and getToolBarComponents gives null, so the table adds no buttons.
     */
    public void setHeader( JScrollPane scrollPane )
    {}

    public JButton[] getToolBarComponents()
    {
        return null;
    }

    public int[] getSearchCount()
    {
        return _xsdTree.getSearchCount();
    }

    public boolean isSearchCountAvailable()
    {
        return _xsdTree.isSearchCountAvailable();
    }

    /**
     * Loads a schema document into the table with the xsd mime type and shows it in an 800 by 600
     * frame.
     */
    public static void main(String[] args)
    {
        JPanel p = new JPanel();
        p.setLayout( new BorderLayout() );

        XsdTreeTable treeTable = new XsdTreeTable();

		treeTable.setData( XmlUtil.getDocument( "/home/user/test/schema/xml-schemas/examples/example38/ElementExamplesVersion12.xsd" ),"application/x-xsd+xml" );
        XsdTree tree = new XsdTree();
        tree.setData( XmlUtil.getDocument( "/home/user/test/schema/sample.xsd" ),"application/x-xsd+xml" );

        p.add( new JScrollPane( treeTable ), BorderLayout.CENTER );

        JFrame f = new JFrame();
        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(p, BorderLayout.CENTER);

        // The local listener reads the frame variable, which is effectively final; closing the
        // window disposes the frame and ends the JVM.
        class WindowClosingListener extends WindowAdapter
        {
            public void windowClosing(WindowEvent e)
            {
                f.dispose();
                System.exit(0);
            }
        }

        f.addWindowListener(new WindowClosingListener());
        f.setSize(800, 600);
        f.setVisible(true);
    }
}
