/*
 * Starts an embedded Tomcat with the project's web application so the controller has a real
 * servlet context, then runs the FO converter through the engine and checks the returned PDFs with
 * PDFBox. Setup order matters: the licence check starts first, and the web application's own
 * listener is removed before it can run. Only after Tomcat has started does the controller receive
 * the servlet context and a current user. A malformed FO document must surface as an exception
 * that carries FOP's validation message.
 */
package com.velnonex.ibis.plugins.foconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.servlets.IBISServletContextListener;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.startup.Tomcat;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FO Converter behind the licence check, with FOP's configuration from the repository
 * (/Global/System/Mapping Templates/FO Converter/fop.xconf) and the servlet context of the web
 * application as IBISRuntime.startupController hands it to the controller.
 */
class IBISFoConverterTest {

    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        BehindLicenceCheck.start();
        // the web application of src/main/webapp, deployed as IBISServerStart deploys it, less its listener
        // IBISServletContextListener, which would start the server a second time, up to the licence check
        tomcat = new Tomcat();
        // Tomcat's working files go under the build output folder instead of the current
        // directory.
        tomcat.setBaseDir(new File("target/fo-converter-tomcat").getAbsolutePath());
        Context webapp = tomcat.addWebapp("/ibis", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) webapp.getJarScanner()).setScanClassPath(false);
        // At CONFIGURE_START the configuration has already registered the application listeners,
        // but Tomcat has not yet called them, so removing the listener here means it never runs.
        webapp.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                webapp.removeApplicationListener(IBISServletContextListener.class.getName());
            }
        });
        tomcat.start();
        // This is set after the start so the controller gets the context of the running web
        // application.
        IBISController.getInstance().setServletContext(webapp.getServletContext()); // IBISRuntime.startupController
        // The user is stored in per-thread data, so it applies to runs made on this test thread.
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("root"); // as the engine runs a workflow
    }

    @AfterAll
    static void stop() throws Exception {
        // Tomcat is torn down in lifecycle order: first stopped, then destroyed.
        tomcat.stop();
        tomcat.destroy();
    }

    private static byte[] convert(String fo) throws Exception {
        return EngineRun.run(IBISFoConverter.class, new IBISPropertyHandler(), fo.getBytes(StandardCharsets.UTF_8)).output.toByteArray();
    }

    @Test
    void foDocumentsBecomePdfAndABrokenOneIsRefused() throws Exception {
        // %s is the only placeholder and takes the block's text. A single page master and one
        // short block give a document of exactly one page.
        String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set><fo:simple-page-master master-name='A4'>"
                + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
                + "<fo:flow flow-name='xsl-region-body'><fo:block>%s</fo:block></fo:flow></fo:page-sequence></fo:root>";
        for (String text : new String[] { "Invoice 4711", "Order 42" }) {
            // try-with-resources closes each loaded PDF, and the extracted text is trimmed so
            // surrounding whitespace does not count.
            try (PDDocument pdf = PDDocument.load(convert(String.format(fo, text)))) {
                assertEquals(1, pdf.getNumberOfPages());
                assertEquals(text, new PDFTextStripper().getText(pdf).trim());
            }
        }
        // An fo:block placed directly under fo:root, with no layout-master-set or page-sequence,
        // is invalid FO. The message must contain FOP's wording, and it is printed if the check
        // fails.
        VelnonexException e = assertThrows(VelnonexException.class,
                () -> convert("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:block>x</fo:block></fo:root>"));
        assertTrue(e.getMessage().contains("\"fo:block\" is not a valid child of \"fo:root\""), e.getMessage());
    }
}
