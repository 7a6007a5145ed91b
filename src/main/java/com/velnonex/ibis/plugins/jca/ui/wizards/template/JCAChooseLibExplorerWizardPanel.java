/*
 * First wizard step of the JCA template flow, where the user picks connector jar files. It lists
 * the .jar entries of the server class path in sorted order and reselects any libraries saved
 * before. The selection is stored as a comma-separated "lib_name" property, which the
 * InteractionSpec step reads as its class path.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.plugins.jca.ui.wizards.template.lists.JCALibraryList;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

public class JCAChooseLibExplorerWizardPanel extends DefaultWizardBasePanel {

  /**
   * Shared key: JCAChooseInteractionSpecClassExplorerWizardPanel reads this property to build its
   * class path.
   */
  public static final String PROPERTY_KEY_LIB_NAME = "lib_name";

  private static final String FILE_EXTENSION_JAR = ".jar";
  private static final int VISIBLE_ROW_COUNT = 20;

  private JCALibraryList libraryList;

  public JCAChooseLibExplorerWizardPanel( String title ) {
	setTitle(title);
  }

  @Override
  public String getDescription() {
	return JCAConnectorClient.getLangString("JCAChooseLibExplorerWizardPanelDescription");
  }

  @Override
  protected void initializePanel() {
    final JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
    this.libraryList = new JCALibraryList();
    this.libraryList.setVisibleRowCount( VISIBLE_ROW_COUNT );
    panel.add( new ListDecorator( this.libraryList ), BorderLayout.CENTER );
    addCentered( panel );
  }

  @Override
  protected void prepareComponents() {
    final String[] classPath;
    final String libraryNames;

    // The list is cleared first, so entering the panel again does not add the same entries twice.
    this.libraryList.getListModel().deleteAllEntries();

    classPath = ReflectionServerUtil.getClassPath();
    Arrays.sort( classPath );
    // Only entries ending in ".jar" are shown. Directories and other class path entries are
    // skipped.
    for( String element : classPath ) {
      if( element.endsWith( FILE_EXTENSION_JAR ) )
        this.libraryList.getListModel().appendEntry( element );
    }

    // The first jar is selected by default, and that choice is overridden below if earlier
    // selections were saved.
    if( !(this.libraryList.getListModel().isEmpty()) ) {
      this.libraryList.setSelectedIndex(0);
    }

	libraryNames = getModel().getProperty( PROPERTY_KEY_LIB_NAME, "" );
    if( StringUtil.isSet( libraryNames ) ) {
      final List<String> libraries = StringUtil.explode( ",", libraryNames );
      // Restores the selection from the saved comma-separated names, for example "x.jar,y.jar".
      this.libraryList.setSelectedEntries( libraries );
    }
  }

  @Override
  public void savePanel() {
    // All selected jars are saved as one comma-separated string, which the next panel splits
    // again.
    getModel().setProperty( PROPERTY_KEY_LIB_NAME, StringUtil.implode( ",", libraryList.getSelectedValuesList() ) );
  }

  @Override
  protected void setNextPanel() {
	getSequenceManager().setNext( "JCAChooseLibExplorerWizardPanel", "JCAChooseInteractionSpecClassExplorerWizardPanel" );
  }

  @Override
  public WizardErrors validatePanel() {
	final WizardErrors errors = new WizardErrors( getLangString("Error") );

	if( this.libraryList.getListModel().isEmpty() ) {
	  errors.addError( JCAConnectorClient.getLangString("JCAChooseLibExplorer.Error.NoLibFound") );
	  return errors;
    }

    if( this.libraryList.getSelectedIndex() == -1 ) {
      errors.addError( JCAConnectorClient.getLangString("JCAChooseLibExplorer.Error.NoLibSelected") );
      return errors;
    }

    return null;
  }
}
