/*
 * Registers IBIS renderer classes for property value types on top of the l2fprod property-sheet
 * registry. Construction runs the superclass constructor first and then registerISDefaults. That
 * method makes one registerRenderer call per pair, linking a value type to the class named as its
 * editor. The value types are plain Java types, dom4j Document and the IBIS property types. The
 * class keeps no state of its own beyond what registerRenderer stores in the superclass, so the
 * only behaviour it adds is this table of pairs.
 */
package com.velnonex.ibis.configuration.utils.property.renderer;

import com.velnonex.ibis.configuration.utils.property.editor.AS2KeyStoreEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ActionEditor;
import com.velnonex.ibis.configuration.utils.property.editor.BPCAPIKeyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.BPCAPIKeyProcessUserEditor;
import com.velnonex.ibis.configuration.utils.property.editor.BPCBackendConnEditor;
import com.velnonex.ibis.configuration.utils.property.editor.BPCIdentityProviderEditor;
import com.velnonex.ibis.configuration.utils.property.editor.BooleanEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ClearActionEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ColorEditor;
import com.velnonex.ibis.configuration.utils.property.editor.CustomLoggerEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DateEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DateTimeEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DirectoryEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DocumentationModuleEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DoubleEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ExternalDocumentEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ExternalFilePropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.FileSizeEditor;
import com.velnonex.ibis.configuration.utils.property.editor.HTTPConnectorTrustStoreEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NExternalDocumentEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NStringEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NTextEditor;
import com.velnonex.ibis.configuration.utils.property.editor.IPNumberEditor;
import com.velnonex.ibis.configuration.utils.property.editor.IntegerEditor;
import com.velnonex.ibis.configuration.utils.property.editor.InternalDocumentEditor;
import com.velnonex.ibis.configuration.utils.property.editor.KeyStoreEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LanguageEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LanguagesPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LinkEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ListPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LoggerRollingFileEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LoggersPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LongEditor;
import com.velnonex.ibis.configuration.utils.property.editor.MapPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.MaskedStringEditor;
import com.velnonex.ibis.configuration.utils.property.editor.MonitoringOAuthEditor;
import com.velnonex.ibis.configuration.utils.property.editor.MultipleMetadatadaEditor;
import com.velnonex.ibis.configuration.utils.property.editor.OAuthEditor;
import com.velnonex.ibis.configuration.utils.property.editor.PasswordEditor;
import com.velnonex.ibis.configuration.utils.property.editor.PlaceholderEditor;
import com.velnonex.ibis.configuration.utils.property.editor.RepositoryLinkEditor;
import com.velnonex.ibis.configuration.utils.property.editor.SSLConfigEditor;
import com.velnonex.ibis.configuration.utils.property.editor.SelectEditor;
import com.velnonex.ibis.configuration.utils.property.editor.StringEditor;
import com.velnonex.ibis.configuration.utils.property.editor.StringListPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.TLSVersionsPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.TasklistsEditor;
import com.velnonex.ibis.configuration.utils.property.editor.TextEditor;
import com.velnonex.ibis.configuration.utils.property.editor.TimePeriodEditor;
import com.velnonex.ibis.configuration.utils.property.editor.WorkflowSelectPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.X509Editor;
import com.velnonex.ibis.configuration.utils.property.editor.XMLDocumentEditor;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.AS2KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProcessUserProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BPCBackendConnProperty;
import com.velnonex.ibis.utils.property.type.BPCIdentityProviderProperty;
import com.velnonex.ibis.utils.property.type.ClearActionProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;
import com.velnonex.ibis.utils.property.type.IPNumberProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.LoggerRollingFileProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.MultipleMetadataProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.RepositoryLinkProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NTextProperty;

import java.util.Date;

import org.dom4j.Document;

/**
 * Shares its simple name with its superclass, which is why the extends clause uses the fully
 * qualified name; code that refers to both must qualify one of them.
 */
public class PropertyRendererRegistry extends com.l2fprod.common.propertysheet.PropertyRendererRegistry {

	/**
	 * Registration happens during construction, so a new instance already holds the IBIS mappings
	 * and needs no further setup call.
	 */
	public PropertyRendererRegistry() {
		// Runs after the superclass constructor has completed, so these calls come after anything
		// the superclass registers while it is being built. Because this protected method is
		// called from the constructor, an override in a subclass runs before that subclass's own
		// field initialisers.
		registerISDefaults();

	}

