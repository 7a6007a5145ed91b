/*
 * Holds one detected difference between an old and a new XML document: the operation, the object
 * name and ID, and the node name, type, XPath, text and branch from each side. Every field except
 * the operation is fixed at construction. `compareTo` orders differences, first by object identity
 * and then by path. `asNode` renders a difference as a standalone `Difference` element whose
 * content depends on the operation.
 */
package com.velnonex.ibis.plugins.xmldiff.utils;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Formatter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This DTO represents a difference.
 * It contains all information related to the represented difference.
 * The related document is determined by the object name or id.
 * If the difference object is compared to another difference, the name/id has the highest priority.
 * If both have no name/id the xpath of the old document is used to determine the place of the
 * difference inside the document. If this values are also missing, the xpath of the new document
 * is used for comparing.
 */
@SuppressWarnings("rawtypes")
public class Difference implements Comparable
{
    /**
     * asNode also recognises the literal strings "delete" and "insert". For any other value, only
     * the Type and the optional branch elements are filled.
     */
    public final static String OPERATION_UPDATE = "update";
    private final String objectName;
    private final String objectID;
    /**
     * The inserted and deleted flags are written out only when an object name is set. If both
     * flags are true, only ObjectIsInserted is written.
     */
    private final boolean isInsertedObject;
    private final boolean isDeletedObject;
    /**
     * Optional. When it is null, asNode leaves out the OldBranch element. The same applies to
     * newBranch.
     */
    private final String oldBranch;
    private final String oldNodeNodeName;
    private final String oldNodeNodeType;
    private final String oldNodeXPath;
    private final String oldNodeText;
    private final String newBranch;
    private final String newNodeNodeName;
    private final String newNodeNodeType;
    private final String newNodeXPath;
    private final String newNodeText;

    /**
     * The only mutable field. The constructor sets it through setOperation.
     */
    private String operation;

