/*
 * Tests encryption of workflows and module properties. Before all tests, a random AES key and a
 * random DESede key are installed in PropertyHelper. A W3C workflow element, a dom4j properties
 * document, a global module and a saved workflows collection are then encrypted and decrypted with
 * those keys. The checks pin which parts stay readable, such as the workflow name and id, and that
 * the secret plain text never appears after encryption. One test removes the AES key and restores
 * it in finally, because the keys are static state that every test shares.
 */
package com.velnonex.ibis.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WorkflowSecurityUtilTest {

    /**
     * Runs once for the class. 16 random bytes give an AES-128 key and 24 give a three-key DESede
     * key, so no check depends on a particular key value.
     */
    @BeforeAll
    static void keys() {
        SecureRandom random = new SecureRandom();
        byte[] aes = new byte[16];
        byte[] desede = new byte[24];
        random.nextBytes(aes);
        random.nextBytes(desede);
        PropertyHelper.setSecretAesKey(new SecretKeySpec(aes, "AES"));
        PropertyHelper.setSecretKey(new SecretKeySpec(desede, "DESede"));
    }

    /**
     * Builds a fresh Workflow root with a type attribute and four child elements. Each loop pass
     * needs a new one because encryption rewrites the element in place.
     */
    private static Element workflow() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element workflow = document.createElement("Workflow");
        document.appendChild(workflow);
        workflow.setAttribute("workflowType", "technical");
        XmlW3CUtil.addNewElementIfTextIsSet(workflow, "WorkflowName", "Orders");
        XmlW3CUtil.addNewElementIfTextIsSet(workflow, "WorkflowUId", "uid-1");
        XmlW3CUtil.addNewElementIfTextIsSet(workflow, "Comment", "secret logic");
        XmlW3CUtil.addNewElementIfTextIsSet(workflow, "IsActive", "true");
        return workflow;
    }

    @Test
    void workflowIsEncryptedWithItsNameReadableAndDecryptsToTheSameContent() throws Exception {
        // Both values of the flag go through the same checks, so each encrypted form must decrypt
        // back to the original content.
        for (boolean priorTo420 : new boolean[] {false, true}) {
            Element workflow = workflow();
            WorkflowSecurityUtil.encryptWorkflow(workflow, priorTo420);

            // After encryption an EncryptedData child holds the content, while name and id stay as
            // plain elements.
            assertNotNull(XmlW3CUtil.getElementByName(workflow, "EncryptedData"));
            assertNull(XmlW3CUtil.getElementByName(workflow, "Comment"));
            assertEquals("Orders", XmlW3CUtil.getElementTextByName(workflow, "WorkflowName"));
            assertEquals("uid-1", XmlW3CUtil.getElementTextByName(workflow, "WorkflowUId"));
            // getTextContent joins the text of all descendants, so this proves the comment cannot
            // be read anywhere in the element, including the encrypted data.
            assertFalse(workflow.getTextContent().contains("secret logic"));

            WorkflowSecurityUtil.decryptWorkflow(workflow);

            // Decryption removes the EncryptedData element and puts the original children back.
            assertNull(XmlW3CUtil.getElementByName(workflow, "EncryptedData"));
            assertEquals("secret logic", XmlW3CUtil.getElementTextByName(workflow, "Comment"));
            // Exactly one WorkflowName means the plain name kept during encryption is not
            // duplicated by the decrypted copy.
            assertEquals(1, XmlW3CUtil.getElementsByName(workflow, "WorkflowName").size());
            // getElementsByTagName("*") counts descendants but not the root itself, so 4 is
            // exactly the four children built by workflow(): none added and none lost.
            assertEquals(4, workflow.getElementsByTagName("*").getLength());
            assertEquals("technical", workflow.getAttribute("workflowType"));
        }
    }

    @Test
    void modulePropertiesRoundTrip() throws Exception {
        org.dom4j.Document properties = DocumentHelper.parseText(
                "<Properties><Property name=\"password\">geheim</Property></Properties>");

        // The root keeps its name Properties, while its content is replaced by an EncryptedData
        // child.
        org.dom4j.Document encrypted = WorkflowSecurityUtil.encryptModuleProperties(properties, false);
        assertEquals("Properties", encrypted.getRootElement().getName());
        assertNotNull(encrypted.getRootElement().element("EncryptedData"));
        assertFalse(encrypted.asXML().contains("geheim"));

        // The decrypted document must have the Property text back and no EncryptedData left.
        org.dom4j.Document decrypted = WorkflowSecurityUtil.decryptModuleProperties(encrypted);
        assertEquals("geheim", decrypted.getRootElement().element("Property").getText());
        assertTrue(decrypted.getRootElement().element("EncryptedData") == null);
    }

    @Test
    void protectedModuleIsNotWrittenInPlainTextWhenItCannotBeEncrypted() throws Exception {
        GlobalModuleData module = new GlobalModuleData(new ModuleName("Pricing"), "Data Stream Modifier");
        module.setComment("secret logic");
        module.setProtected(true);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The current key is kept so the finally block can restore it for the other tests.
        SecretKey key = PropertyHelper.getSecretAesKey();
        PropertyHelper.setSecretAesKey(null);
        try {
            // Without an AES key, writing a protected module must throw IllegalStateException
            // instead of putting its comment into the document unencrypted.
            assertThrows(IllegalStateException.class, () -> module.asElement(document));
        } finally {
            PropertyHelper.setSecretAesKey(key);
        }
    }

    @Test
    void protectedWorkflowIsSavedEncryptedAndLoadsBack() throws Exception {
        // Goes through the writer and the reader. A protected workflow in a group is written to
        // bytes, the text is checked for the comment, and then it is read back from that text.
        DefaultWorkflow workflow = new DefaultWorkflow("Orders");
        workflow.setComment("secret logic");
        workflow.setProtected(true);
        workflow.setGroup(new DefaultWorkflowGroup("Shop", "technical"));
        DefaultWorkflows workflows = new DefaultWorkflows();
        workflows.addFreeWorkflow(workflow);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new DefaultWorkflowsWriter().write(workflows, saved);

        String text = saved.toString(StandardCharsets.UTF_8);
        assertFalse(text.contains("secret logic"));
        // The collection holds a single workflow, so the first one from the iterator is the saved
        // one; its comment must come back decrypted.
        I_Workflow loaded = new DefaultWorkflowsReader().read(new StringReader(text)).getWorkflows().iterator().next();
        assertEquals("secret logic", loaded.getComment());
    }
}
