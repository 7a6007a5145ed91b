/*
 * Builds a modification notification for a workflow and checks the XML that NotificationSerializer
 * writes for it. The shared setup starts the server environment once. The test stores a
 * two-version history for the workflow so the notification can report its newest version.
 */
package com.velnonex.ibis.server.modelchange.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationSerializer;
import com.velnonex.ibis.server.workflow.WorkflowName;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The model change notifications, as NotificationSerializer writes them for an event. */
class NotificationTest {

  /**
   * Runs once for the class, before any test.
   */
  @BeforeAll
  static void start() throws Exception {
    BehindLicenceCheck.start();
  }

  @Test
  void aModifyNotificationNamesTheChangedEntity() {
    VersionHistory history = new VersionHistory(); // a workflow saved twice
    history.addVersion(new Version("1", "", "root", "", ""));
    history.addVersion(new Version("2", "", "root", "", ""));
    // The history is stored under the workflow name "Orders", the same object name the
    // notification parameter carries.
    ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().setWorkflowVersionHistory(new WorkflowName("Orders"), history);
    // A modification event on "Orders" by root. The remaining parameter fields are left null.
    Notification notification = Notification.valueOf(new NotificationParameter("WorkflowEvent", "ObjectModification",
        "Orders", null, "root", null, null, null, null));
    Document doc = NotificationSerializer.toXML(notification);
    // The newest stored version, "2", is expected as the notification's new version. The
    // document's XML is shown on failure.
    assertEquals("2", doc.valueOf("/Notification/NewVersion/text()"), doc.asXML());
    assertEquals("Orders", doc.valueOf("/Notification/Name"), doc.asXML());
  }
}
