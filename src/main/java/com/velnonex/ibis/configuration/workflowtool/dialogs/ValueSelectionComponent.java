/*
 * A Swing panel that lets the user choose where a value comes from: a data stream element, a
 * workflow variable, an XPath expression or a static text. Four one-letter toggle buttons sit at
 * the left, and whichever are selected reveal their own editor in a GridBagLayout. An Options
 * object sets which buttons appear, the variable definitions, the namespaces, the number of
 * static-field rows and the XPath assistant builders; the constructor reads it, and the XPath
 * assistant writes namespaces back into it. Callers fill editors through the setters, which also
 * select the matching button, and round-trip the choice as a "PREFIX@@@value" string.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISAbstractTranslatableComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ValueSelectionComponent extends IBISJPanel {

   private static final long serialVersionUID = 1L;

   /**
    * One shared Insets instance is passed to all four buttons: no top or bottom margin, and 3 and
    * 2 pixels at the sides keep the one-letter buttons narrow.
    */
   private Insets buttonMargin = new Insets( 0, 3, 0, 2 );
   
   protected IBISJToggleButton dataStreamButton;
   /**
    * Wrapper around datastreamElement that adds the browse action; visibility is switched on this
    * wrapper, not on the text area itself.
    */
   protected JComponent datastreamElementComponent;
   protected IBISJTextArea datastreamElement;
   
   protected IBISJToggleButton variablesButton;
   protected VariableDefinitionsComboBox variablesComboBox;

   protected IBISJToggleButton xpathButton;
   protected JComponent xpathElementComponent;
   protected IBISJTextArea xpathElement;
   
   protected IBISJToggleButton staticButton;
   protected IBISAbstractTranslatableComponent staticValueField;
   /**
    * Vertical strut placed in the second grid row under the buttons; it only matters when the
    * static field has more than one row.
    */
   protected Component secondRowFillerForStaticValue;
   
   /**
    * Read by the constructor, and later by openXPathAssistant, which also stores the namespaces
    * the dialog returns.
    */
   private final Options options;

   /**
    * Constructor.
    * Shows the options for choosing a value (datastream element, variable, xpath, static value)
    * that are enabled in the given options.
    */
   public ValueSelectionComponent(final Options options) {
      // Must be assigned before createStaticValueField runs further down, because that method
      // reads this.options.
      this.options = options;
      
      setBorder( BorderFactory.createEmptyBorder( 0, 0, 3, 0 ) );
      
      dataStreamButton = IBISComponentFactory.createToggleButton( "D", true ).withName( "DataStream" );
      dataStreamButton.setToolTipText( BasePanel.getLangString( "DeMultiplexerEditor.Tooltip.D" ) );
      dataStreamButton.setMargin( buttonMargin );
      dataStreamButton.setVisible( options.isShowDataStream() );

      variablesButton = IBISComponentFactory.createToggleButton( "V" ).withName( "Variables" );
      variablesButton.setToolTipText( BasePanel.getLangString( "DeMultiplexerEditor.Tooltip.V" ) );
      variablesButton.setMargin( buttonMargin );
      variablesButton.setVisible( options.isShowVariables() );
      
      xpathButton = IBISComponentFactory.createToggleButton( "X" ).withName( "XPath" );
      xpathButton.setToolTipText( BasePanel.getLangString( "DeMultiplexerEditor.Tooltip.X" ) );
      xpathButton.setMargin( buttonMargin );
      xpathButton.setVisible( options.isShowXPath() );
      
      staticButton = IBISComponentFactory.createToggleButton( "S" ).withName( "StaticValue" );
      staticButton.setToolTipText( BasePanel.getLangString( "DeMultiplexerEditor.Tooltip.S" ) );
      staticButton.setMargin( buttonMargin );
      staticButton.setVisible( options.isShowStaticValue() );
      
      // The four buttons are passed to ComponentUtils.group together, after each has been given
      // its visibility from the options.
      ComponentUtils.group( staticButton, dataStreamButton, xpathButton, variablesButton );
      
      
      datastreamElement = IBISComponentFactory.createTextArea().withName( "DataStreamElement" );
      // The browse action opens the XPath assistant with the current text and the builder for the
      // D button. A cancelled dialog returns null, and the isSet check then keeps the existing
      // text.
      datastreamElementComponent = new BrowsableTextComponent( 
            datastreamElement, 
            BasePanel.getLangString( "DeMultiplexerEditorPanelChooseXml" ),
            new AbstractAction() {
               @Override
               public void actionPerformed( ActionEvent e ) {
                  String currentXPath = datastreamElement.getText();
                  String element = openXPathAssistant( currentXPath, options.getXPathBuilderForDButton() );
                  if ( StringUtil.isSet( element ) ) {
                     datastreamElement.setText( element );
                  }
               }
            } );
      // Visible from the start because the data stream option is the default; the other editors
      // start hidden until their button is selected.
      datastreamElementComponent.setVisible( true );
      
      
      // Editable, so a variable name can be typed as well as picked from the definitions list.
      variablesComboBox = new VariableDefinitionsComboBox( options.getVariableDefinitions() );
      variablesComboBox.setEditable( true );
      variablesComboBox.setVisible( false );

      xpathElement = IBISComponentFactory.createTextArea().withName( "XPathElement" );
      xpathElementComponent = new BrowsableTextComponent( 
            xpathElement, 
            BasePanel.getLangString( "DeMultiplexerEditorPanelChooseXPath" ), 
            new AbstractAction() {
               @Override
               public void actionPerformed( ActionEvent e ) {
                  // Uses the X-button builder, which by default works on an empty source document.
                  // The result goes through setXPathValue, so the X button is selected as well.
                  String newXPath = openXPathAssistant( getXPathValue(), options.getXPathBuilderForXButton() );
                  if ( StringUtil.isSet( newXPath ) ) {
                     setXPathValue( newXPath );
                  }
               }
            } );
      xpathElementComponent.setVisible( false );
      
      
      staticValueField = createStaticValueField();
      // With one row, the filler is a 1-pixel strut. With more rows, its height is the static
      // field's preferred height minus the button height (e.g. 60 - 24 = 36), so the buttons keep
      // their own height while the taller field spans both rows.
      int secondRowFillerForStaticValueHeight = 1;
      if ( options.getStaticValueFieldRows() > 1 ) {
         secondRowFillerForStaticValueHeight = (int)( staticValueField.getPreferredSize().getHeight() - staticButton.getPreferredSize().getHeight() );
      }
      secondRowFillerForStaticValue = Box.createVerticalStrut( secondRowFillerForStaticValueHeight );
      staticValueField.setVisible( false );
      secondRowFillerForStaticValue.setVisible( false );

      // Columns 0 to 3 hold the buttons, column 4 a 1-pixel gap, and columns 5 to 7 the three
      // editors. Each editor takes horizontal weight 1, and the listener below shows an editor
      // only while its button is selected.
      setLayout( new GridBagLayout() );
      int gridx = 0;
      add( dataStreamButton, getConstraintsFixed( gridx++ ) );
      add( variablesButton, getConstraintsFixed( gridx++ ) );
      add( xpathButton, getConstraintsFixed( gridx++ ) );
      add( staticButton, getConstraintsFixed( gridx++ ) );
      add( Box.createHorizontalStrut( 1 ), getConstraintsFixed( gridx++ ) );
      add( datastreamElementComponent, getConstraintsFilled( gridx++ ) );
      add( variablesComboBox, getConstraintsFilled( gridx++ ) );
      add( xpathElementComponent, getConstraintsFilled( gridx++ ) );
      if ( options.getStaticValueFieldRows() > 1 ) {
         // Here gridx is 8, so the static field takes column 8 across rows 0 and 1, and the filler
         // spans columns 0 to 7 of row 1 beneath the buttons and the other editors.
         add( staticValueField, new GridBagConstraints( gridx, 0, 1, 2, 1d, 1d, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
         add( secondRowFillerForStaticValue, new GridBagConstraints( 0, 1, gridx, 1, 0d, 1d, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
         gridx++;
      } else {
         add( staticValueField, getConstraintsFilled( gridx++ ) );
      }

      
      // Every state change recomputes the visibility of all editors from the current button
      // states, so it does not matter which button fired; the filler follows the static button.
      ChangeListener rightButtonsListener = new ChangeListener() {
         @Override
         public void stateChanged( ChangeEvent e ) {
            datastreamElementComponent.setVisible( dataStreamButton.isSelected() );
            variablesComboBox.setVisible( variablesButton.isSelected() );
            xpathElementComponent.setVisible( xpathButton.isSelected() );
            staticValueField.setVisible( staticButton.isSelected() );
            secondRowFillerForStaticValue.setVisible( staticButton.isSelected() );
         }
      };
      dataStreamButton.addChangeListener( rightButtonsListener );
      variablesButton.addChangeListener( rightButtonsListener );
      xpathButton.addChangeListener( rightButtonsListener );
      staticButton.addChangeListener( rightButtonsListener );
      
      
      // When the data stream button is hidden, the first shown option in the order static, XPath,
      // variables is preselected. This comes after the listener is registered, so the matching
      // editor becomes visible. If none of those is shown, no selection is changed here.
      if ( ! options.isShowDataStream() ) {
         if ( options.isShowStaticValue() ) {
            staticButton.setSelected( true );
         } else if ( options.isShowXPath() ) {
            xpathButton.setSelected( true );
         } else if ( options.isShowVariables() ) {
            variablesButton.setSelected( true );
         }
      }
   }
   
   /**
    * A multi-row options value gives a translatable text area with that many rows, otherwise a
    * single-line field. Additional languages are ignored unless useTranslatableStaticValue is set.
    * The constructor calls this, so an override in a subclass runs before that subclass's own
    * field initializers.
    */
   protected IBISAbstractTranslatableComponent createStaticValueField() {
      TranslatableText emptyText = new TranslatableText( "" );
      boolean ignoreAdditionalLanguages = ! options.isUseTranslatableStaticValue();
      if ( options.getStaticValueFieldRows() > 1 ) {
         return  (IBISAbstractTranslatableComponent) IBISComponentFactory.createTranslatableTextArea( emptyText, options.getStaticValueFieldRows(), 1, ignoreAdditionalLanguages ).withName( "StaticValue" );
      }
      return (IBISAbstractTranslatableComponent) IBISComponentFactory.createTranslatableTextField( emptyText, 1, ignoreAdditionalLanguages ).withName( "StaticValue" );
   }
   
   /**
    * Weight 0 with vertical fill only, so the buttons and the gap keep their preferred width.
    */
   private static GridBagConstraints getConstraintsFixed( int gridx ) {
      return new GridBagConstraints( gridx, 0, 1, 1, 0d, 1d, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 );
   }
   
   /**
    * Weight 1 with fill in both directions, so the editor stretches over the spare width.
    */
   private static GridBagConstraints getConstraintsFilled( int gridx ) {
      return new GridBagConstraints( gridx, 0, 1, 1, 1d, 1d, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 );
   }

   
   /**
    * The builder passed in is the one cached in options, so its settings are reused across calls.
    * It is loaded with the current XPath and the option namespaces before the dialog is built and
    * shown. Returns null on cancel, or "" if the dialog gives no XPath. The dialog's namespaces
    * replace those in options, so later dialogs and getXPathNamespaces see them.
    */
   protected String openXPathAssistant( String xPath, XPathAssistantDialog.Builder dialogBuilder ) {
      
      dialogBuilder.setXPath( xPath ).setXPathNamespaces( options.getXPathNamespaces() );
      final XPathAssistantDialog dialog = dialogBuilder.build( this, true );
      
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      
      dialog.saveAndShowFrame();
      
      if ( dialog.isCanceled() ) {
         return null;
      }
      
      String newXPath = dialog.getXPath();
      if ( newXPath == null ) {
         newXPath = "";
      }
      
      // Update the properties from the dialog
      options.setXPathNamespaces( dialog.getNamespaces() );

      return newXPath;
   }

   
   /**
    * Returns the map stored in options, which is created empty on first use and replaced after
    * each completed assistant dialog.
    */
   public Map<String,String> getXPathNamespaces() {
      return options.getXPathNamespaces();
   }
   
   
   public boolean isDataStreamButtonSelected() {
      return dataStreamButton.isSelected();
   }
   
   private void setDataStreamButtonSelected( boolean selected ) {
      dataStreamButton.setSelected( selected );
   }

   public String getDataStreamValue() {
      return datastreamElement.getText();
   }
   
   /**
    * Selects the button first so the change listener shows the editor, then sets the text.
    */
   public void setDataStreamValue( final String element ) {
      setDataStreamButtonSelected( true );
      datastreamElement.setText( element );
      datastreamElement.repaint();
   }

   
   public boolean isVariablesButtonSelected() {
      return variablesButton.isSelected();
   }
   
   private void setVariablesButtonSelected( boolean selected ) {
      variablesButton.setSelected( selected );
   }

   /**
    * The name of the selected variable in the combo box.
    */
   public String getVariablesValue() {
      return variablesComboBox.getSelectedVariableName();
   }

   
   /**
    * Selects the variables button, then hands the name to the combo box.
    */
   public void setVariablesValue( final String variableName ) {
      setVariablesButtonSelected( true );
      variablesComboBox.setSelectedVariable( variableName );
      variablesComboBox.repaint();
   }
   
   
   public boolean isXPathButtonSelected() {
      return xpathButton.isSelected();
   }
   
   private void setXPathButtonSelected( boolean selected ) {
      xpathButton.setSelected( selected );
   }

   public String getXPathValue() {
      return xpathElement.getText();
   }

   
   /**
    * Also reached from the X browse action, so choosing an XPath there selects the X button.
    */
   public void setXPathValue( final String element ) {
      setXPathButtonSelected( true );
      xpathElement.setText( element );
      xpathElement.repaint();
   }
   
   
   public boolean isStaticButtonSelected() {
      return staticButton.isSelected();
   }

   private void setStaticButtonSelected( boolean selected ) {
      staticButton.setSelected( selected );
   }
   
   /**
    * Only the default-language text; use getStaticValueTranslatableText for all languages.
    */
   public String getStaticValue() {
      return staticValueField.getTranslatableText().getDefaultLanguageText();
   }
   
   public TranslatableText getStaticValueTranslatableText() {
      return staticValueField.getTranslatableText();
   }

   /**
    * Selects the static button and changes only the default-language text of the existing
    * translatable value.
    */
   public void setStaticValue( final String element ) {
      setStaticButtonSelected( true );
      staticValueField.getTranslatableText().setDefaultLanguageText( element );
      staticValueField.refreshDefaultLanguageTextFieldText();
   }
   
   /**
    * Unlike the String overload, this copies all language values into the existing text and leaves
    * the button selection unchanged.
    */
   public void setStaticValue( final TranslatableText element ) {
      staticValueField.getTranslatableText().setValues( element );
      staticValueField.refreshDefaultLanguageTextFieldText();
      staticValueField.repaint();
   }

   /**
    * Returns the value like "Option@@@Value" from the component.
    */
   public String serializeValueToString() {
      // Checks the buttons in the order D, V, X, S and serializes only the first selected one. It
      // returns null if none is selected or its value is not set. Example: X selected with "/a/b"
      // gives "EXPXPATH@@@/a/b".
      if ( isDataStreamButtonSelected() ) {
         String value = getDataStreamValue();
         if ( StringUtil.isSet( value ) ) {
            return new StringBuilder( "DATA" ).append( "@@@" ).append( value ).toString();
         }
      } else if ( isVariablesButtonSelected() ) {
         String value = getVariablesValue();
         if ( StringUtil.isSet( value ) ) {
            return new StringBuilder( "WFSP" ).append( "@@@" ).append( value ).toString();
         }
      } else if ( isXPathButtonSelected() ) {
         String value = getXPathValue();
         if ( StringUtil.isSet( value ) ) {
            return new StringBuilder( "EXPXPATH" ).append( "@@@" ).append( value ).toString();
         }
      } else if ( isStaticButtonSelected() ) {
         String value = getStaticValue();
         if ( StringUtil.isSet( value ) ) {
            return new StringBuilder( "STATIC" ).append( "@@@" ).append( value ).toString();
         }
      }
      return null;
   }
   
   /**
    * Parses the value like "Option@@@Value" and sets it on the component.
    * @param cond
    */
   public boolean setValueSelectionString( final String cond ) {
      // The input must split on "@@@" into exactly two parts; otherwise nothing changes and false
      // is returned. For example, a value that itself contains "@@@" gives too many parts.
      final List<String> condParts = StringUtil.explode( "@@@", cond );
      if ( condParts.size() == 2 ) {
         final String option = condParts.get( 0 );
         final String value = condParts.get( 1 );
         // Matched with endsWith, so anything before the known prefix is ignored. Any option that
         // is not WFSP, DATA or EXPXPATH, including an unknown one, is treated as a static value.
         // Example: "WFSP@@@count" selects the variables button with "count".
         if ( option.endsWith( "WFSP" ) ) {
            setVariablesValue( value );
         } else if ( option.endsWith( "DATA" ) ) {
            setDataStreamValue( value );
         } else if ( option.endsWith( "EXPXPATH" ) ) {
            setXPathValue( value );
         } else {    // "STATIC"
            setStaticValue( value );
         }
         return true;
      }
      return false;
   }

   @Override
   public String getComponentName() {
      return "ValueSelection";
   }
   
   
   
   
   
   /**
    * Settings holder read by the panel's constructor. By default all four options are shown, the
    * static field has one row and is not translatable. Namespaces, variable definitions and both
    * builders are created on the first get and cached, so later gets return the same instance.
    */
   public static class Options  {
      
      private boolean showDataStream = true;
      private boolean showVariables = true;
      private boolean showXPath = true;
      private boolean showStaticValue = true;
      
      private Map<String,String> xPathNamespaces;
      
      private VariableDefinitions variableDefinitions;
      
      private int staticValueFieldRows = 1;
      private boolean useTranslatableStaticValue = false;
      
      private XPathAssistantDialog.Builder xPathBuilderForX;
      private XPathAssistantDialog.Builder xPathBuilderForD;
      
      public Options() {
      }
      
      /**
       * Sets only the four visibility flags; everything else keeps its default.
       */
      public Options( final boolean showDataStream, final boolean showVariables, final boolean showXPath, final boolean showStaticValue ) {
         this.showDataStream = showDataStream;
         this.showVariables = showVariables;
         this.showXPath = showXPath;
         this.showStaticValue = showStaticValue;
      }


      public boolean isShowDataStream() {
         return showDataStream;
      }


      public void setShowDataStream( boolean showDataStream ) {
         this.showDataStream = showDataStream;
      }


      public boolean isShowXPath() {
         return showXPath;
      }


      public void setShowVariables( boolean showVariables ) {
         this.showVariables = showVariables;
      }


      public boolean isShowVariables() {
         return showVariables;
      }


      public void setShowXPath( boolean showXPath ) {
         this.showXPath = showXPath;
      }


      public boolean isShowStaticValue() {
         return showStaticValue;
      }


      public void setShowStaticValue( boolean showStaticValue ) {
         this.showStaticValue = showStaticValue;
      }
      
      
      public void setXPathNamespaces( final Map<String,String> namespaces ) {
         this.xPathNamespaces = namespaces;
      }
      
      
      /**
       * Returns the stored map itself, so changes the caller makes to it persist in these options.
       */
      public Map<String,String> getXPathNamespaces() {
         if ( xPathNamespaces == null ) {
            xPathNamespaces = new HashMap<String,String>();
         }
         return xPathNamespaces;
      }


      /**
       * Falls back to VariableDefinitions.EMPTY_INSTANCE when none was set, so the combo box
       * always receives definitions.
       */
      public VariableDefinitions getVariableDefinitions() {
         if ( variableDefinitions == null ) {
            variableDefinitions = VariableDefinitions.EMPTY_INSTANCE;
         }
         return variableDefinitions;
      }


      public void setVariableDefinitions( VariableDefinitions variableDefinitions ) {
         this.variableDefinitions = variableDefinitions;
      }


      public int getStaticValueFieldRows() {
         return staticValueFieldRows;
      }


      public void setStaticValueFieldRows( int staticValueFieldRows ) {
         this.staticValueFieldRows = staticValueFieldRows;
      }


      public boolean isUseTranslatableStaticValue() {
         return useTranslatableStaticValue;
      }


      public void setUseTranslatableStaticValue( boolean useTranslatableStaticValue ) {
         this.useTranslatableStaticValue = useTranslatableStaticValue;
      }
      
      
      /**
       * The default builder for the X button is set to use an empty source document; the D-button
       * default below is not.
       */
      public XPathAssistantDialog.Builder getXPathBuilderForXButton() {
         if ( xPathBuilderForX == null ) {
            xPathBuilderForX = new XPathAssistantDialog.Builder();
            xPathBuilderForX.setUseEmptySrcDoc( true );
         }
         return xPathBuilderForX;
      }

      /**
       * Passing null makes the next get create a fresh default builder.
       */
      public void setXPathBuilderForXButton( XPathAssistantDialog.Builder xPathAssistantDialogBuilder ) {
         this.xPathBuilderForX = xPathAssistantDialogBuilder;
      }

      /**
       * Default builder for the data stream browse action, created without the
       * empty-source-document setting.
       */
      public XPathAssistantDialog.Builder getXPathBuilderForDButton() {
         if ( xPathBuilderForD == null ) {
            xPathBuilderForD = new XPathAssistantDialog.Builder();
         }
         return xPathBuilderForD;
      }

      public void setXPathBuilderForDButton( XPathAssistantDialog.Builder xPathAssistantDialogBuilder ) {
         this.xPathBuilderForD = xPathAssistantDialogBuilder;
      }
      
      
   }
   
   
   
   

}
