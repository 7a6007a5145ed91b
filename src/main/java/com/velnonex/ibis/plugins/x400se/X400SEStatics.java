/*
 * Collects the constants shared by the X400 SE classes that implement this interface. It holds the
 * resource bundle used for UI strings, the property keys under which wizard panels store
 * connection, message, input and output settings, the values some of those keys take, variable
 * names and filter names. It also holds two name tables for non-delivery reasons and diagnostics.
 * Panels compare stored values against these strings, and some against the same literals, so the
 * values must stay unchanged for saved settings to load.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public interface X400SEStatics {

  /**
   * Resources are looked up relative to this interface under the base name "bundle".
   */
  static final ResourceManager RES = ResourceManager.getInstance(X400SEStatics.class, "bundle");
  static final String NAMESPACE = "http://vendor.example/x400/1.0";

  static final String UUID = "x400.uuid";

  /**
   * The two values used for the sort order.
   */
  static final String ORDER_DESC = "Desc";
  static final String ORDER_ASC = "Asc";

  /**
   * Values stored under INPUT_STYLE. The output panel also compares the literals "XML", "DATA" and
   * "TXT" directly, so these strings must keep their spelling.
   */
  static final String STYLE_DATA = "DATA";
  static final String STYLE_XML = "XML";
  static final String STYLE_TXT = "TXT";

  /**
   * Keys for the connection settings: PA address, own O/R address, bind DN and password.
   */
  static final String PA_ADDRESS = "x400.pa.address";
  static final String OR_ADDRESS = "x400.or.address";
  static final String DN_BIND = "x400.dn";
  static final String PASSWORD = "x400.password";

  static final String KEEPALIVE = "x400.keepalive";
  static final String KEEPALIVE_TIMEOUT = "x400.keepaliveTimeout";

  /**
   * Default values for the bind DN and the PA address. The address is one literal with its inner
   * quotes escaped.
   */
  static final String DN_BIND_DEFAULT = "C=de";
  static final String PA_ADDRESS_DEFAULT = "\"OMSPSAP\"/\"SOMS_OSI_SERVER\"/\"TOMS_OSI_SERVER\"/URI+0000+URL+itot://localhost:5432";

  /**
   * The output panel stores the recipient address and subject as strings, and the two request
   * flags as integers (3 or 0, and 2 or 0).
   */
  static final String MESSAGE_SUBJECT = "x400.subject";
  static final String MESSAGE_TO = "x400.to";
  static final String MESSAGE_TO_REQUEST_NOTIFICATION = "x400.to.ipn";
  static final String MESSAGE_TO_REQUEST_REPORT = "x400.to.tn";

  /**
   * The type key holds one of the attachment type names such as IA5 or FILE, and the name key is
   * required only when the type is FILE.
   */
  static final String INPUT_DATA_TYPE = "x400.input.data.type";
  static final String INPUT_DATA_ENCODING = "x400.input.data.encoding";
  static final String INPUT_DATA_NAME = "x400.input.data.name";

  /**
   * Sort key and its three allowed values.
   */
  static final String SORT = "x400.sort";
  static final String SORT_ALPHA = "alpha";
  static final String SORT_TIME = "time";
  static final String SORT_UNSORTED = "unsorted";

  static final String LIMIT_NUMBER = "x400.numberLimit";

  static final String INPUT_STYLE = "x400.input.style";

  /**
   * Names under which message details are published, such as the message id, the subject and the
   * sender.
   */
  static final String V_MESSAGE_ID = "x400.message-id";
  static final String V_MESSAGE_IDS = "x400.message-ids";
  static final String V_SUBJECT_ID = "x400.subject-id";
  static final String V_IPM_ID = "x400.ipm-id";
  static final String V_SUBJECT_IPM = "x400.subject-ipm";
  static final String V_FROM = "x400.from";
  static final String V_NON_DELETED_MESSAGE = "x400.nonDeletableMessages";

  /**
   * Keys for the output side: filter, order, new-messages-only, style and delete.
   */
  static final String OUTPUT_FILTER = "x400.output.filter";
  static final String OUTPUT_ORDER = "x400.output.order";
  static final String OUTPUT_NEW_MESSAGES_ONLY = "x400.output.newmessagesonly";
  static final String OUTPUT_STYLE = "x400.output.style";
  static final String OUTPUT_DELETE = "x400.output.delete";

  static final String IGNORE_ERROR = "x400.output.ignore.errors";
  static final String INPUT_ATTACHMENT_LIMIT = "x400.input.limit";

  static final String OUTPUT_STYLE_INDEX_WITHDATA = "x400.output.style.index.data";

  static final String OUTPUT_ATTACHMENT_INDEX = "x400.output.attachment.index";

  static final String OUTPUT_ATTACHMENT_BASE64 = "x400.output.attachment.base64";

  static final String OUTPUT_ATTACHMENT_RAW = "x400.output.attachment.raw";

  static final String OUTPUT_XML_IGNORE_ERROR = "x400.output.xmlIgnoreError";

  /**
   * Names of the filter conditions and of the two headers they can test.
   */
  static final String FILTER_CONDITION_CONTAINS = "filterContains";
  static final String FILTER_CONDITION_CONTAINS_NOT = "filterContainsNot";

  static final String FILTER_HEADER_SUBJECT = "Subject";
  static final String FILTER_HEADER_FROM = "From";

  /**
   * Reason names in a fixed order. Reordering or inserting an entry changes the name that any
   * index lookup returns.
   */
  static final String[] NonDeliveryReasonCodes = new String[] {
    "transfer-failure",
    "unable-to-transfer",
    "conversion-not-performed",
    "physical-rendition-not-performed",
    "physical-delivery-not-performed",
    "restricted-delivery",
    "directory-operation-unsuccessful",
    "deferred-delivery-not-performed"
  };

  /**
   * Diagnostic names, also in a fixed order, so the position of each entry matters just as it does
   * for the reason list.
   */
  static final String[] NonDeliveryDiagnosticCodes = new String[] {
    "unrecognised-OR-name",
    "ambiguous-OR-name",
    "mts-congestion",
    "loop-detected",
    "recipient-unavailable",
    "maximum-time-expired",
    "encoded-information-types-unsupported",
    "content-too-long",
    "conversion-impractical",
    "implicit-conversion-prohibited",
    "implicit-conversion-not-subscribed",
    "invalid-arguments",
    "content-syntax-error",
    "size-constraint-violation",
    "protocol-violation",
    "content-type-not-supported",
    "too-many-recipients",
    "no-bilateral-agreement",
    "unsupported-critical-function",
    "conversion-with-loss-prohibited",
    "line-too-long",
    "page-split",
    "pictorial-symbol-loss",
    "punctuation-symbol-loss",
    "alphabetic-character-loss",
    "multiple-information-loss",
    "recipient-reassignment-prohibited",
    "redirection-loop-detected",
    "dl-expansion-prohibited",
    "no-dl-submit-permission",
    "dl-expansion-failure",
    "physical-rendition-attributes-not-supported",
    "undeliverable-mail-physical-delivery-address-incorrect",
    "undeliverable-mail-physical-delivery-office-incorrect-or-invalid",
    "undeliverable-mail-physical-delivery-address-incomplete",
    "undeliverable-mail-recipient-unknown",
    "undeliverable-mail-recipient-deceased",
    "undeliverable-mail-organization-expired",
    "undeliverable-mail-recipient-refused-to-accept",
    "undeliverable-mail-recipient-did-not-claim",
    "undeliverable-mail-recipient-changed-address-permanently",
    "undeliverable-mail-recipient-changed-address-temporarily",
    "undeliverable-mail-recipient-changed-temporary-address",
    "undeliverable-mail-new-address-unknown",
    "undeliverable-mail-recipient-did-not-want-forwarding",
    "undeliverable-mail-originator-prohibited-forwarding",
    "secure-messaging-error",
    "unable-to-downgrade",
    "unable-to-complete-transfer",
    "transfer-attempts-limit-reached",
    "incorrect-notification-type"
  };
}