	/**
	 * Each call passes the value class first and the renderer class second. The renderer is given
	 * as a Class, not an instance, so no editor objects are created here. Supporting a new
	 * property type means adding one such line with its type and editor classes.
	 */
	protected void registerISDefaults() {

		// The standard Java value types in this block (String, Double, Integer, Long, Date,
		// Boolean) are keyed by their boxed classes, not by the primitive int, long, double or
		// boolean classes.
		registerRenderer(String.class, StringEditor.class);
		registerRenderer(TextProperty.class, TextEditor.class);
		registerRenderer(Double.class, DoubleEditor.class);
		registerRenderer(Integer.class, IntegerEditor.class);
		registerRenderer(Long.class, LongEditor.class);
		// Plain java.util.Date and DateTimeProperty are separate keys, so a value typed as Date
		// gets DateEditor while a DateTimeProperty gets DateTimeEditor.
		registerRenderer(Date.class, DateEditor.class);
		registerRenderer(DateTimeProperty.class, DateTimeEditor.class);
		registerRenderer(Boolean.class, BooleanEditor.class);
		registerRenderer(SelectProperty.class, SelectEditor.class);
		// PasswordProperty and MaskedStringProperty are distinct types with distinct editors, so
		// changing how one is shown leaves the other untouched.
		registerRenderer(PasswordProperty.class, PasswordEditor.class);
		registerRenderer(MaskedStringProperty.class, MaskedStringEditor.class);
		registerRenderer(TimePeriodProperty.class, TimePeriodEditor.class);
		// The two document kinds use separate keys: InternalDocumentProperty from the property
		// type package, and ExternalDocument, imported from the utils.property package instead.
		registerRenderer(InternalDocumentProperty.class, InternalDocumentEditor.class);
		registerRenderer(ExternalDocument.class, ExternalDocumentEditor.class);
		// Store-related types each get their own editor. These are the HTTP connector trust store
		// and AS2 key store here, and KeyStoreProperty, X509Property and SSLStoreProperty further
		// down. SSLStoreProperty maps to SSLConfigEditor, whose name differs from the property's.
		registerRenderer(HTTPConnectorTrustStoreProperty.class, HTTPConnectorTrustStoreEditor.class);
		registerRenderer(AS2KeyStoreProperty.class, AS2KeyStoreEditor.class);
		registerRenderer(ColorProperty.class, ColorEditor.class);
		registerRenderer(FileSizeProperty.class, FileSizeEditor.class);
		// MapProperty, ListProperty and StringListProperty are registered separately, so a
		// StringListProperty value is keyed by its own class and gets StringListPropertyEditor.
		registerRenderer(MapProperty.class, MapPropertyEditor.class);
		registerRenderer(ActionProperty.class, ActionEditor.class);
		registerRenderer(IPNumberProperty.class, IPNumberEditor.class);
		registerRenderer(ListProperty.class, ListPropertyEditor.class);
		registerRenderer(StringListProperty.class, StringListPropertyEditor.class);
		registerRenderer(WorkflowSelectProperty.class, WorkflowSelectPropertyEditor.class);
		// The singular LanguageProperty maps to LanguageEditor and the plural LanguagesProperty to
		// LanguagesPropertyEditor; they are separate keys.
		registerRenderer(LanguageProperty.class, LanguageEditor.class);
		registerRenderer(LanguagesProperty.class, LanguagesPropertyEditor.class);
		registerRenderer(RepositoryLinkProperty.class, RepositoryLinkEditor.class);
		registerRenderer(TasklistsProperty.class, TasklistsEditor.class);
		// The key is dom4j's Document class, so XML held as a dom4j Document value is paired with
		// XMLDocumentEditor.
		registerRenderer(Document.class, XMLDocumentEditor.class);
		registerRenderer(LoggersProperty.class, LoggersPropertyEditor.class);
		registerRenderer(LoggerRollingFileProperty.class, LoggerRollingFileEditor.class);
		registerRenderer(CustomLoggerProperty.class, CustomLoggerEditor.class);
		registerRenderer(KeyStoreProperty.class, KeyStoreEditor.class);
		registerRenderer(X509Property.class, X509Editor.class);
		registerRenderer(DirectoryProperty.class, DirectoryEditor.class);
		registerRenderer(ExternalFileProperty.class, ExternalFilePropertyEditor.class);
		// The three I18N property types, for strings, texts and external documents, each pair with
		// an I18N editor of the matching kind, parallel to StringEditor, TextEditor and
		// ExternalDocumentEditor above.
		registerRenderer(I18NStringProperty.class, I18NStringEditor.class);
		registerRenderer(I18NTextProperty.class, I18NTextEditor.class);
		registerRenderer(I18NExternalDocumentProperty.class, I18NExternalDocumentEditor.class);
		registerRenderer(LinkProperty.class, LinkEditor.class);
		registerRenderer(MultipleMetadataProperty.class, MultipleMetadatadaEditor.class);
		registerRenderer(SSLStoreProperty.class, SSLConfigEditor.class);
        registerRenderer(ClearActionProperty.class, ClearActionEditor.class);
        // The BPC-prefixed types (API key, API key process user, backend connection, identity
        // provider) each pair with an editor of the same prefix.
        registerRenderer(BPCAPIKeyProperty.class, BPCAPIKeyEditor.class);
        registerRenderer(BPCAPIKeyProcessUserProperty.class, BPCAPIKeyProcessUserEditor.class);
        registerRenderer(BPCBackendConnProperty.class, BPCBackendConnEditor.class);
        registerRenderer(BPCIdentityProviderProperty.class, BPCIdentityProviderEditor.class);
        registerRenderer(DocumentationModuleProperty.class, DocumentationModuleEditor.class);
		registerRenderer(TLSVersionsProperty.class, TLSVersionsPropertyEditor.class);
		// OAuthProperty and MonitoringOAuthProperty are separate keys handled by different editor
		// classes.
		registerRenderer(OAuthProperty.class, OAuthEditor.class);
		registerRenderer(MonitoringOAuthProperty.class, MonitoringOAuthEditor.class);
        // The property class is spelled PlaceHolderProperty and the editor PlaceholderEditor, so
        // searches for one name need both capitalisations.
        registerRenderer(PlaceHolderProperty.class, PlaceholderEditor.class);
	}
}
