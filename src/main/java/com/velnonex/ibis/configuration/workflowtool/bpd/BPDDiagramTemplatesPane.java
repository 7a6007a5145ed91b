/*
 * Builds a tool pane that lists diagram templates stored in the repository, so the user can drag
 * one onto a drawing surface. A combo box picks the repository target: global, user, user group or
 * super user group. Each choice starts a background thread, which loads and parses the templates
 * and hands every Swing change to the event dispatch thread. Templates at the root of the target
 * directory become plain buttons, and those in each direct subdirectory become a collapsible
 * group. The field loadThread marks the current load, and the Swing steps of any older load skip
 * themselves. removeAll records which groups were expanded so a reload can restore them.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.CreateDiagramTemplateAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurfaceIcon;
import com.velnonex.ibis.configuration.workflowtool.designer.I_ToolButton;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This pane shows all template workflows.
 */
public class BPDDiagramTemplatesPane extends AbstractToolPane implements PropertyChangeListener
{

   private static IBISTracer Tracer = IBISTracer.getTracer(DiagramTemplate.class );

   /**
    * Constant names are stored as strings in the workspace option LastUsedBPDTemplatesTarget and
    * read back with valueOf, so renaming a constant stops stored values from matching.
    */
   public enum Target { Global, user, usergroup, superusergroup };

   /**
    * Titles of the groups that were expanded when the pane was last cleared. The next load reopens
    * groups whose subdirectory name is in this list.
    */
   private ArrayList<String> previousExpandedFolders = new ArrayList<String>();
   private JComponent descriptionComponent;
   /**
    * Panel holding the target combo box, kept at NORTH and replaced each time lazyConstructor
    * runs.
    */
   private JComponent chooseRepositoryTargetComponent;
   /**
    * Scroll pane around toolButtonPane, shown at CENTER while templates are listed. removeAll sets
    * it to null together with toolButtonPane.
    */
   private JComponent contentComponent;
   private ToolButtonPane toolButtonPane;
   /**
    * Set by reload and cleared at the end of threadedShowTemplates, so a second reload is ignored
    * while a load is still running.
    */
   private boolean reloadIsRunning = false;
   /**
    * The thread doing the current load. Each loader compares itself with this field before
    * touching the pane, so a newer load, or removeAll setting it to null, makes older loaders skip
    * their Swing steps.
    */
   private Thread loadThread;


   public BPDDiagramTemplatesPane( DrawSurface drawSurface )
   {
      super( drawSurface, WizardMode.VIEW );
   }


   @Override
   protected void lazyConstructor()
   {
      // Components from an earlier construction are removed first, so a rebuild does not stack a
      // second combo box or content panel.
      if( chooseRepositoryTargetComponent != null ){
         this.remove( chooseRepositoryTargetComponent );
      }

      if( descriptionComponent != null ){
         this.remove( descriptionComponent );
      }

      if( contentComponent != null ){
         this.remove( contentComponent );
      }


      List<Target> targets = new ArrayList<Target>();
      targets.add( Target.Global );
      targets.add( Target.user );
      targets.add( Target.usergroup );
      // The super user group target is offered only when the user's group differs from the super
      // group, because otherwise it would list the same templates as usergroup.
      if( ! CurrentUser.getGroup().equals( CurrentUser.getSuperGroup() ) ){
         targets.add( Target.superusergroup );
      }

      final IBISJComboBox<Target> chooseRepositoryTarget = IBISComponentFactory.createComboBox( targets ).withName( "RepositoryTarget" );
      // Preselects the last used target. valueOf needs the stored string to match a constant name
      // exactly, for example "usergroup".
      chooseRepositoryTarget.setSelectedItem( Target.valueOf( WorkSpace.getStringProperty( WorkbenchDiagramDesignerOptions.LastUsedBPDTemplatesTarget ) ) );
      chooseRepositoryTarget.setRenderer( new LangStringComboBoxRenderer( "BPD.DiagramPattern.Create.Dialog.repositoryTarget." ) );
      // Each selection change starts a new load. The earlier loader keeps running, but its Swing
      // steps no longer apply once loadThread points to the new thread.
      chooseRepositoryTarget.addActionListener( new ActionListener()
      {

         @Override
         public void actionPerformed( ActionEvent e )
         {
            showTemplates( chooseRepositoryTarget.getSelectedItem() );
         }
      } );


      chooseRepositoryTargetComponent = new JPanel( new BorderLayout() );
      chooseRepositoryTargetComponent.setBorder( BorderFactory.createEmptyBorder( 10, 3, 10, 3 ) );
      chooseRepositoryTargetComponent.add( chooseRepositoryTarget, BorderLayout.CENTER );
      this.add( chooseRepositoryTargetComponent, BorderLayout.NORTH );


      // The description panel is only built here. threadedShowTemplates puts it at CENTER when the
      // chosen target has no templates.
      descriptionComponent = new JPanel( new BorderLayout() );
      descriptionComponent.setBorder( BorderFactory.createEmptyBorder( 10, 3, 10, 3 ) );
      descriptionComponent.add( new MultilineLabel( BasePanel.getLangString( "BPD.DiagramPattern.Create.Dialog.PatternGroup.Description" ) ), BorderLayout.NORTH );

      showTemplates( chooseRepositoryTarget.getSelectedItem() );
   }


