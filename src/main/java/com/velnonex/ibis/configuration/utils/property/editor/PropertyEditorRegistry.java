/*
 * Maps value and property types to the editor classes that the l2fprod property sheet uses to edit
 * and render them. The constructor fills the table through registerISDefaults. That method covers
 * plain Java types, the dom4j Document and the application's own property type classes, and pairs
 * each with an editor class from this package. Each of the 52 types is registered once, so no
 * entry in this list replaces another.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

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
 * Registry for the property editors
 *
 */
public class PropertyEditorRegistry extends com.l2fprod.common.propertysheet.PropertyEditorRegistry {

    /**
     * Creates and initialises the registry
     */
    public PropertyEditorRegistry(){
        // Runs after the superclass constructor has finished, so these registrations are in place
        // as soon as the registry is built.
        registerISDefaults();
    }


    /**
     * Registers the default property editors
     */
    public void registerISDefaults() {
        // String and the Double, Integer, Long, Date and Boolean types below are matched by their
        // Java classes, so plain values get these editors without a wrapper property type.
        registerEditor(String.class, StringEditor.class);
        // TextProperty is registered apart from String, so text properties get TextEditor instead
        // of StringEditor.
        registerEditor(TextProperty.class, TextEditor.class );
        registerEditor(Double.class, DoubleEditor.class);
        registerEditor(Integer.class, IntegerEditor.class);
        registerEditor(Long.class, LongEditor.class);
        // Plain java.util.Date values use DateEditor, while DateTimeProperty, registered further
        // down, uses DateTimeEditor.
        registerEditor(Date.class, DateEditor.class);
        registerEditor(Boolean.class, BooleanEditor.class);
        registerEditor(SelectProperty.class, SelectEditor.class);
        // PasswordEditor expects its values as AbstractEncryptedStringProperty.Base64Data and
        // deciphers them for display.
        registerEditor(PasswordProperty.class, PasswordEditor.class);
        registerEditor(MaskedStringProperty.class, MaskedStringEditor.class);
        registerEditor(TimePeriodProperty.class, TimePeriodEditor.class);
        registerEditor(InternalDocumentProperty.class, InternalDocumentEditor.class);
        // ExternalDocument is imported from the utils.property package, not from the property type
        // package used by most entries here.
        registerEditor(ExternalDocument.class, ExternalDocumentEditor.class);
        registerEditor(HTTPConnectorTrustStoreProperty.class, HTTPConnectorTrustStoreEditor.class);
        registerEditor(AS2KeyStoreProperty.class, AS2KeyStoreEditor.class);
        registerEditor(ColorProperty.class, ColorEditor.class);
        registerEditor(FileSizeProperty.class, FileSizeEditor.class);
        registerEditor(MapProperty.class, MapPropertyEditor.class);
        registerEditor(ActionProperty.class, ActionEditor.class);
        registerEditor(IPNumberProperty.class, IPNumberEditor.class);
        registerEditor(ListProperty.class, ListPropertyEditor.class);
        registerEditor(StringListProperty.class, StringListPropertyEditor.class);
        registerEditor(WorkflowSelectProperty.class, WorkflowSelectPropertyEditor.class);
        registerEditor(LanguageProperty.class, LanguageEditor.class);
        registerEditor(LanguagesProperty.class, LanguagesPropertyEditor.class);
        // RepositoryLinkEditor keeps its text field editable, so repository links are typed
        // straight into the cell.
        registerEditor(RepositoryLinkProperty.class, RepositoryLinkEditor.class);
        registerEditor(TasklistsProperty.class, TasklistsEditor.class);
        // Document is the dom4j XML document type, so XML values are edited with
        // XMLDocumentEditor.
        registerEditor(Document.class, XMLDocumentEditor.class);
        // The three logger property types each get a separate editor.
        registerEditor(LoggersProperty.class, LoggersPropertyEditor.class);
        registerEditor(LoggerRollingFileProperty.class, LoggerRollingFileEditor.class);
        registerEditor(CustomLoggerProperty.class, CustomLoggerEditor.class);
        registerEditor(KeyStoreProperty.class, KeyStoreEditor.class);
        registerEditor(X509Property.class, X509Editor.class);
        registerEditor(DirectoryProperty.class, DirectoryEditor.class);
        registerEditor(ExternalFileProperty.class, ExternalFilePropertyEditor.class);
        // The three types from the type.i18n package each have their own editor, apart from the
        // plain String, TextProperty and ExternalDocument entries above.
        registerEditor(I18NStringProperty.class, I18NStringEditor.class);
        registerEditor(I18NTextProperty.class, I18NTextEditor.class);
        registerEditor(I18NExternalDocumentProperty.class, I18NExternalDocumentEditor.class);
        registerEditor(LinkProperty.class, LinkEditor.class);
        registerEditor(MultipleMetadataProperty.class, MultipleMetadatadaEditor.class);
        registerEditor(DateTimeProperty.class, DateTimeEditor.class);
        registerEditor(SSLStoreProperty.class, SSLConfigEditor.class);
        registerEditor(ClearActionProperty.class, ClearActionEditor.class);
        // The four BPC property types, for API keys, backend connections, identity providers and
        // API-key process users, each map to their own editor.
        registerEditor(BPCAPIKeyProperty.class, BPCAPIKeyEditor.class);
        registerEditor(BPCBackendConnProperty.class, BPCBackendConnEditor.class);
        registerEditor(BPCIdentityProviderProperty.class, BPCIdentityProviderEditor.class);
        registerEditor(DocumentationModuleProperty.class, DocumentationModuleEditor.class);
        registerEditor(BPCAPIKeyProcessUserProperty.class, BPCAPIKeyProcessUserEditor.class);
        // OAuthProperty values are maps of OAuth settings, which OAuthEditor labels by grant type
        // and edits in a dialog; MonitoringOAuthProperty has its own editor.
        registerEditor(OAuthProperty.class, OAuthEditor.class);
        registerEditor(MonitoringOAuthProperty.class, MonitoringOAuthEditor.class);
        registerEditor(TLSVersionsProperty.class, TLSVersionsPropertyEditor.class);
        // PlaceholderEditor renders from the row's property and edits the text in a
        // TextEditorDialog.
        registerEditor(PlaceHolderProperty.class, PlaceholderEditor.class);
    }
}