    public Difference( String operation, String objectName, String objectID, boolean isInsertedObject, boolean isDeletedObject, String oldBranch, String oldNodeNodeName,
                    String oldNodeNodeType, String oldNodeXPath, String oldNodeText, String newBranch, String newNodeNodeName, String newNodeNodeType, String newNodeXPath, String newNodeText )
    {
        setOperation( operation );
        this.objectName = objectName;
        this.objectID = objectID;
        this.isInsertedObject = isInsertedObject;
        this.isDeletedObject = isDeletedObject;
        this.oldBranch = oldBranch;
        this.oldNodeNodeName = oldNodeNodeName;
        this.oldNodeNodeType = oldNodeNodeType;
        this.oldNodeXPath = oldNodeXPath;
        this.oldNodeText = oldNodeText;
        this.newBranch = newBranch;
        this.newNodeNodeName = newNodeNodeName;
        this.newNodeNodeType = newNodeNodeType;
        this.newNodeXPath = newNodeXPath;
        this.newNodeText = newNodeText;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation( String operation )
    {
        this.operation = operation;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public String getObjectID()
    {
        return objectID;
    }

    public boolean isInsertedObject()
    {
        return isInsertedObject;
    }
    
    
    public boolean isDeletedObject()
    {
        return isDeletedObject;
    }

    public String getOldBranch()
    {
        return oldBranch;
    }

    public String getOldNodeNodeName()
    {
        return oldNodeNodeName;
    }

    public String getOldNodeNodeType()
    {
        return oldNodeNodeType;
    }

    public String getOldNodeXPath()
    {
        return oldNodeXPath;
    }

    public String getOldNodeText()
    {
        return oldNodeText;
    }

    public String getNewBranch()
    {
        return newBranch;
    }
    
    public String getNewNodeNodeName()
    {
        return newNodeNodeName;
    }

    public String getNewNodeNodeType()
    {
        return newNodeNodeType;
    }

    public String getNewNodeXPath()
    {
        return newNodeXPath;
    }

    public String getNewNodeText()
    {
        return newNodeText;
    }

    /**
     * Tries each rule in turn, and the first rule whose values are set on both sides decides the
     * result. The object names come first, but only when both are set and they differ. Equal or
     * missing names fall through to the IDs, and then to the XPaths.
     */
    @Override
    public int compareTo( Object arg0 )
    {
        int result = 0;

        // sort by object name/id
        if ( ( StringUtil.isSet( getObjectName() ) && ( StringUtil.isSet( ( (Difference) arg0 ).getObjectName() ) ) ) && !getObjectName().equals( ( (Difference) arg0 ).getObjectName() ) ) {
            result = getObjectName().compareTo( ( (Difference) arg0 ).getObjectName() );
        }
        else if ( ( StringUtil.isSet( getObjectID() ) && ( StringUtil.isSet( ( (Difference) arg0 ).getObjectID() ) ) ) && !getObjectID().equals( ( (Difference) arg0 ).getObjectID() ) ) {
            // Numeric IDs compare by value. For "9" against "10", Double gives -1, whereas a
            // string comparison would put "10" first.
            if ( Formatter.isNumber( getObjectID() ) && Formatter.isNumber( ( (Difference) arg0 ).getObjectID() ) ) {
                result = Double.valueOf( getObjectID() ).compareTo( Double.valueOf( ( (Difference) arg0 ).getObjectID() ) );
            }
            else {
                result = getObjectID().compareTo( ( (Difference) arg0 ).getObjectID() );
            }
        }

        // sort by path (at this point the names/ids are equal or not provided)
        else if ( StringUtil.isSet( getOldNodeXPath() ) && StringUtil.isSet( ( (Difference) arg0 ).getOldNodeXPath() ) ) {
            result = getOldNodeXPath().compareTo( ( (Difference) arg0 ).getOldNodeXPath() );
        }
        else if ( StringUtil.isSet( getNewNodeXPath() ) && StringUtil.isSet( ( (Difference) arg0 ).getNewNodeXPath() ) ) {
            result = getNewNodeXPath().compareTo( ( (Difference) arg0 ).getNewNodeXPath() );
        }
        else if ( StringUtil.isSet( getOldNodeXPath() ) && StringUtil.isSet( ( (Difference) arg0 ).getNewNodeXPath() ) ) {
            result = getOldNodeXPath().compareTo( ( (Difference) arg0 ).getNewNodeXPath() );
        }
        else if ( StringUtil.isSet( getNewNodeXPath() ) && StringUtil.isSet( ( (Difference) arg0 ).getOldNodeXPath() ) ) {
            result = getNewNodeXPath().compareTo( ( (Difference) arg0 ).getOldNodeXPath() );
        }

        // Stays 0 when no rule applies, such as when neither side has a name, an ID or any path.
        return result;
    }

    /**
     * Always creates Type, Path, NodeType and NodeName, in that order. OldValue, NewValue,
     * OldBranch and NewBranch are then appended as the operation and the branches require.
     */
    public Node asNode()
    {
        Element difference = DocumentHelper.createElement( "Difference" );
        Element type = DocumentHelper.createElement( "Type" );
        Element path = DocumentHelper.createElement( "Path" );
        Element nodeType = DocumentHelper.createElement( "NodeType" );
        Element nodeName = DocumentHelper.createElement( "NodeName" );
        Element oldValue = DocumentHelper.createElement( "OldValue" );
        Element oldBranch = DocumentHelper.createElement( "OldBranch" );
        Element newValue = DocumentHelper.createElement( "NewValue" );
        Element newBranch = DocumentHelper.createElement( "NewBranch" );

        difference.add( type );
        type.setText( getOperation() );
        difference.add( path );
        difference.add( nodeType );
        difference.add( nodeName );

        // add object name or identifier
        if ( StringUtil.isSet( getObjectName() ) ) {
            difference.addAttribute( "Object", getObjectName() );
            difference.addAttribute( "ObjectId", getObjectID() );
            if (isInsertedObject()) {
                difference.addAttribute( "ObjectIsInserted", "true" );
            }
            else if (isDeletedObject()) {
                difference.addAttribute( "ObjectIsDeleted", "true" );
            }
        }

        // For an update, both this block and the next one run. The second block overwrites
        // NodeType and NodeName with the new side's values, so only the Path and OldValue keep
        // values from the old side.
        if ( getOperation().equals( "delete" ) || getOperation().equals( OPERATION_UPDATE ) ) {
            difference.add( oldValue );
            path.setText( getOldNodeXPath() );
            nodeType.setText( getOldNodeNodeType() );
            nodeName.setText( getOldNodeNodeName() );
            oldValue.setText( getOldNodeText() );
        }
        if ( getOperation().equals( "insert" ) || getOperation().equals( OPERATION_UPDATE ) ) {
            difference.add( newValue );
            if ( getOperation().equals( OPERATION_UPDATE ) ) {
                // An update keeps the old path as the text. If the old path is /a[1]/b and the new
                // path is /a[1]/c, Path reads /a[1]/b with newPath="/a[1]/c".
                path.setText( getOldNodeXPath() );
                if ( !getOldNodeXPath().equals( getNewNodeXPath() ) ) {
                    path.addAttribute( "newPath", getNewNodeXPath() );
                }
            }
            else {
                // An insert has no old node, so its location comes from the new path.
                path.setText( getNewNodeXPath() );
            }

            nodeType.setText( getNewNodeNodeType() );
            nodeName.setText( getNewNodeNodeName() );
            newValue.setText( getNewNodeText() );
        }
        // optional
        if ( getOldBranch() != null ) {
            difference.add( oldBranch );
            oldBranch.setText( getOldBranch() );
        }

        if ( getNewBranch() != null ) {
            difference.add( newBranch );
            newBranch.setText( getNewBranch() );
        }

        return difference;
    }
}
