/*
 * Maps property value types to viewer classes so a property sheet can show values without editing
 * them. The constructor fills the table by calling registerISDefaults once, and each entry pairs a
 * type with its viewer class. Most of the viewers are thin subclasses of the matching editors that
 * disable or lock their inputs. The trust store and AS2 key store viewers are also registered as
 * renderers by the sibling renderer registry.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.AS2KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;
import com.velnonex.ibis.utils.property.type.IPNumberProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.MultipleMetadataProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NTextProperty;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;

import java.util.Date;

import org.dom4j.Document;

public class PropertyViewerRegistry extends PropertyEditorRegistry {
	
	/**
	 * Registration runs in the constructor, so a subclass that overrides registerISDefaults has
	 * its override called before the subclass's own field initializers run.
	 */
	public PropertyViewerRegistry() {
		registerISDefaults();
	}
	
	/**
	 * Registers the Default implementations
     */
	public void registerISDefaults() {
		// Plain String values and TextProperty values get different viewers: a string viewer with
		// a locked text field, and a text viewer that opens a dialog.
		registerEditor(String.class,StringViewer.class);
		registerEditor(TextProperty.class,TextViewer.class);
		registerEditor(Double.class,DoubleViewer.class);
		registerEditor(Integer.class,IntegerViewer.class);
		registerEditor(Long.class,LongViewer.class);
		registerEditor(Date.class, DateViewer.class);
		registerEditor(Boolean.class,BooleanViewer.class);
		registerEditor(SelectProperty.class,SelectViewer.class);
		registerEditor(PasswordProperty.class,PasswordViewer.class);
		registerEditor(MaskedStringProperty.class,MaskedStringViewer.class);
		registerEditor(TimePeriodProperty.class,TimePeriodViewer.class);
		registerEditor(InternalDocumentProperty.class,InternalDocumentViewer.class);
		registerEditor(ExternalDocument.class, ExternalDocumentViewer.class);
		// These two key store types map to viewer classes that are also registered as renderers,
		// so cells and viewers share the same class.
		registerEditor(HTTPConnectorTrustStoreProperty.class, HTTPConnectorTrustStoreViewer.class);
		registerEditor(AS2KeyStoreProperty.class, AS2KeyStoreViewer.class);
		registerEditor(ColorProperty.class,ColorViewer.class);
		registerEditor(FileSizeProperty.class,FileSizeViewer.class);
		registerEditor(IPNumberProperty.class,IPNumberViewer.class);
		registerEditor(ListProperty.class,ListPropertyViewer.class);
		registerEditor(StringListProperty.class,StringListPropertyViewer.class);
		registerEditor(WorkflowSelectProperty.class, WorkflowSelectPropertyViewer.class);
		registerEditor(LanguageProperty.class, LanguageViewer.class);
		registerEditor(LanguagesProperty.class, LanguagesPropertyViewer.class);
		// Document here is the dom4j Document type, not a property wrapper.
		registerEditor(Document.class, XMLDocumentViewer.class);
		// LinkViewer can return no dialog when no workflow of the allowed diagram types exists.
		registerEditor(LinkProperty.class, LinkViewer.class);	
		registerEditor(MultipleMetadataProperty.class,MultipleMetadataViewer.class);
		registerEditor(I18NExternalDocumentProperty.class,I18NExternalDocumentViewer.class);
		registerEditor(I18NTextProperty.class,I18NTextViewer.class);
		registerEditor(I18NStringProperty.class,I18NStringViewer.class);
		registerEditor(TLSVersionsProperty.class,TLSVersionsPropertyViewer.class);
		// Placeholder properties reuse TextViewer rather than having a viewer of their own, so
		// they display like text properties.
		registerEditor(PlaceHolderProperty.class, TextViewer.class);
		}
	
	
}
