/*
 * Supplies the five table columns beside the schema tree: each row index is mapped through the
 * JTree to its path and the XsdTreeNode at its end. For element and attribute bits the other
 * columns show approved values, type name, the name of the type's XML definition, and occurrence
 * or use. Rows are the tree's visible rows, so the count changes as nodes expand and collapse.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.istreetable.ISTreeTableModel;
import com.velnonex.ibis.configuration.utils.istreetable.ISXmlTreeAsRenderer;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class XsdTreeTableModel extends ISTreeTableModel
{
    static final int COLUMN_COUNT = 5;
    static final int TREE_COLUMN  = 0;
    static final int BLOCK_COLUMN = 1;
    static final int DATATYPE_COLUMN = 2;
    static final int SCHEMATYPE_COLUMN = 3;
    static final int OCCURENCE_COLUMN  = 4;

    protected XsdTreeModel _model ;
    /**
     * Indexed by the column constants above; the block column is headed "?".
     */
    protected String[] COLUMN_NAMES =
    {
        "Instance", "?", "Data Type", "Schema Type", "Occurrence"
    };

    public XsdTreeTableModel( XsdTreeAsRenderer tree )
    {
        super( tree );
        _model = (XsdTreeModel) tree.getModel();
    }

    public int getRowCount()
    {
        return _treeRenderer.getTree().getRowCount();
    }

    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    /**
     * A bit that is not an XsdNode (root, annotation, facet, type) gives null in every column
     * here. The block column fills only for simple types, so an element of complex type shows
     * nothing there.
     */
    public Object getValueAt( int row, int col )
    {
        Object result = null;
        TreePath path =  _treeRenderer.getTree().getPathForRow( row );
        XsdTreeNode treeNode =
                (XsdTreeNode)path.getLastPathComponent(); //aktueller knoten

        XsdBit bit = treeNode.getXsdBit();

        // only elements and attributes have values in the other columns
        if (bit instanceof XsdNode)
        {
            XsdNode xsdE = (XsdNode)bit;

            if( col == BLOCK_COLUMN )
            {
                XsdType type = xsdE.getType();

                // simple type
                if( type.getCategory() == XsdBit.SIMPLE_TYPE )
                    result = ((XsdSimpleType)type).getApprovedValues();
            }
            else if( col == DATATYPE_COLUMN )
            {
                result = xsdE.getType().getName();
            }
            else if( col == SCHEMATYPE_COLUMN )
            {
                result = xsdE.getType().getXmlDefinition().getName();
            }
            else if( col == OCCURENCE_COLUMN )
            {
                // element
                if( xsdE.getCategory() == XsdBit.ELEMENT_NODE )
                {
                    result = ( (XsdElement) xsdE).getOccurrence();
                }
                // attribute
                else if( xsdE.getCategory() == XsdBit.ATTRIBUTE_NODE )
                {
                    result = ( (XsdAttribute) xsdE).use();
                }
            }
        }

        return result;
    }

    /**
     * Tree column edits go to the renderer by row; every other column is passed on to the
     * superclass.
     */
    public void setValueAt( Object aValue, int rowIndex, int columnIndex )
    {
        if( getColumnClass( columnIndex ) == JTree.class )
        {
            _treeRenderer.setValue( rowIndex, aValue );
        }
        else
        {
            TreePath path = _treeRenderer.getTree().getPathForRow( rowIndex );

            if( path != null )
            {
                XsdTreeNode treeNode =
                    (XsdTreeNode)path.getLastPathComponent(); //aktueller knoten

            }

            super.setValueAt( aValue, rowIndex, columnIndex );
        }
    }

    public String getColumnName( int col )
    {
        return COLUMN_NAMES[col];
    }

    /**
     * Returning List for the block column selects the list renderer and editor that XsdTreeTable
     * registers for List.class.
     */
    public Class getColumnClass( int c )
    {
        if (c == TREE_COLUMN)
            return JTree.class;

        if (c == BLOCK_COLUMN)
            return List.class;

        return String.class;
    }

    /**
     * Every cell, the tree column included, reports itself editable.
     */
    public boolean isCellEditable(int r, int c)
    {
        return true;
    }

    /**
     * Replaces only the renderer; _model still refers to the model read in the constructor.
     */
    public void setTree( ISXmlTreeAsRenderer tree )
    {
        _treeRenderer = tree;
    }
}
