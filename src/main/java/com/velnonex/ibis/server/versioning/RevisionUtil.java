/*
 * Drives changes to a tag's release state and the notifications around them.
 * handleRevisionsProcess checks mail settings first. For an apply-for-release request with a
 * configured revision workflow, it then runs that workflow on an XML request built from the tag
 * data, and finally hands over to setTagReleaseState. setTagReleaseState verifies the tag exists
 * at the given user or user group, mails the revision department or the original requestor
 * depending on the new state, stores the state and writes an audit entry. notifyByEmail builds
 * mail connector settings from the monitoring SMTP configuration and sends through sendMessage;
 * failures are audited as unsuccessful and rethrown as VelnonexException.
 */
package com.velnonex.ibis.server.versioning;

import com.velnonex.ibis.configuration.versioning.Revision.TagReleaseState;
import com.velnonex.ibis.plugins.mail.MailConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RevisionUtil {
  private static final IBISTracer Tracer = IBISTracer.getTracer(RevisionUtil.class);

  /**
   * Entry point for a state change requested by currentUser; su_parentUser is only passed on to
   * the audit log. The mail pre-check runs first, so a misconfigured mail setup rejects the
   * request before any workflow starts or the tag is touched. The workflow branch runs only for
   * TAG_APPLY_FOR_RELEASE with a set revision workflow; whenever nothing throws,
   * setTagReleaseState runs at the end.
   */
  public static void handleRevisionsProcess(String su_parentUser, String currentUser, String setReleaseTagActionInfoString, String tagUserOrUserGroup, String tagName, TagReleaseState newTagState, String tagComment, ClientUID clientUID) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("startRevisionsProcess: currentUser=" + currentUser + " , setReleaseTagActionInfoString=" + setReleaseTagActionInfoString);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("startRevisionsProcess: requestorUser=" + tagUserOrUserGroup + " tagName=" + tagName + " newTagState=" + newTagState);
    }

    // Apply-for-release checks the revision department mail settings; every other state checks the
    // submitter notification settings.
    preCheckNotifyByEmail(newTagState.equals(TagReleaseState.TAG_APPLY_FOR_RELEASE));

    WorkflowSelectProperty myRevisionWorkflow = ServerConfiguration.getRevisionWorkflow();
    if (newTagState.equals(TagReleaseState.TAG_APPLY_FOR_RELEASE) && myRevisionWorkflow != null && myRevisionWorkflow.isSet()) {

      Document inputMessage = DocumentHelper.createDocument();
      inputMessage.setRootElement(DocumentHelper.createElement("RevisionReleaseRequest"));

      // The element name records whether the location is a single user or a group, e.g.
      // TagUserGroup when isUser returns false.
      Element tagLocationElement = DocumentHelper.createElement(IBISUserEngine.getInstance().isUser(tagUserOrUserGroup) ? "TagUser" : "TagUserGroup");
      tagLocationElement.setText(tagUserOrUserGroup);
      Element tagNameElement = DocumentHelper.createElement("TagName");
      tagNameElement.setText(tagName);

      Element tagStateElement = DocumentHelper.createElement("TagState");
      tagStateElement.setText(String.valueOf(newTagState));

      Element tagStateDescrElement = DocumentHelper.createElement("TagStateDescrcription");
      tagStateDescrElement.setText(IBISUtilsHandler.getLangString("AlarmRevision.TagState." + newTagState));

      Element tagReleaseRequestorElement = DocumentHelper.createElement("TagRequestor");
      tagReleaseRequestorElement.setText(currentUser);
      Element tagCommentElement = DocumentHelper.createElement("Comment");
      tagCommentElement.setText(tagComment);

      // This is the comment stored with the tag itself, separate from tagComment, which comes with
      // this request.
      String tagNameComment = IBISController.getInstance().getTaggingEngine().getCommentForTag(tagUserOrUserGroup, tagName);
      Element tagNameCommentElement = DocumentHelper.createElement("TagNameComment");
      tagNameCommentElement.setText(tagNameComment);

      inputMessage.getRootElement().add(tagLocationElement);
      inputMessage.getRootElement().add(tagNameElement);
      inputMessage.getRootElement().add(tagNameCommentElement);
      inputMessage.getRootElement().add(tagStateElement);
      inputMessage.getRootElement().add(tagStateDescrElement);
      inputMessage.getRootElement().add(tagReleaseRequestorElement);
      inputMessage.getRootElement().add(tagCommentElement);

      // Only location, tag name, state, state description and requestor become properties, each
      // keyed by its element name, so the location key is TagUser or TagUserGroup; both comments
      // travel only in the XML.
      IBISPropertyHandler myPropertyHandler = new IBISPropertyHandler();

      myPropertyHandler.setProperty(tagLocationElement.getName(), tagLocationElement.getText());
      myPropertyHandler.setProperty(tagNameElement.getName(), tagNameElement.getText());
      myPropertyHandler.setProperty(tagStateElement.getName(), tagStateElement.getText());
      myPropertyHandler.setProperty(tagStateDescrElement.getName(), tagStateDescrElement.getText());
      myPropertyHandler.setProperty(tagReleaseRequestorElement.getName(), tagReleaseRequestorElement.getText());

      // The configured workflow names its module as one combined string, split here into name and
      // id to look up the cached module data.
      String checkModuleName = IBISFileHandler.getModuleNameFromFileName(myRevisionWorkflow.getModuleNameAndId());
      String checkModuleId = IBISFileHandler.getModuleIdFromFileName(myRevisionWorkflow.getModuleNameAndId());

      WorkflowModuleData checkModuleData = IBISController.getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCache(myRevisionWorkflow.getWorkflowName(), checkModuleName,
          checkModuleId);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("startRevisionsProcess: currentUser=" + currentUser + " tagName=" + tagName + " newTagState=" + newTagState);
      }

      // The request XML, encoded as UTF-8, is the single input stream.
      InputStream[] isa = new InputStream[1];
      isa[0] = (new ByteArrayInputStream(inputMessage.asXML().getBytes(StandardCharsets.UTF_8)));

      try {
        // Runs the workflow under a freshly generated process id with the request XML as input.
        IBISController.getInstance().convertMessage(currentUser, myRevisionWorkflow.getWorkflowName(), checkModuleData, true, isa, IBISController.generateNewProcessId(),
            myPropertyHandler);
      } catch (Throwable t) {
        Tracer.error(t);

        // For an VelnonexException, the first parsed entry supplies the error key and short message.
        // For any other throwable, the class name and raw message are used instead.
        String error = (t instanceof VelnonexException) ? VelnonexException.parseExceptionMessage(t.getMessage()).get(0).errorKey : t.getClass().getName();
        String errorMessage = (t instanceof VelnonexException) ? VelnonexException.parseExceptionMessage(t.getMessage()).get(0).shortServerMessage : t.getMessage();

        // Reporting writes an unsuccessful audit entry and mails the requesting user from the
        // admin address with TAG_APPLY_FOR_RELEASE_ERROR plus the error key and message; errors
        // while reporting are only traced, so the original failure is still rethrown.
        try {
          addToAuditLog(tagName, tagUserOrUserGroup, newTagState, error + " - " + errorMessage, currentUser, su_parentUser, false);
          notifyByEmail(IBISUserEngine.getInstance().getAdminUserEmailAddress(), tagComment, IBISUserEngine.getInstance().getUserWithCheck(currentUser).getEmail(), tagName, tagUserOrUserGroup,
              TagReleaseState.TAG_APPLY_FOR_RELEASE_ERROR, currentUser, currentUser, error, errorMessage);
        } catch (Throwable t2) {
          Tracer.error(t2);
        }

        // VelnonexException passes through unchanged and anything else is wrapped; either way
        // setTagReleaseState is not reached.
        if (t instanceof VelnonexException)
          throw (VelnonexException) t;
        else
          throw new VelnonexException("Error in revision workflow.", t);
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Resulting PropertyHandler:" + myPropertyHandler.getDocument().asXML());
      }
    }

    // Reached after a successful workflow run or when no workflow applies; the state is passed as
    // its enum name and parsed back inside.
    setTagReleaseState(tagName, tagUserOrUserGroup, String.valueOf(newTagState), tagComment, currentUser, su_parentUser, clientUID);
  }

  /**
   * Validates and applies a state given by its enum name, e.g. "TAG_RELEASE_ABLE". Notification
   * happens before the state is stored, so a failed mail aborts the change. Any failure, including
   * a missing tag or requestor, is audited as unsuccessful and rethrown as VelnonexException.
   */
  public static void setTagReleaseState(String tagName, String tagUserOrUserGroup, String tagReleaseState, String tagReleaseComment, String currentUser, String su_parentUser, ClientUID clientUID)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setTagReleaseState: tagName=" + tagName + " ,tagUserOrUserGroup=" + tagUserOrUserGroup + " ,tagReleaseState=" + tagReleaseState + " ,tagReleaseComment=" + tagReleaseComment
          + " ,currentUser=" + currentUser + " ,su_parentUser=" + su_parentUser);
    }

    try {
      // An unknown name makes valueOf throw IllegalArgumentException, which the catch below wraps.
      TagReleaseState newTagReleaseState = TagReleaseState.valueOf(tagReleaseState);

      // An unset result means the location has no tag list, so the tag cannot exist there.
      String tagListAsString = IBISController.getInstance().getTaggingEngine().getUserTagsDocumentXMLString(tagUserOrUserGroup);

      if (StringUtil.isNotSet(tagListAsString)) {
        throw new VelnonexException("Revision.ErrorMessage.TagNotAvailableForThisLocation");
      }

      Document doc = XmlUtil.getDocument(new StringReader(tagListAsString));

      // toXPathLiteral keeps a tag name containing quotes from breaking the XPath expression.
      if (doc.selectSingleNode("/IBISTagging/Tags/Tag[text()=" + toXPathLiteral(tagName) + "]") == null) {
        throw new VelnonexException("Revision.ErrorMessage.TagNotAvailableForThisLocation");
      }

      // Apply-for-release mails the revision department from the current user's address, only when
      // that notification is enabled; the pre-check also runs here, so direct callers get the same
      // configuration errors.
      if (TagReleaseState.valueOf(tagReleaseState).equals(TagReleaseState.TAG_APPLY_FOR_RELEASE)) {
        if (ServerConfiguration.getRevisionDepartmentNotifyEnabled()) {
          preCheckNotifyByEmail(true);
          notifyByEmail(IBISUserEngine.getInstance().getUserWithCheck(currentUser).getEmail(), tagReleaseComment, ServerConfiguration.getRevisionEmail(), tagName, tagUserOrUserGroup, newTagReleaseState,
              currentUser, currentUser, null, null);
        }
      } else {
        Document tagDoc = XmlUtil.getDocument(new StringReader(tagListAsString));

        // The revision_requestor attribute names the user who applied for release; without it any
        // other state is rejected with TAG_NOT_APPLY_FOR_RELEASE.
        String releaseRequestor = ((Element) tagDoc.selectSingleNode("/IBISTagging/Tags/Tag[.=" + toXPathLiteral(tagName) + "]")).attributeValue("revision_requestor");
        if (StringUtil.isNotSet(releaseRequestor)) {
          throw new VelnonexException("Revision.ErrorMessage.TAG_NOT_APPLY_FOR_RELEASE");
        }

        // The decision mail goes from the current user to the original requestor, only when
        // submitter notification is enabled.
        if (ServerConfiguration.getRevisionNotifySubmitterEnabled()) {
          preCheckNotifyByEmail(false);
          notifyByEmail(IBISUserEngine.getInstance().getUserWithCheck(currentUser).getEmail(), tagReleaseComment, IBISUserEngine.getInstance().getUserWithCheck(releaseRequestor).getEmail(),
              tagName, tagUserOrUserGroup, newTagReleaseState, releaseRequestor, currentUser, null, null);
        }
      }

      // Stored only after any notification succeeded, with the current user resolved through
      // getUserWithCheck.
      IBISController.getInstance().getWorkflowEngine().getVersionEngine().getTaggingEngine().setTagReleaseState(tagName, tagUserOrUserGroup, newTagReleaseState,
          IBISUserEngine.getInstance().getUserWithCheck(currentUser), clientUID);

      addToAuditLog(tagName, tagUserOrUserGroup, newTagReleaseState, "", currentUser, su_parentUser, true);

    } catch (Throwable t) {
      Tracer.error(t);

      String errorMessage = (t instanceof VelnonexException) ? VelnonexException.parseExceptionMessage(t.getMessage()).get(0).shortServerMessage : t.getMessage();

      // The failure is audited under the requested state, with the short server message or, for
      // other throwables, the raw message.
      addToAuditLog(tagName, tagUserOrUserGroup, TagReleaseState.valueOf(tagReleaseState), errorMessage, currentUser, su_parentUser, false);

      if (t instanceof VelnonexException)
        throw (VelnonexException) t;
      else
        throw new VelnonexException("Error set tag revision state.", t);

    }
  }

  /**
   * Throws a VelnonexException with a message key when an enabled notification cannot be sent, and
   * does nothing when that notification is disabled. The revision department case also requires a
   * configured revision email address; the submitter case only needs mail messaging to be active.
   */
  public static void preCheckNotifyByEmail(boolean targetIsRevisionDepartment) throws VelnonexException {
    //check mail messaging is active and the revision email address is configured
    if (targetIsRevisionDepartment) {
      if (ServerConfiguration.getRevisionDepartmentNotifyEnabled()) {
        if (!ServerConfiguration.getMonitoringMailMessagingIsActive()) {
          throw new VelnonexException("Revision.ErrorMessage.EmailDisabled.TAG_APPLY_FOR_RELEASE");
        }

        if (StringUtil.isNotSet(ServerConfiguration.getRevisionEmail())) {
          throw new VelnonexException("Revision.ErrorMessage.NoEmailConfigured.TAG_APPLY_FOR_RELEASE");
        }
      }
    } else {
      if (ServerConfiguration.getRevisionNotifySubmitterEnabled()) {
        if (!ServerConfiguration.getMonitoringMailMessagingIsActive()) {
          throw new VelnonexException("Revision.ErrorMessage.EmailDisabled");
        }
      }
    }
  }

  /**
   * Sends one mail for a state change to receiverMail, then a copy to the configured monitoring
   * sender address if one is set. optionalError and optionalErrorMessage are used only for
   * TAG_APPLY_FOR_RELEASE_ERROR.
   */
  public static void notifyByEmail(String senderMail, String sender_comment, String receiverMail, String tagName, String userOrUserGroup, TagReleaseState newTagState, String initial_requestor,
      String currentUser, String optionalError, String optionalErrorMessage) throws VelnonexException {
    MapProperty props = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);
    IBISPropertyHandler ph = new IBISPropertyHandler();
    ph.setProperty("InputConnector", false);
    ph.setProperty("EmailProtocol", props.get(ServerConfiguration.MonitoringSMTPPROTOCOLSelection).getStringValue());
    ph.setProperty("SMTPServerHost", props.get(ServerConfiguration.MonitoringSMTPHost).getStringValue());
    ph.setProperty("SMTPServerPort", props.get(ServerConfiguration.MonitoringSMTPPort).integerValue());
    ph.setProperty("messageContentType", "");
    ph.setProperty("senderEmailAddress", senderMail);
    // OAuth settings are copied key by key only when the map exists and the OAuth check flag is
    // true; keys and values are cast to String.
    Map oauthProperty = (Map) props.get(ServerConfiguration.OAuthSMTPProperty).getValue();
    if (oauthProperty != null && props.get(ServerConfiguration.OAuthSMTPPropertyCheck).booleanValue()) {
      ph.setProperty("isOAuth2Selected", true);
      oauthProperty.forEach((k, v) -> ph.setProperty((String) k, (String) v));
    }
    ph.setProperty("receiverEmailAddress", receiverMail);
    ph.setProperty("InputStyle", "DATA");
    // Replaces the empty content type set above; the declared charset matches the ISO-8859-1 body
    // bytes produced in sendMessage.
    ph.setProperty("messageContentType", "text/plain; charset=iso-8859-1");
    ph.setProperty("sendAsAttachment", false);
    ph.setProperty("authCheckBoxSelected", props.get(ServerConfiguration.MonitoringSMTPAuth).booleanValue());
    ph.setProperty("oauthCheckBoxSelected", props.get(ServerConfiguration.OAuthSMTPPropertyCheck).booleanValue());
    ph.setProperty("SMTPServerUser", props.get(ServerConfiguration.MonitoringSMTPUser).getStringValue());
    ph.setProperty("Password", props.get(ServerConfiguration.MonitoringSMTPPassword).getStringValue());
    ph.setProperty("useTLS", props.get(ServerConfiguration.MonitoringSMTPTLSEnabled).getStringValue());

    String subjectText = IBISUtilsHandler.getLangString("AlarmRevisionRequest.Subject." + newTagState);
    String messageText = "";
    String dateFormatted = TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));

    String tagStateMessage = IBISUtilsHandler.getLangString("AlarmRevision.TagState." + newTagState);

    String key = "AlarmRevisionRequest.Message." + newTagState;
    // Each state fills its message template with a different argument list: the error state adds
    // the error key and message, and the release-able and not-release-able states add currentUser
    // before the comment. Any other state leaves the message text empty.
    switch (newTagState) {
      case TAG_APPLY_FOR_RELEASE:
        messageText = IBISUtilsHandler.getLangString(key, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(), dateFormatted, tagName, userOrUserGroup, tagStateMessage,
            initial_requestor, sender_comment);
        break;
      case TAG_APPLY_FOR_RELEASE_ERROR:
        messageText = IBISUtilsHandler.getLangString(key, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(), dateFormatted, tagName, userOrUserGroup, tagStateMessage,
            initial_requestor, sender_comment, optionalError, optionalErrorMessage);
        break;
      case TAG_RELEASE_ABLE:
        messageText = IBISUtilsHandler.getLangString(key, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(), dateFormatted, tagName, userOrUserGroup, tagStateMessage,
            initial_requestor, currentUser, sender_comment);
        break;
      case TAG_NOT_RELEASE_ABLE:
        messageText = IBISUtilsHandler.getLangString(key, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(), dateFormatted, tagName, userOrUserGroup, tagStateMessage,
            initial_requestor, currentUser, sender_comment);
        break;
      default:
        break;

    }

    sendMessage(receiverMail, newTagState, ph, subjectText, messageText);

    //check if a sender copy should be send
    IBISProperty from = props.get(ServerConfiguration.MonitoringSMTPEmailAddress);
    // The copy reuses the same handler with only the receiver replaced, so subject, body and SMTP
    // settings are identical.
    if (from != null && StringUtil.isSet(from.getStringValue())) {
      receiverMail = from.getStringValue();
      ph.setProperty("receiverEmailAddress", receiverMail);

      sendMessage(receiverMail, newTagState, ph, subjectText, messageText);
    }
  }

  /**
   * Sends one mail through a MailConnector run by a PluginExecutor, with the subject MIME-encoded
   * and the body encoded in ISO-8859-1. Any failure is traced and rethrown with a message key that
   * tells an apply-for-release request apart from other states.
   */
  private static void sendMessage(String receiverMail, TagReleaseState newTagState, IBISPropertyHandler ph, String subjectText, String messageText) throws VelnonexException {
    try {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("notifyRevisionByEmail - Trying to send to:" + receiverMail + " message:\n" + messageText);
      }

      //mail out
      ph.setProperty("messageSubject", MimeUtility.encodeText(subjectText, "ISO-8859-1", null));
      PluginExecutor exec = new PluginExecutor(new MailConnector());
      exec.setPrimaryInputStream(new ByteArrayInputStream(messageText.getBytes("ISO-8859-1")));
      exec.setModulePropertyHandler(ph);
      exec.execute();
    } catch (Throwable t) {
      Tracer.error("Error Send Revision Email - newTagState:" + newTagState, t);
      if (newTagState.equals(TagReleaseState.TAG_APPLY_FOR_RELEASE)) {
        throw new VelnonexException("Revision.ErrorMessage.EmailSendError.TAG_APPLY_FOR_RELEASE", t);
      } else {
        throw new VelnonexException("Revision.ErrorMessage.EmailSendError", t);
      }
    }
  }

  public static void addToAuditLog(String tagName, String userOrUserGroup, TagReleaseState newTagState, String message, String requestor, String su_user, boolean result) {
    IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("Revision.MoniAuditLog." + newTagState, "Tag - " + tagName + " @" + userOrUserGroup, System.currentTimeMillis(), result, message,
        requestor, su_user);
  }

  // builds an XPath string literal for any value, including values with quotes
  private static String toXPathLiteral(String value) {
    // String.valueOf turns null into the text null, so a null value yields 'null'.
    String text = String.valueOf(value);
    // Example: abc becomes 'abc', and it's becomes "it's".
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }
    // With both quote kinds present, each single quote becomes a separate "'" piece, e.g. a'b"c
    // becomes concat('a',"'",'b"c').
    return "concat('" + text.replace("'", "',\"'\",'") + "')";
  }
}
