/*
 * Mirrors change events from one tree model onto the model of another XsdTree. Each Swing tree
 * event is reduced to one XsdTreeNode and passed to changed(), which, unless the shared
 * synchronizer is already in a change, schedules a run on the Swing event thread. That run sets
 * the synchronizer's in-change flag and, for each node in changedChilds, optionally reinitializes
 * its branch and fires nodeStructureChanged on treeToChange's model. Around the run, the target
 * tree's expanded and selected state is saved and then restored.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class XsdTreeModelListener implements TreeModelListener {

  private static IBISTracer Tracer = IBISTracer.getTracer( XsdTreeModelListener.class );

  /**
   * Tree whose model is notified; its expansion and selection state is saved before and restored
   * after every run.
   */
  private XsdTree treeToChange;
  /**
   * Holds the in-change flag shared with other listeners, so events raised while one run updates a
   * model are ignored rather than echoed back.
   */
  private XsdModelSynchronizer synchronizer;

  public XsdTreeModelListener( XsdModelSynchronizer synchronizer, XsdTree treeToChange ) {
    this.synchronizer = synchronizer;
    this.treeToChange = treeToChange;
  }

  /**
   * Nodes handled by the next scheduled run; emptied in that run's finally block, so a later run
   * sees only newer entries.
   */
  private Set<XmlProcessingTreeNode> changedChilds = new HashSet<XmlProcessingTreeNode>();

  private void setNodesToChange( XsdTreeNode changedTreeNode ) {
    changedTreeNode.getXsdBit();
  }

  private void changed( XsdTreeNode changedTreeNode, boolean reinit ) {
    // only treat event if we are not in change - means if we ourselves changed events
    if ( !synchronizer.isInChange() ) {
      setNodesToChange( changedTreeNode );
      // Defers the update until the current event dispatch has finished, keeping model
      // notifications off the notifying call stack.
      SwingUtilities.invokeLater( new Runnable() {

        @Override
        public void run() {
          // Set before touching treeToChange so the events its model fires back make changed()
          // return early.
          synchronizer.setInChange( true );

          // save the tree state and restore the expanded/selected state after reinit
          TreeState state = TreeUIUtil.saveTreeState( treeToChange );

          try {
            for ( XmlProcessingTreeNode treeNode : changedChilds ) {
              // True for structure, insert and remove events: the branch's children are rebuilt
              // before the notification. Node-changed events only notify.
              if ( reinit ) {
                treeNode.reinitBranch( true );
                Tracer.info( treeToChange.getClass().getSimpleName() + " nodestructure changed for treenode: "
                    + treeNode + " (with reinit of branch)" );
              } else {
                Tracer.info( treeToChange.getClass().getSimpleName() + " nodestructure changed for treenode: "
                    + treeNode );
              }
              treeToChange.getXsdTreeModel().nodeStructureChanged( treeNode );
            }

          } catch ( Throwable t ) {
            // Any failure is shown to the user instead of propagating out of the event thread.
            IBISMessage.getInstance().showErrorStackTrace( t );
          } finally {
            // Must reset even on failure; otherwise every later event would be skipped as if still
            // in change.
            synchronizer.setInChange( false );
            changedChilds.clear();

            TreeUIUtil.restoreTreeState( treeToChange, state );
          }
        }
      } );
    }
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
   */
  @Override
  public void treeNodesChanged( TreeModelEvent e ) {
    // Only the first changed child of the event is handled, or the node of the path when the root changed.
    Object[] children = e.getChildren();
    XsdTreeNode xsdTreeNode = (XsdTreeNode) ( children == null ? e.getTreePath().getLastPathComponent() : children[0] );
    Tracer.info( treeToChange.getClass().getSimpleName() + " treeNodesChanged() " + xsdTreeNode + " ("
        + xsdTreeNode.hashCode() + ")" );
    changed( xsdTreeNode, false );
  }

  /*
  * (non-Javadoc)
  * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
  */
  @Override
  public void treeStructureChanged( TreeModelEvent e ) {
    XsdTreeNode xsdTreeNode = (XsdTreeNode) e.getTreePath().getLastPathComponent();
    Tracer.info( treeToChange.getClass().getSimpleName() + " treeStructureChanged() " + xsdTreeNode + " ("
        + xsdTreeNode.hashCode() + ")" );
    changed( xsdTreeNode, true );

  }

  /* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
   */
  @Override
  public void treeNodesInserted( TreeModelEvent e ) {
    // For insert and remove events, the path ends at the parent of the affected children, so that
    // parent's whole branch is reinitialized.
    XsdTreeNode xsdTreeNode = (XsdTreeNode) e.getTreePath().getLastPathComponent();
    Tracer.info( treeToChange.getClass().getSimpleName() + " treeNodesInserted() " + xsdTreeNode + " ("
        + xsdTreeNode.hashCode() + ")" );
    changed( xsdTreeNode, true );
  }

  /* (non-Javadoc)
   * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
   */
  @Override
  public void treeNodesRemoved( TreeModelEvent e ) {
    XsdTreeNode xsdTreeNode = (XsdTreeNode) e.getTreePath().getLastPathComponent();
    Tracer.info( treeToChange.getClass().getSimpleName() + " treeNodesRemoved() " + xsdTreeNode + " ("
        + xsdTreeNode.hashCode() + ")" );
    changed( xsdTreeNode, true );
  }
}
