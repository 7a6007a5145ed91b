/*
 * Shows the metadata registry's properties in a two-column property sheet with localized headers,
 * and lets the user drag a selected property out as a copy. The constructor registers the table as
 * both drag-gesture listener and drag-source listener, but only the gesture callback acts: it
 * wraps the selected row's property in a transferable. toMetadataRegistry copies the table model
 * into a fresh map property. mergeRegistry uses that copy to add, replace, update or drop model
 * rows against a server map. modelStored clears each row's new flag, and mergeRegistry relies on
 * that flag to keep unsaved local rows.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

public class RegistryTable extends IBISPropertySheetTable implements DragGestureListener, DragSourceListener {

  public RegistryTable() {
    setHeaderEnabled(true);
    getTableHeader().getColumnModel().getColumn(0).setHeaderValue(
        BasePanel.getLangString("PropertyRegistryColumnName"));
    getTableHeader().getColumnModel().getColumn(1).setHeaderValue(
        BasePanel.getLangString("PropertyRegistryColumnValue"));
    // Turns off Swing's built-in drag support, leaving drags to the gesture recognizer created
    // next.
    setDragEnabled(false);

    // The table is both the watched component and the listener, and only copy drags are
    // recognized.
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);

  }

/**
 * {@inheritDoc}
 */
@Override
public void dragGestureRecognized(DragGestureEvent e) {
  // try drag an drop
  IBISPropertySheetTableModel model = (IBISPropertySheetTableModel) this.getModel();
  // -1 means no row is selected, so no drag starts.
  if (this.getSelectedRow() == -1) return;
  Object  selectedCell = model.getValueAt(this.getSelectedRow(), 0 );
  if (selectedCell == null) return;
  // Column 0 holds the model item; any other value type ends the gesture without a drag.
  if (!(selectedCell instanceof PropertySheetTableModel.Item)) return;
  PropertySheetTableModel.Item selectedItem = (PropertySheetTableModel.Item) selectedCell;

  // Only property items start a drag; other items, such as categories, are skipped.
  if (selectedItem.isProperty()) {
     // The cast requires every property in this model to be an IBISProperty.
     Transferable transferable = new IBISPropertyTransferable( (IBISProperty) selectedItem.getProperty());
     e.startDrag(DragSource.DefaultCopyDrop,  transferable, this);
  }
}



/**
 * {@inheritDoc}
 */
@Override
public void dragDropEnd(DragSourceDropEvent e) {}

/**
 * {@inheritDoc}
 */
@Override
public void dragEnter(DragSourceDragEvent e) {}

/**
 * {@inheritDoc}
 */
@Override
public void dragExit(DragSourceEvent e) {}
/**
 * {@inheritDoc}
 */
@Override
public void dragOver(DragSourceDragEvent e) {}
/**
 * {@inheritDoc}
 */
@Override
public void dropActionChanged(DragSourceDragEvent dsde) {}

@Override
public String getComponentName(){
  return "PropertyRegistry";
}

  public IBISPropertySheetTableModel getTM() {
    return (IBISPropertySheetTableModel) this.getModel();
  }

  /**
   * Copying the default registry gives the result its map type before the entries are cleared. The
   * model's own property objects, not copies, are then passed to setProperty in table order.
   */
  MapProperty toMetadataRegistry() {
    MapProperty propertyRegistry = ServerConfiguration.MetadataRegistryDefault.copy();
    propertyRegistry.clear();
    IBISProperty[] props = this.getTM().getIBISProperties();
    for (IBISProperty prop: props) {
      propertyRegistry.setProperty(prop);
    }

    return propertyRegistry;
  }

  /** merge all properties from source into current registry */
  void mergeRegistry(MapProperty source) {

    // The snapshot is taken before any change, so the removal loop below only sees rows that
    // existed before the merge; rows added from the server are never candidates.
    MapProperty currentProperties = toMetadataRegistry();
    IBISProperty[] serverProps = source.getPropertyArray();

    // add/modify all properties from server
    for (IBISProperty serverProp: serverProps) {
      // Rows are matched to server properties by name only.
      IBISProperty currProp = currentProperties.get(serverProp.getName());
      if (currProp == null) {
        this.getTM().addProperty(serverProp.copy());
      }
      else {
        // layers differ
        if (!currProp.getClass().getName().equals(serverProp.getClass().getName())) {
          this.getTM().removeProperty(currProp);
          this.getTM().addProperty(serverProp.copy());
        }
        else { // same layer
          String currPropValue = currProp.getStringValue();
          String serverPropValue = serverProp.getStringValue();
          // The value is only taken over when the local string value is non-null and differs, e.g.
          // local "10" and server "20" becomes 20. A null local string value is left as it is.
          if (currPropValue != null && (!currPropValue.equals(serverPropValue))) {
            currProp.setValue(serverProp.getValue());
            // avoid overwriting modified state
            currProp.setNew(false);
          }
        }
      }
    }

    // remove all properties which are not present on server
    IBISProperty[] currProps = currentProperties.getPropertyArray();
    // A server property whose class differed was already removed above. Its name is in the source,
    // so it is not removed twice.
    for (IBISProperty currProp: currProps) {
      // Rows still flagged new were added locally and not yet stored; they survive even when the
      // server lacks them.
      if (!currProp.isNew()) {
        if (!source.containsProperty(currProp.getName())) {
          this.getTM().removeProperty(currProp);
        }
      }
    }

  }

  /**
   * Marks every property of the table model as no longer new.
   */
  void modelStored() {
    // Called once the model has been saved, this makes every current row eligible for removal in
    // later merges.
    for (IBISProperty prop : this.getTM().getIBISProperties()) {
      prop.setNew(false);
    }
  }
}