   private void showTemplates( final Target target )
   {
      // Loading runs off the event dispatch thread because it downloads and parses every template.
      // Exceptions are caught and logged here, so a failed load leaves the pane in whatever state
      // it had reached.
      loadThread = new Thread( new Runnable()
      {
         @Override
         public void run()
      {

           try
           {
            threadedShowTemplates( target );
         }
           catch( Exception e )
           {
              Tracer.error( "Could not show the templates from the repository.", e );
           }
      }

      } );
      loadThread.start();

   }


   /**
    * Runs in three guarded Swing steps: clear the old content, install a fresh empty pane, then
    * either show the description or finish the pane once all buttons are added. Each invokeAndWait
    * blocks the loader until the Swing step is done, so the steps keep their order.
    */
   private void threadedShowTemplates( final Target target ) throws InvocationTargetException, InterruptedException
   {
//    Remember last used option
      WorkSpace.setStringProperty( WorkbenchDiagramDesignerOptions.LastUsedBPDTemplatesTarget, target.toString() );
      // Captured so every Swing step below can tell whether this loader is still the current one.
      final Thread loader = Thread.currentThread();

      SwingUtilities.invokeAndWait( new Runnable()
      {
         @Override
         public void run()
         {
            // A loader that has been replaced returns without touching the pane.
            if( loader != loadThread ){
               return;
            }
            if( BPDDiagramTemplatesPane.this.descriptionComponent != null ){
               BPDDiagramTemplatesPane.this.remove( BPDDiagramTemplatesPane.this.descriptionComponent );
            }
            if( BPDDiagramTemplatesPane.this.contentComponent != null ){
               BPDDiagramTemplatesPane.this.remove( BPDDiagramTemplatesPane.this.contentComponent );
            }
            BPDDiagramTemplatesPane.this.invalidate();
            BPDDiagramTemplatesPane.this.revalidate();
            BPDDiagramTemplatesPane.this.repaint();
         }
      } );


      // The pane and its scroll pane are created here and become the shared fields only in the
      // next Swing step, if this loader is still current.
      final ToolButtonPane pane = new ToolButtonPane();
      final JComponent content = ScrollPaneFactory.createStrippedScrollPane( pane );
      SwingUtilities.invokeAndWait( new Runnable()
      {
         @Override
         public void run()
         {
            if( loader != loadThread ){
               return;
            }
            toolButtonPane = pane;
            contentComponent = content;
            BPDDiagramTemplatesPane.this.add( contentComponent, BorderLayout.CENTER );
         }
      } );

      // Global is the fallback: any target other than user, usergroup or superusergroup reads the
      // global directory.
      String repositoryPath = null;
      if( target == Target.user ){
         repositoryPath = DiagramTemplate.getUserDiagramTemplatesDirectory();
      }
      else if( target == Target.usergroup ){
         repositoryPath = DiagramTemplate.getUserGroupDiagramTemplatesDirectory();
      }
      else if( target == Target.superusergroup ){
         repositoryPath = DiagramTemplate.getSuperGroupDiagramTemplatesDirectory();
      }
      else{
         repositoryPath = DiagramTemplate.getGlobalDiagramTemplatesDirectory();
      }


      RepositoryClient client = new RepositoryClient( IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),CurrentUser.getUsedAdditionalUserGroup() );
      // Root templates become ungrouped buttons, added one by one on the event dispatch thread in
      // name order.
      final ArrayList<DiagramTemplate> rootDiagramTemplates = getDiagramTemplates( client, repositoryPath );
      if( ( rootDiagramTemplates != null ) && ( ! rootDiagramTemplates.isEmpty() ) ){
         for( final DiagramTemplate diagramTemplate : rootDiagramTemplates ){
            SwingUtilities.invokeAndWait( new Runnable()
            {
               @Override
               public void run()
               { // add to the tool button pane (swing objects must be accessed in the event dispatch thread)
                  pane.add( new ToolButton( diagramTemplate ) );
               }
            } );

         }
      }
      // Only direct subdirectories are read. Templates nested deeper than one level are not
      // loaded.
      final ArrayList<String> subDirectories = getDiagramTemplateSubDirectories( client, repositoryPath );

