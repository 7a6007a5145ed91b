/*
 * Builds a Communication Cloud module whose properties hold PartnerManagementSettings, with the
 * referencable technical workflows and one partner referencing them. It then checks which AS4
 * settings AS4PartnerManagementSettingUtils returns for that module, and with which workflow name
 * and URL.
 */
package com.velnonex.ibis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AS4PartnerManagementSettingUtilsTest {

  /** A partner with two AS4 technical workflows gets each workflow's own protocol settings. */
  @Test
  void eachReferencedWorkflowKeepsItsProtocolSettings() {
    ListProperty referencable = new ListProperty("ReferencableTWFs");
    ListProperty referenced = new ListProperty("ReferencedTWFs");
    // Each id gives a referencable workflow, Twf1 or Twf2, that shares module 9. It also gives a
    // reference with the same referencableTWFId, protocol AS4 and a ProtocolSettings map holding a
    // Url that ends in the id.
    for (String id : new String[] { "1", "2" }) {
      MapProperty twf = new MapProperty("Twf" + id);
      twf.setAttribute("id", id);
      twf.setAttribute("moduleId", "9");
      referencable.addProperty(twf);
      MapProperty reference = new MapProperty("ReferencedTWF", new MapProperty("ProtocolSettings", new StringProperty("Url", "http://host/" + id)));
      reference.setAttribute("referencableTWFId", id);
      reference.setAttribute("protocol", "AS4");
      referenced.addProperty(reference);
    }
    // The partner holds its Fields map and the list of references; the partner list and the
    // referencable list sit side by side in the one settings map.
    MapProperty partner = new MapProperty("Partner", new MapProperty("Fields", new StringProperty("Id", "p")), referenced);
    ListProperty partners = new ListProperty("Partners");
    partners.addProperty(partner);
    IBISPropertyHandler cloudProperties = new IBISPropertyHandler();
    cloudProperties.setProperty(new MapProperty("PartnerManagementSettings", referencable, partners));
    WorkflowModuleData cloud = new WorkflowModuleData("Cloud", "Communication Cloud");
    cloud.setWFModulePropertyHandler(cloudProperties);

    List<String> urls = new AS4PartnerManagementSettingUtils().getAllAS4PartnerManagementSettings(cloud).stream()
        .map(setting -> setting.getRefWorkflowName() + " " + setting.getModuleProperties().get("Url").getStringValue())
        .collect(Collectors.toList());

    // Each setting's workflow name and Url must come from the reference with its own id, in list
    // order: Twf1 with the URL ending in 1 and Twf2 with the URL ending in 2.
    assertEquals(List.of("Twf1 http://host/1", "Twf2 http://host/2"), urls);
  }
}
