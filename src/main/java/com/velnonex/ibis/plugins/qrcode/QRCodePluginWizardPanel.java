/*
 * Configures the QR code plugin in one of two modes: creating a QR code image from entered text,
 * or reading the text out of a QR code image. initializePanel builds a group of two mode radio
 * buttons above a card panel that holds one settings card per mode, and selecting a radio button
 * switches the visible card. prepareComponents loads the stored configuration into the controls,
 * validatePanel checks them, and savePanel builds a QRCodePluginModel from the controls of the
 * visible card and persists its properties. The visible card is the shared state that decides
 * which settings are validated and saved, so initializePanel must run before prepareComponents.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.nio.charset.Charset;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class QRCodePluginWizardPanel extends ModuleEditorWizardBasePanel
{

   /**
    * Card keys used by addCard, showCard and isCardShown; savePanel and validatePanel test for
    * CREATE_CARD to tell which mode is active.
    */
   private static final String CREATE_CARD = "create_card";
   private static final String READ_CARD = "read_card";

   /**
    * The bundle is looked up relative to QRCodePlugin, and every getLangString and
    * getErrorLangString override reads from it. As a field initializer it is set before the
    * constructor body calls getLangString.
    */
   private final transient ResourceManager bundle = ResourceManager.getInstance( QRCodePlugin.class, "bundle" );

   private IBISJRadioButton modeCreate;
   private IBISJRadioButton modeRead;

   private IBISJRadioButton errorLevelL;
   private IBISJRadioButton errorLevelM;
   private IBISJRadioButton errorLevelQ;
   private IBISJRadioButton errorLevelH;

   private IBISJComboBox<QRCodeOutputType> outputFormat;
   private IBISJComboBox<String> createEncoding;
   private IBISJTextArea data;
   private IBISJSpinner imageWidth;
   private IBISJSpinner imageHeight;
   private IBISJComboBox<String> readEncoding;

   private CardLayoutPanel cardPanel;

   /**
    * The title and description come from the plugin bundle through the overridden getLangString.
    */
   public QRCodePluginWizardPanel()
   {
      setTitle( getLangString( "WizardPanel.Title" ) );
      setDescription( getLangString( "WizardPanel.Description" ) );
   }

   @Override
   protected Component getFirstFocusComponent()
   {
      // Focus starts on the create-mode radio button.
      return modeCreate;
   }

   @Override
   protected void initializePanel()
   {
      DialogPanel mainPanel = new DialogPanel();

      addModePanel( mainPanel );
      addConfiguration( mainPanel );

      add( mainPanel );
   }

   private void addModePanel( DialogPanel panel )
   {
      DialogGroupPanel modePanel = new DialogGroupPanel( getLangString( "WizardPanel.GroupTitle.Mode" ) );

      modeCreate = IBISComponentFactory.createRadioButton( getLangString( "WizardPanel.Mode.Create" ) )
            .withName( "Create" );
      // Only SELECTED events switch the card, so the deselection event fired for the other button
      // does not also switch it. cardPanel is assigned later, in addConfiguration, and is
      // dereferenced only when a selection happens, which is in prepareComponents.
      modeCreate.addItemListener( ( e ) -> {
         if ( e.getStateChange() == ItemEvent.SELECTED )
         {
            cardPanel.showCard( CREATE_CARD );
         }
      } );

      modeRead = IBISComponentFactory.createRadioButton( getLangString( "WizardPanel.Mode.Read" ) )
            .withName( "Read" );
      modeRead.addItemListener( ( e ) -> {
         if ( e.getStateChange() == ItemEvent.SELECTED )
         {
            cardPanel.showCard( READ_CARD );
         }
      } );

      ComponentUtils.group( modeCreate, modeRead );

      // The empty string leaves the label column of this row blank.
      modePanel.addAsRow( "", new DlgCellFixed( modeCreate ), new DlgCellFilled( modeRead ) );

      panel.addAsRow( modePanel );
   }

   private void addConfiguration( DialogPanel panel )
   {
      DialogGroupPanel configurationPanel = new DialogGroupPanel( getLangString( "WizardPanel.GroupTitle.Configuration" ) );

      // This must be assigned before any mode radio button is selected, because both item
      // listeners call showCard on it.
      cardPanel = new CardLayoutPanel();
      cardPanel.addCard( createQRCodeCreationSettingsPanel(), CREATE_CARD );
      cardPanel.addCard( createQRCodeReadingSettingsPanel(), READ_CARD );

      configurationPanel.addAsRow( cardPanel );

      panel.addAsRow( configurationPanel );
   }

   private JPanel createQRCodeCreationSettingsPanel()
   {
      // A 5-row, 25-column area marked mandatory; validatePanel rejects it when empty in create
      // mode.
      data = IBISComponentFactory.createTextArea( 5, 25 ).withName( "Data" );
      data.setMandatory( true );
      data.setEditable( true );
      data.setLineWrap( true );
      data.setWrapStyleWord( true );

      outputFormat = IBISComponentFactory.createComboBox( QRCodeOutputType.values() )
            .withName( "OutputFormat" );
      createEncoding = IBISComponentFactory.createEncodingComboBox().withName( "CreateEncoding" );

      // Defaults to 256 pixels, minimum 1, step 16, so one spinner click up from 256 gives 272.
      SpinnerModel widthSpinnerModel = new SpinnerNumberModel( 256, 1, Integer.MAX_VALUE, 16 );
      imageWidth = IBISComponentFactory.createSpinner( widthSpinnerModel ).withName( "Width" );
      imageWidth.setToolTipText( getLangString( "WizardPanel.Tooltip.Width" ) );

      SpinnerModel heightSpinnerModel = new SpinnerNumberModel( 256, 1, Integer.MAX_VALUE, 16 );
      imageHeight = IBISComponentFactory.createSpinner( heightSpinnerModel ).withName( "Height" );
      imageHeight.setToolTipText( getLangString( "WizardPanel.Tooltip.Height" ) );

      // The labels are the approximate share of damaged codewords each QR error correction level
      // can recover (L 7%, M 15%, Q 25%, H 30%), and the names match the ErrorCorrectionLevel
      // constants.
      errorLevelL = IBISComponentFactory.createRadioButton( "7%" ).withName( "L" );
      errorLevelM = IBISComponentFactory.createRadioButton( "15%" ).withName( "M" );
      errorLevelQ = IBISComponentFactory.createRadioButton( "25%" ).withName( "Q" );
      errorLevelH = IBISComponentFactory.createRadioButton( "30%" ).withName( "H" );
      ComponentUtils.group( errorLevelL, errorLevelM, errorLevelQ, errorLevelH );

      InfoButtonWithBalloonTip errorCorrectionHintButton = new InfoButtonWithBalloonTip(
            getLangString( "WizardPanel.Hint.ErrorCorrection" ) );

      DialogPanel settingsPanel = new DialogPanel();
      settingsPanel.addAsRow( new JLabel( getLangString( "WizardPanel.Label.Encoding" ) + ":" ),
            new DlgCell[] { new DlgCellFixed( createEncoding ) } );
      settingsPanel.addAsRow( new JLabel( getLangString( "WizardPanel.Label.OutputFormat" ) + ":" ),
            new DlgCell[] { new DlgCellFixed( outputFormat ) } );
      settingsPanel.addAsRow( new JLabel( getLangString( "WizardPanel.Label.Dimension" ) + ":" ), new DlgCellFixed( imageWidth ),
            new DlgCellFixed( imageHeight ) );
      settingsPanel.addAsRow( new JLabel( getLangString( "WizardPanel.Label.ErrorCorrection" ) + ":" ),
            new DlgCellFixed( errorLevelL ), new DlgCellFixed( errorLevelM ), new DlgCellFixed( errorLevelQ ),
            new DlgCellFixed( errorLevelH ), new DlgCellFixed( errorCorrectionHintButton ) );

      // BorderLayout with 5-pixel gaps: the label sits on top, the scrollable data area in CENTER
      // takes any extra space, and the settings rows sit at the bottom.
      JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
      panel.add( new JLabel( getLangString( "WizardPanel.Label.Data" ) + ":" ), BorderLayout.NORTH );
      panel.add( new JScrollPane( data ), BorderLayout.CENTER );
      panel.add( settingsPanel, BorderLayout.SOUTH );

      return panel;
   }

   private JPanel createQRCodeReadingSettingsPanel()
   {
      readEncoding = IBISComponentFactory.createEncodingComboBox().withName( "ReadEncoding" );

      DialogPanel panel = new DialogPanel();
      panel.addAsRow( new JLabel( getLangString( "WizardPanel.Label.Encoding" ) + ":" ),
            new DlgCell[] { new DlgCellFixed( readEncoding ) } );

      return panel;
   }

   /**
    * Returns the raw text without trimming; validatePanel and savePanel both read it here.
    */
   private String getQRCodeData()
   {
      return data.getText();
   }

   /**
    * Checks the buttons in the order L, M, Q, H and falls back to L when none is selected, which
    * matches the fallback in setErrorCorrectionLevel.
    */
   private ErrorCorrectionLevel getErrorCorrectionLevel()
   {
      if ( errorLevelL.isSelected() )
      {
         return ErrorCorrectionLevel.L;
      }
      else if ( errorLevelM.isSelected() )
      {
         return ErrorCorrectionLevel.M;
      }
      else if ( errorLevelQ.isSelected() )
      {
         return ErrorCorrectionLevel.Q;
      }

      if ( errorLevelH.isSelected() )
      {
         return ErrorCorrectionLevel.H;
      }
      else
      {
         return ErrorCorrectionLevel.L;
      }
   }

   @Override
   protected void prepareComponents()
   {
      // Wraps the stored properties from the property handler so that the typed getters below can
      // read them.
      QRCodePluginModel model = new QRCodePluginModel( getModel() );

      // Selecting a button fires its item listener, which shows the matching card, so the visible
      // card follows the stored mode.
      modeCreate.setSelected( model.getPluginMode() == QRCodePluginMode.CREATE_QR_CODE );
      modeRead.setSelected( model.getPluginMode() == QRCodePluginMode.READ_QR_CODE );

      data.setText( model.getData() );
      outputFormat.setSelectedItem( model.getImageOutputFormat() );
      imageWidth.setValue( model.getDimension().width );
      imageHeight.setValue( model.getDimension().height );

      // Both encoding combos first get the default, so the combo of the inactive mode still shows
      // a value. Only the combo of the stored mode then gets the stored encoding.
      createEncoding.setSelectedItem( QRCodePluginModel.DEFAULT_ENCODING.name() );
      readEncoding.setSelectedItem( QRCodePluginModel.DEFAULT_ENCODING.name() );
      if ( model.getPluginMode() == QRCodePluginMode.CREATE_QR_CODE )
      {
         createEncoding.setSelectedItem( model.getEncoding() );
      }
      else
      {
         readEncoding.setSelectedItem( model.getEncoding() );
      }

      setErrorCorrectionLevel( model.getErrorCorrectionLevel() );
   }

   /**
    * Maps a level to its radio button. A null or unrecognised level selects L, so a level is
    * always selected after loading.
    */
   private void setErrorCorrectionLevel( ErrorCorrectionLevel errorCorrectionLevel )
   {
      if ( errorCorrectionLevel == ErrorCorrectionLevel.L )
      {
         errorLevelL.setSelected( true );
      }
      else if ( errorCorrectionLevel == ErrorCorrectionLevel.M )
      {
         errorLevelM.setSelected( true );
      }
      else if ( errorCorrectionLevel == ErrorCorrectionLevel.Q )
      {
         errorLevelQ.setSelected( true );
      }
      else if ( errorCorrectionLevel == ErrorCorrectionLevel.H )
      {
         errorLevelH.setSelected( true );
      }
      else
      {
         // fallback: QR code should always contain a default error correction level
         errorLevelL.setSelected( true );
      }
   }

   @Override
   public void savePanel()
   {

      // The visible card decides what is stored. Create mode saves data, width, height, output
      // format, encoding and error level; read mode saves only the encoding.
      if ( cardPanel.isCardShown( CREATE_CARD ) )
      {
         // The spinner values are cast to int; the number models were built with int arguments, so
         // they hold Integer values. Charset.forName throws if the selected name is not a
         // supported charset.
         QRCodePluginModel model = new QRCodePluginModel( getQRCodeData(), (int) imageWidth.getValue(), (int) imageHeight
               .getValue(), outputFormat.getSelectedItem(), Charset.forName( createEncoding
               .getSelectedItemString() ), getErrorCorrectionLevel() );

         ModulePropertyHandler propertyHandler = getModel();
         // The model's properties replace the handler's properties before save persists them.
         propertyHandler.setProperties( model.getPropertyHandler() );
         propertyHandler.save();
      }
      else
      {
         QRCodePluginModel model = new QRCodePluginModel( Charset.forName( readEncoding.getSelectedItemString() ) );

         ModulePropertyHandler propertyHandler = getModel();
         propertyHandler.setProperties( model.getPropertyHandler() );
         propertyHandler.save();
      }

   }

   @Override
   public WizardErrors validatePanel()
   {
      WizardErrors errors = new WizardErrors();
      // Only create mode requires data, judged by StringUtil.isNotSet; read mode never produces an
      // error. The data area is passed along with the message so the error is tied to that
      // component.
      if ( cardPanel.isCardShown( CREATE_CARD ) && StringUtil.isNotSet( getQRCodeData() ) )
      {
         errors.addError( getLangString( "WizardPanel.Error.DataNotSet" ), data );
      }

      return errors;
   }

   @Override
   protected String getLangString( String i18nKey )
   {
      // Plain key lookup in the plugin bundle.
      return bundle.getString( i18nKey );
   }

   @Override
   protected String getLangString( String i18nKey, Object... params )
   {
      // Formats the bundle message for the key with the given parameters.
      return bundle.getMessage( i18nKey, params );
   }

   @Override
   protected String getErrorLangString( String i18nKey )
   {
      // Error texts come from the same plugin bundle as the other texts.
      return bundle.getString( i18nKey );
   }
}