      if( subDirectories != null ){
         for( final String subDirectory : subDirectories ){

            // Subdirectories with no templates, or whose templates failed to load, get a null list
            // here and produce no group.
            final ArrayList<DiagramTemplate> subDirectoryTemplates = getDiagramTemplates( client, repositoryPath + "/" + subDirectory );
            if( ( subDirectoryTemplates != null ) && ( ! subDirectoryTemplates.isEmpty() ) ){
               SwingUtilities.invokeAndWait( new Runnable()
               {
                  @Override
                  public void run()
                  { // add to the tool button pane (swing objects must be accessed in the event dispatch thread)
                     ToolButtonGroup toolButtonGroup = createToolButtonGroup( subDirectoryTemplates, subDirectory );
                     if( null != toolButtonGroup ){
                        // Restores the expanded state by subdirectory name. For example, if
                        // "Approval" was open before a reload, its group opens again.
                        toolButtonGroup.setExpanded( previousExpandedFolders.contains( subDirectory ) );
                        // Each expand or collapse triggers propertyChange, which revalidates the
                        // group.
                        toolButtonGroup.addPropertyChangeListener( "expanded", BPDDiagramTemplatesPane.this );
                     }
                     addToolButtonGroup( toolButtonGroup, pane );
                  }
               } );
            }
         }
      }
      SwingUtilities.invokeAndWait( new Runnable()
      {
         @Override
         public void run()
         {
            if( loader != loadThread ){
               return;
            }
            // With no root buttons and no groups, the empty scroll pane is replaced by the
            // description text.
            if( toolButtonPane.getComponentCount() == 0 ){
               remove( contentComponent );
               add( descriptionComponent, BorderLayout.CENTER );
            }
            else{
               toolButtonPane.activateOnlyOneGroupExpandedListener();
            }
            BPDDiagramTemplatesPane.this.invalidate();
            BPDDiagramTemplatesPane.this.revalidate();
            BPDDiagramTemplatesPane.this.repaint();
         }
      } );

