/*
 * Shows the connection lines of a workflow drawing as a single-selection Swing table, one
 * ConnectionLine per row. Each row is labelled by the decorated module name of the line's source
 * or target element, picked by connectionLineSide, plus the line's default-language name when one
 * is set. The public constructor builds a one-column model, while createWithDescriptionColumn adds
 * a column read from workflow module properties. Append, edit and delete actions are switched off.
 * The move-up and move-down actions are created lazily and refuse any move that touches the row
 * whose label equals defaultOutputModuleName.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowDownAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowUpAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.dnd.DragGestureEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;

public class ConfigurableConnectionLinesComponent extends BaseTable
{
    //~ Enums ------------------------------------------------------------------------------------------------------------------------------

    public static enum ConnectionLineSide
    {
        Source,
        Target;
    }

    //~ Instance fields --------------------------------------------------------------------------------------------------------------------
    private final ConnectionLineSide connectionLineSide;

    /**
     * Flag held for callers through isDisableRowMove and setDisableRowMove.
     */
    private boolean disableRowMove;

    /**
     * Compared against row labels from getModulePropertyName; while it is empty, no row is held in
     * place by the move actions.
     */
    private String defaultOutputModuleName="";
    
    /**
     * Cached by getMoveRowUpAction and getMoveRowDownAction so each getter hands back the same
     * instance every time.
     */
    private ConnectionLinesMoveRowUpAction connectionLinesMoveRowUpAction;
    private ConnectionLinesMoveRowDownAction connectionLinesMoveRowDownAction;

    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    public ConfigurableConnectionLinesComponent(
            DrawSurface drawSurface, ArrayList<? extends ConnectionLine> allConfigurableConnectionLines, ConnectionLineSide connectionLineSide)
    {
        // Decides whether the source or the target end of each line names the row, for the life of
        // the table.
        this.connectionLineSide = connectionLineSide;
        this.setModel(new ConfigurableConnectionLinesComponentModel(allConfigurableConnectionLines));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Reached only through createWithDescriptionColumn, which gives a two-column model that
     * carries the module properties.
     */
    private ConfigurableConnectionLinesComponent(
            DrawSurface drawSurface, ArrayList<? extends ConnectionLine> allConfigurableConnectionLines, ConnectionLineSide connectionLineSide, IBISPropertyHandler workflowModuleProperties)
    {
        this.connectionLineSide = connectionLineSide;
        this.setModel(new ConfigurableConnectionLinesComponentModel(allConfigurableConnectionLines, workflowModuleProperties));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

        public static ConfigurableConnectionLinesComponent createWithDescriptionColumn(
            DrawSurface drawSurface, ArrayList<? extends ConnectionLine> allConfigurableConnectionLines,
            ConnectionLineSide connectionLineSide, IBISPropertyHandler workflowModuleProperties)
    {
        return new ConfigurableConnectionLinesComponent(drawSurface, allConfigurableConnectionLines, connectionLineSide, workflowModuleProperties);
    }    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getAppendRowAction()
     */
    @Override
    public AppendRowsAction getAppendRowAction()
    {
        // Null means the table offers no append action, so rows come only from the list given at
        // construction.
        return null;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction()
     */
    @Override
    public EditRowAction getEditSelectedRowAction()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getDeleteSelectedRowsAction()
     */
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction()
    {
        return null;
    }

    /**
     * The cast holds because both constructors install this model type.
     */
    public ConfigurableConnectionLinesComponentModel getTableModel()
    {
        return (ConfigurableConnectionLinesComponentModel) getModel();
    }

    public ConnectionLine getSelectedConnectionLine()
    {
        return getConnectionLine(getSelectedRow());
    }

    /**
     * Scans rows in order and returns the first whose label matches, so of two rows with the same
     * label the later one is never found; gives null when nothing matches, and modulePropertyName
     * must not be null.
     */
    public ConnectionLine getConnectionLine(String modulePropertyName)
    {
        for (int i = 0; i < getTableModel().getRowCount(); i++)
        {
            if (modulePropertyName.equals(getModulePropertyName(i)))
            {
                return getConnectionLine(i);
            }
        }

        return null;
    }

    public ConnectionLine getConnectionLine(int rowIdx)
    {
        return getTableModel().getRow(rowIdx);
    }

    public List<ConnectionLine> getAllConnectionLines()
    {
        return getTableModel().getRows();
    }

    /**
     * Labels come back in the table's current row order, so they follow any row moves.
     */
    public Vector<String> getConnectionLinesNames()
    {
        Vector<String> rv = new Vector<String>();

        for (int i = 0; i < getAllConnectionLines().size(); i++)
        {
            rv.add(getModulePropertyName(i));
        }

        return rv;
    }

    /**
     * Selects exactly one row, the index the model reports for connectionLine.
     */
    public void setSelectedValue(final ConnectionLine connectionLine, boolean scrollTo)
    {
        int rowIdx = getTableModel().getRowIdx(connectionLine);
        getSelectionModel().setSelectionInterval(rowIdx, rowIdx);
    }

    public int getRowIndexByName(ConnectionLine fromConnectionLine)
    {
        return getTableModel().getRowIdx(fromConnectionLine);
    }

    public void setSelectedValueByModulePropertyName(String modulePropertyName)
    {
        this.setSelectedValue(getConnectionLine(modulePropertyName), true);
    }

    /**
     * The row's label, built from the end of the line chosen by this table's connectionLineSide.
     */
    public String getModulePropertyName(int rowIdx)
    {
        return getModulePropertyName(getConnectionLine(rowIdx));
    }

    public String getModulePropertyName(ConnectionLine fromConnectionLine)
    {
        return getModulePropertyName(fromConnectionLine, this.connectionLineSide);
    }

    public static String getPropertyValue(IBISPropertyHandler workflowModuleProperties, String modulePropertyNameOfActualSelectedObject, String propertyIdentifier)
    {
        for (String propName : workflowModuleProperties.getPropertyNames())
        {
            List<String> temp = StringUtil.explode("@@@", propName);
            temp = temp.size() == 2 ? temp : StringUtil.explode("_", propName);

            if (temp.size() == 2)
            {
                String key = temp.get(0);

                if (key.equals(modulePropertyNameOfActualSelectedObject) && temp.get(1).equals(propertyIdentifier))
                {
                    return workflowModuleProperties.getProperty(propName);
                }
            }
        }

        return null;
    }

    /**
     * Builds the row label. For a line whose chosen end has decorated name "ModA" and whose own
     * default-language name is "Yes", the result is "ModA Yes"; with no name value, null name or
     * unset text, it is just "ModA".
     */
    public static String getModulePropertyName(ConnectionLine fromConnectionLine, ConnectionLineSide connectionLineSide)
    {
        DrawElement connectionLineSideDrawElement = connectionLineSide == ConnectionLineSide.Source ? fromConnectionLine.getSource() : fromConnectionLine.getTarget();
        DrawElementValue connectionLineSideDrawElementValue = connectionLineSideDrawElement.getDrawElementValue();
        String connectionLineSideDecoratedModuleName = ModulePropertiesHelper.getDecoratedModuleName(connectionLineSideDrawElementValue);

        if ((fromConnectionLine.getDrawElementValue() != null) && (fromConnectionLine.getDrawElementValue().getName() != null) && 
                StringUtil.isSet(fromConnectionLine.getDrawElementValue().getName().getDefaultLanguageText()))
        {
            return connectionLineSideDecoratedModuleName + " " + fromConnectionLine.getDrawElementValue().getName().getDefaultLanguageText();
        }
        else
        {
            return connectionLineSideDecoratedModuleName;
        }
    }

    //~ Inner Classes ----------------------------------------------------------------------------------------------------------------------

    public class ConfigurableConnectionLinesComponentModel extends AbstractBaseTableModel<ConnectionLine>
    {
        //~ Instance fields ----------------------------------------------------------------------------------------------------------------

        protected IBISPropertyHandler workflowModuleProperties;
        
        //~ Constructors -------------------------------------------------------------------------------------------------------------------

        public ConfigurableConnectionLinesComponentModel(List<? extends ConnectionLine> configurableConnectionLines)
        {
            // One header only, so the table shows only the label column.
            super(BasePanel.getLangString("DeMuxChooseModule"));
            rows.addAll(configurableConnectionLines);
        }

        public ConfigurableConnectionLinesComponentModel(List<? extends ConnectionLine> configurableConnectionLines, IBISPropertyHandler workflowModuleProperties)
        {
            // Two headers: the label column and the description column that getValueAt fills from
            // workflowModuleProperties.
            super(new String[]{BasePanel.getLangString("DeMuxChooseModule"), BasePanel.getLangString("DeMuxModuleDescription")});
            rows.addAll(configurableConnectionLines);
            this.workflowModuleProperties = workflowModuleProperties;
        }

        //~ Methods ------------------------------------------------------------------------------------------------------------------------

        @Override
        public Class<ConnectionLine> getRowClass()
        {
            return ConnectionLine.class;
        }

        /**
         * Column 0 gives the row label; any other column looks up that label's "Description"
         * property. The one-column model leaves workflowModuleProperties null, so only column 0
         * may be asked of it.
         */
        @Override
        public Object getValueAt(ConnectionLine row, int columnIndex)
        {
            if (columnIndex == 0)
            {
                return getModulePropertyName(row);
            }
            else
            {
                return getPropertyValue(workflowModuleProperties, getModulePropertyName(row), "Description");
            }
        }

        public IBISPropertyHandler getWorkflowModuleProperties()
        {
            return workflowModuleProperties;
        }
    }
    
    /**
     * Empty body, so drag gestures on this table start nothing.
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge)
    {
    }
    
    /**
     * Fixed identifier for this table type.
     */
    @Override
    public String getComponentName()
    {
        return "ConfigurableConnectionLines";
    }    
    
    /**
     * Returns the subclass that keeps the default-output row in place; the getter below caches the
     * result.
     */
    @Override
    protected ConnectionLinesMoveRowUpAction createNewMoveRowUpAction()
    {
        return new ConnectionLinesMoveRowUpAction(this);       
    }
    
    @Override
    protected ConnectionLinesMoveRowDownAction createNewMoveRowDownAction()
    {
        return new ConnectionLinesMoveRowDownAction(this);
    }
    
    /**
     * Built on first call and reused afterwards, so state kept by the action lives as long as the
     * table.
     */
    @Override
    public ConnectionLinesMoveRowUpAction getMoveRowUpAction()
    {
        if (connectionLinesMoveRowUpAction == null)
        {
            connectionLinesMoveRowUpAction = createNewMoveRowUpAction();
        }
        return connectionLinesMoveRowUpAction;
    }
    
    @Override
    public ConnectionLinesMoveRowDownAction getMoveRowDownAction()
    {
        if (connectionLinesMoveRowDownAction == null)
        {
            connectionLinesMoveRowDownAction = createNewMoveRowDownAction();
        }
        return connectionLinesMoveRowDownAction;
    }
    
    public boolean isDisableRowMove()
    {
        return disableRowMove;
    }

    public void setDisableRowMove(boolean disableRowMove)
    {
        this.disableRowMove = disableRowMove;
    }
    
    /**
     * Blocks moving up when the selected row is the default-output row or when the row above it
     * is. With the default at row 2, selecting row 2 or row 3 gives false, and selecting row 4
     * gives true if the base check allows it.
     */
    class ConnectionLinesMoveRowUpAction extends MoveRowUpAction
    {
        ConnectionLinesMoveRowUpAction(ConfigurableConnectionLinesComponent connectionLineTable)
        {
            super(connectionLineTable);
        }

        @Override
        public boolean canPerform()
        {
           if (super.canPerform())
           {

               // Set to -1 when no default name is set; no selected row equals -1 and, since a row
               // above row 0 does not exist, no selected row minus one equals -1 either, so only
               // the base check applies.
               int defaultIndex = (StringUtil.isSet(getDefaultOutputModuleName()) ? getRowIndexByName(
                       getConnectionLine(getDefaultOutputModuleName())) : -1);

               if ((getSelectedRow() != defaultIndex)
                       && (getSelectedRow() - 1 != defaultIndex))
               {
                   return true;
               }
               else
               {
                   return false;
               }
           }
           else
           {
               return false;
           }
        }        
        
    }
    /**
     * Mirror of the up action: with the default at row 2, selecting row 2 or row 1 gives false,
     * and selecting row 0 or row 3 gives true if the base check allows it.
     */
    class ConnectionLinesMoveRowDownAction extends MoveRowDownAction
    {
        ConnectionLinesMoveRowDownAction(ConfigurableConnectionLinesComponent connectionLineTable)
        {
            super(connectionLineTable);
        }

        @Override
        public boolean canPerform()
        {
            if (super.canPerform())
            {
                int defaultIndex = (StringUtil.isSet(getDefaultOutputModuleName()) ? getRowIndexByName(
                        getConnectionLine(getDefaultOutputModuleName())) : -1);

                // A move down swaps the selection with the row below, so both the selected row and
                // the row below it are checked against the default index.
                if ((getSelectedRow() != defaultIndex)
                        && (getSelectedRow() + 1 != defaultIndex))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * The value must match a row label exactly as getModulePropertyName builds it, including any "
     * name" suffix, for the move actions to find the row.
     */
    public void setDefaultOutputModuleName(String defaultOutputModuleName)
    {
        this.defaultOutputModuleName = defaultOutputModuleName;
    }

    public String getDefaultOutputModuleName()
    {
        return defaultOutputModuleName;
    }
}