      // Cleared only when the load gets this far. A load that ends in an exception skips this
      // line.
      reloadIsRunning = false;
   }


   /**
    * Downloads and parses every object in the directory. It returns the templates sorted by name,
    * or null when there are none. It also returns null when any object fails, so one bad template
    * drops the whole directory.
    */
   private ArrayList<DiagramTemplate> getDiagramTemplates( RepositoryClient client, String repositoryPath )
   {
      List<RepositoryObject> repositoryObjects = null;
      try{
         final ArrayList<DiagramTemplate> diagramTemplates = new ArrayList<DiagramTemplate>();
         repositoryObjects = client.getObjects( repositoryPath, null );
         if( ! repositoryObjects.isEmpty() ){
            for( RepositoryObject repositoryObject : repositoryObjects ){
               byte[] repositoryObjectContent = client.downloadData( repositoryObject );
               Document diagramTemplateDoc = XmlUtil.getDocument( repositoryObjectContent );
               DiagramTemplate diagramTemplate = new DiagramTemplate( diagramTemplateDoc );
               diagramTemplates.add( diagramTemplate );
            }
         }
         // An empty directory is reported as null rather than an empty list, and both callers test
         // for null.
         if( diagramTemplates.isEmpty() ){
            return null;
         }
         // sort templates ascending by name
         Collections.sort( diagramTemplates, new Comparator<DiagramTemplate>()
         {
            @Override
            public int compare( DiagramTemplate o1, DiagramTemplate o2 )
            {
               // Sorting uses the default-language name without regard to case, so "alpha" comes
               // before "Beta" whatever the display language.
               return o1.getName().getDefaultLanguageText().compareToIgnoreCase( o2.getName().getDefaultLanguageText() );
            }
         } );
         return diagramTemplates;
      }
      catch( VelnonexException ex ){
         Tracer.warn( "getDiagramTemplates", ex );
         // A null object list means the directory listing itself failed, and the user gets a
         // warning. Otherwise a download or parse failed, and the failure is recorded with the
         // path.
         if( null == repositoryObjects ){
            IBISMessage.getInstance().showWarning( IBISUtilsHandler.getErrorLangString( "BPD.DiagramTemplate.not.available" ) );
         }
         else{
            InstantMessagingDialog.addToolsetException( "Could not load the diagram templates from the path:" + repositoryPath, ex );
         }
      }
      return null;
   }


   /**
    * Returns the names of the sub directories of the given repository directory.
    * 
    * @param client
    * @param repositoryPath
    * @return the names of the sub directories
    */
   public ArrayList<String> getDiagramTemplateSubDirectories( RepositoryClient client, String repositoryPath )
   {
      // Never returns null: a missing directory or a repository error gives an empty list, so the
      // caller's null check never fires.
      ArrayList<String> result = new ArrayList<String>();
      try{
         Element subDirElement = client.getTreeElement( repositoryPath );
         List<Element> subDirElements = subDirElement.elements();
         for( Element subDir : subDirElements ){
            // Each child element of the repository tree element is one subdirectory, and its
            // "name" attribute is used both as the path segment and as the group title.
            result.add( subDir.attributeValue( "name" ) );
         }
      }
      catch( VelnonexException ex ){
         // do nothing, it's ok if no sub directories exist.
         Tracer.info( "Ignoring ... could not load the diagram template subdirectories from the path:" + repositoryPath, ex );
      }
      return result;
   }


   /**
    * Skips null groups, so an empty subdirectory adds nothing to the pane.
    */
   private void addToolButtonGroup( ToolButtonGroup toolButtonGroup, ToolButtonPane toToolButtonPane )
   {
      if( toolButtonGroup != null ){
         toToolButtonPane.add( toolButtonGroup );
      }
   }


   /**
    * creates a group collecting all templates from the list
    * 
    * @param diagramTemplates
    * @param groupTitle
    * @return the group, or null if the list is empty
    */
   private ToolButtonGroup createToolButtonGroup( ArrayList<DiagramTemplate> diagramTemplates, String groupTitle )
   {
      // Stays null for a null or empty list, and callers must allow for that.
      ToolButtonGroup group = null;
      if( ( diagramTemplates != null ) && ( ! diagramTemplates.isEmpty() ) ){

         group = new ToolButtonGroup( groupTitle );

         for( DiagramTemplate diagramTemplate : diagramTemplates ){
            group.add( new ToolButton( diagramTemplate ) );
         }
      }
      return group;
   }


   @Override
   public void newWorkflowArrived( I_Workflow workflow )
   {
   }


   @Override
   public void toolWindowSetVisible( boolean visible )
   {
      // Hiding the tool window clears the pane. Showing it again can rebuild through the lazy
      // constructor, since removeAll resets lazyConstructorCalled.
      if( ! visible ){
         this.removeAll();
      }
   }


   public void reload()
   {
      // Ignores the call while a load is still marked as running.
      if( reloadIsRunning ){
         return;
      }
      reloadIsRunning = true;
      // removeAll runs first so the expanded group names are saved before the pane is rebuilt.
      removeAll();
      callLazyConstructor();
   }


   @Override
   public void removeAll()
   {
      // The list is rebuilt from the current pane each time. Without a pane, for example after an
      // earlier removeAll, it stays empty and every group starts collapsed.
      previousExpandedFolders.clear();

      if( toolButtonPane != null ){
         // The names must be read before toolButtonPane is set to null below.
         previousExpandedFolders.addAll( toolButtonPane.getNamesOfExpandedGroups() );
      }

      if( descriptionComponent != null ){
         this.remove( descriptionComponent );
      }
      if( contentComponent != null ){
         this.remove( contentComponent );
         // Setting these to null lets the next load install its own pane, and stops the final
         // Swing step of a new load from acting on a stale one.
         contentComponent = null;
         toolButtonPane = null;
      }
      this.validate();
      // Marks the inherited lazy construction as not done, so it can run again.
      lazyConstructorCalled = false;
      // Clearing the current loader makes any load still running skip its remaining guarded Swing
      // steps.
      loadThread = null;
   }


   @Override
   public void propertyChange( PropertyChangeEvent evt )
   {
      // Only task pane groups are revalidated here. Events from other sources are ignored.
      if( evt.getSource() instanceof JTaskPaneGroup ){
         JTaskPaneGroup taskPaneGroup = ( JTaskPaneGroup )evt.getSource();
         taskPaneGroup.validate();
      }
   }

   /**
    * A button for one template. It shows a rendered preview of the template's workflow and acts as
    * a drag source that carries the template. It keeps its icon, label and tooltip in fields so
    * the workspace options can hide and show them without losing them.
    */
   private class ToolButton extends JButton implements DragSourceListener, DragGestureListener, I_ToolButton
   {
      private Transferable transferable;

      private String labelText = "";
      private String tooltipText = null;
      private Icon icon = null;


      private ToolButton( DiagramTemplate diagramTemplate )
      {

         // A separate draw surface renders the template's workflow, and the icon draws from it.
         DrawSurface bpd = new CreateDiagramTemplateAction.BPDDrawSurface( diagramTemplate.getTemplateWorkflow() );

         // set icon & preferences
         setIcon( new DrawSurfaceIcon( this, bpd ) );
         showIcon( WorkSpace.getBooleanProperty( WorkbenchDiagramDesignerOptions.ToolPane_ShowIcon ) );
         setText( diagramTemplate.getName().getText( drawSurface.getLanguage() ) );
         setForeground( WorkSpace.getColorProperty( WorkbenchDiagramDesignerOptions.ToolPane_LabelColor ) );
         setLabelSize( WorkSpace.getIntegerProperty( WorkbenchDiagramDesignerOptions.ToolPane_LabelSize ) );
         showLabel( WorkSpace.getBooleanProperty( WorkbenchDiagramDesignerOptions.ToolPane_ShowLabel ) );
         SelectProperty labelAlignmentProperty = ( ( SelectProperty )WorkSpace.getProperty( WorkbenchDiagramDesignerOptions.ToolPane_LabelAlignment ) );
         String labelAlignment = labelAlignmentProperty.getStringValue();
         setLabelAlignment( labelAlignment );
         setToolTipText( diagramTemplate.getDescription().getText( drawSurface.getLanguage() ) );
         showToolTip( WorkSpace.getBooleanProperty( WorkbenchDiagramDesignerOptions.ToolPane_ShowToolTip ) );

         setMargin( IBISToolBarHelper.INSETS );

         setEnabled( true );

         // prepare drag and drop
         transferable = new DiagramTemplateTransferable( diagramTemplate );
         // The default recognizer starts a drag on a copy or move gesture and calls
         // dragGestureRecognized on this button.
         DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
      }


      @Override
      public void setBounds( int x, int y, int width, int height )
      {
         // Passes the button's bounds to the preview icon so it can size the rendered workflow to
         // the button.
         super.setBounds( x, y, width, height );
         if( this.getIcon() instanceof DrawSurfaceIcon ){
            ( ( DrawSurfaceIcon )this.getIcon() ).setBounds( x, y, width, height );
         }
      }


      @Override
      public String getUIClassID()
      {
         // Tells the look and feel to use its toggle button delegate to paint this button.
         return "ToggleButtonUI";
      }


      /**
       * start of drag and drop
       */
      public void dragGestureRecognized( DragGestureEvent e )
      {
         // Starts the drag with the copy cursor and this button's prepared transferable.
         e.startDrag( DragSource.DefaultCopyDrop, transferable, this );
      }


      /**
       * end of drag and drop
       */
      public void dragDropEnd( DragSourceDropEvent e )
      {
         // The button was pressed when the drag began and never gets the matching release, so its
         // model is reset here. Otherwise it would stay drawn as pressed or rolled over.
         model.setPressed( false );
         model.setArmed( false );
         model.setSelected( false );
         model.setRollover( false );
         repaint();
      }


      public void dragEnter( DragSourceDragEvent e )
      {
      }


      public void dragExit( DragSourceEvent e )
      {
      }


      public void dragOver( DragSourceDragEvent e )
      {
      }


      public void dropActionChanged( DragSourceDragEvent e )
      {
      }


      public void setIcon( Icon defaultIcon )
      {
         // Stores the icon as well, so showIcon can bring it back after hiding it.
         super.setIcon( defaultIcon );
         this.icon = defaultIcon;
      }


      public void showIcon( boolean showIcon )
      {
         // Hiding sets the Swing icon to null but keeps the stored icon.
         super.setIcon( ( showIcon ) ? this.icon : null );
      }


      @Override
      public void setText( String text )
      {
         super.setText( text );
         // Stores the text so showLabel can restore it after hiding it.
         labelText = text;
      }


      public void showLabel( boolean showLabel )
      {
         super.setText( ( showLabel ) ? labelText : null );
      }


      public void setToolTipText( String text )
      {
         // Unset text is stored as null, so showToolTip(true) then shows no tooltip instead of an
         // empty one.
         if( StringUtil.isSet( text ) ){
            super.setToolTipText( text );
            tooltipText = text;
         }
         else{
            super.setToolTipText( null );
            tooltipText = null;
         }
      }


      public void showToolTip( boolean showTooltip )
      {
         // Hiding clears only the Swing tooltip. The stored text stays for a later
         // showToolTip(true).
         super.setToolTipText( ( showTooltip ) ? tooltipText : null );
      }


      public void setLabelAlignment( String alignment )
      {
         // TOP and BOTTOM put the text above or below the icon with a 1 pixel gap. CENTERED
         // overlays text and icon, and RIGHT puts the text beside the icon, both with a 4 pixel
         // gap. Any other value leaves the layout unchanged.
         if( "TOP".equals( alignment ) ){
            this.setIconTextGap( 1 );
            this.setVerticalTextPosition( SwingConstants.TOP );
            this.setHorizontalTextPosition( SwingConstants.CENTER );
            this.setVerticalAlignment( SwingConstants.CENTER );
            this.setHorizontalAlignment( SwingConstants.CENTER );
         }
         else if( "BOTTOM".equals( alignment ) ){
            this.setIconTextGap( 1 );
            this.setVerticalTextPosition( SwingConstants.BOTTOM );
            this.setHorizontalTextPosition( SwingConstants.CENTER );
            this.setVerticalAlignment( SwingConstants.CENTER );
            this.setHorizontalAlignment( SwingConstants.CENTER );
         }
         else if( "CENTERED".equals( alignment ) ){
            this.setIconTextGap( 4 );
            this.setVerticalTextPosition( SwingConstants.CENTER );
            this.setHorizontalTextPosition( SwingConstants.CENTER );
            this.setVerticalAlignment( SwingConstants.CENTER );
            this.setHorizontalAlignment( SwingConstants.CENTER );
         }
         else if( "RIGHT".equals( alignment ) ){
            this.setIconTextGap( 4 );
            this.setVerticalTextPosition( SwingConstants.CENTER );
            this.setHorizontalTextPosition( SwingConstants.RIGHT );
            this.setVerticalAlignment( SwingConstants.CENTER );
            this.setHorizontalAlignment( SwingConstants.LEFT );
         }
      }


      public void setLabelSize( float size )
      {
         // The derived font is always plain, so any bold or italic style from the current font is
         // dropped and only the size changes.
         setFont( getFont().deriveFont( java.awt.Font.PLAIN, size ) );
      }
   }
}
