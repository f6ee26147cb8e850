/*
 * Checks content handlers one by one, each built from the same init parameters a servlet reads,
 * over a shared folder of generated samples. The processor helper turns a parameter map into a
 * ServletConfig, runs it through ServletRetrievalServletConfigurator into a
 * RetrievalProcessorConfig, and wraps that in a VirtualViewerRetrievalProcessor whose handler the
 * tests call. The samples are made once per class in target/handler-documents.
 * LocalFileContentHandler.gFilePath is a static that some handlers read, so each test instance
 * records it and restoreFilePath puts it back. Two tests start small HTTP servers on free ports
 * and stop them in finally blocks.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quanelix.TestServer;
import com.quanelix.snapserv.servlet.*;
import com.sun.net.httpserver.HttpServer;

/**
 * Each content handler named by the contentHandlerClass init parameter, set up as the servlets set
 * it up, over a folder of its own. gFilePath is shared by the whole JVM, so it is put back after each.
 */
public class ContentHandlersTest {
    static File dir;
    /**
     * Set when JUnit builds the instance for each test method, so it holds the value from before
     * that test's body ran.
     */
    final String savedFilePath = LocalFileContentHandler.gFilePath;

    @BeforeClass
    public static void samples() throws Exception {
        // Made absolute so that dir + "/" and the ids built from dir are absolute paths; the
        // InputStreamContentHandler test compares such ids against gFilePath.
        dir = new File("target/handler-documents").getAbsoluteFile();
        // The result is ignored, so a folder left from an earlier run is reused and makeSamples
        // writes into it again.
        dir.mkdirs();
        TestServer.makeSamples(dir);
    }

    @After
    public void restoreFilePath() {
        LocalFileContentHandler.gFilePath = savedFilePath;
    }

    /**
     * params are flattened key/value pairs, so ("baseURL", base) sets baseURL to base. They are
     * applied after the defaults and can override them. An odd count fails on the last key. A null
     * value is stored as is, so getInitParameter returns null, the same as an unset parameter.
     */
    static VirtualViewerRetrievalProcessor processor(Class<?> handler, String... params) throws Exception {
        final Map<String, String> init = new HashMap<String, String>();
        init.put("contentHandlerClass", handler.getName());
        init.put("filePath", dir + "/");
        for (int i = 0; i < params.length; i += 2)
            init.put(params[i], params[i + 1]);
        ServletConfig config = new ServletConfig() {
            public String getServletName() { return "handlerTest"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return init.get(name); }
            public Enumeration<String> getInitParameterNames() { return Collections.enumeration(init.keySet()); }
        };
        RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
        new ServletRetrievalServletConfigurator().readParameters(new ServletConfigParameterReader(config), rpConfig);
        // The name carries the handler's simple name, for example
        // "handlerTest-TableLookupContentHandler".
        return new VirtualViewerRetrievalProcessor("handlerTest-" + handler.getSimpleName(), rpConfig);
    }

    @Test
    public void metadataReachesTheGetImageHeaders() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read from the first connector
        // only after start.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder("MetadataResponseServer", ResponseServer.class);
        holder.setInitParameter("contentHandlerClass", MetadataFileContentHandler.class.getName());
        holder.setInitParameter("filePath", dir + "/");
        context.addServlet(holder, "/ResponseServer");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
                    + "/ResponseServer?action=getImage&documentId=sample.tif&clientInstanceId=c1&pageIndex=0").openConnection();
            assertEquals(200, c.getResponseCode());
            // sample.tif has two pages. The handler's metadata fields come back as headers
            // prefixed METADATA, and metadataKeys lists those header names separated by commas.
            assertEquals("2", c.getHeaderField("totalPages"));
            assertEquals("red", c.getHeaderField("METADATAfield1"));
            assertEquals("45", c.getHeaderField("METADATAfield4"));
            assertTrue(c.getHeaderField("metadataKeys").contains("METADATAcontentClass,"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void tableLookupServesTheFileItsTableNames() throws Exception {
        VirtualViewerRetrievalProcessor p = processor(TableLookupContentHandler.class);
        // The id is looked up in the handler's table, and the name reported is that of the file it
        // maps to, not the id.
        assertEquals("sample.tif", p.getImageData("JSMITHSAMPLE", "c1", 0, 0, 1, null, null, false, null).getDocumentName());
        assertEquals(2, p.countPages("JSMITHSAMPLE", "c1", null));
    }

    @Test
    public void multiContentElementsAreOneDocumentAndSaveAsOneFile() throws Exception {
        VirtualViewerRetrievalProcessor p = processor(MultiContentElementContentHandler.class);
        // A comma-separated id joins files into one document: 2 pages of sample.tif plus 2 of
        // sample.pdf gives 4, so index 3 is the PDF's second page.
        assertEquals(4, p.countPages("sample.tif,sample.pdf", "c1", null));
        assertTrue(p.getImageData("sample.tif,sample.pdf", "c1", 0, 0, 3, null, null, false, null).getData().length > 0);

        BasicContentHandlerInput input = new BasicContentHandlerInput();
        input.setDocumentId("sample.tif,sample.pdf");
        input.setDocumentContent(new byte[] {1, 2, 3});
        // Saving the joined document writes the given bytes to one file, MultipleElements.tif, and
        // asks for a reload under the original combined id.
        ContentHandlerResult result = p.getContentHandler().saveDocumentComponents(input);
        assertEquals("sample.tif,sample.pdf", result.get("DOCUMENT_ID_TO_RELOAD"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "MultipleElements.tif").toPath()));
    }

    @Test
    public void fileAndURLRetrieverFetchesBaseURLPlusId() throws Exception {
        final byte[] pdf = Files.readAllBytes(new File(dir, "sample.pdf").toPath());
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/docs/", exchange -> {
            // Only the exact path /docs/remote-doc is served. Any other path gets 404, and a
            // length of -1 sends no body.
            boolean known = exchange.getRequestURI().getPath().equals("/docs/remote-doc");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? pdf.length : -1);
            if (known)
                exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://localhost:" + http.getAddress().getPort() + "/docs/";
            // baseURL plus the id gives /docs/remote-doc. A count of 2 shows the PDF fetched over
            // HTTP was parsed.
            assertEquals(2, processor(FileAndURLRetriever.class, "baseURL", base).countPages("remote-doc", "c1", null));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void fileAndURLRetrieverFetchesNothingOutsideBaseURL() throws Exception {
        // Collects every path the server is asked for; the test requires it to stay empty.
        final java.util.List<String> asked = new java.util.ArrayList<String>();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        try {
            String host = "http://localhost:" + http.getAddress().getPort();
            BasicContentHandlerInput input = new BasicContentHandlerInput();
            // Two cases: with no baseURL, an id that is a full URL; with a baseURL, an id that
            // climbs out of it with "../".
            for (String[] baseAndId : new String[][] {{null, host + "/secret"}, {host + "/docs/", "../secret"}}) {
                input.setDocumentId(baseAndId[1]);
                try {
                    // A new processor for each case, because baseURL is only read from init
                    // parameters.
                    processor(FileAndURLRetriever.class, "baseURL", baseAndId[0]).getContentHandler().getDocumentContent(input);
                } catch (FlexSnapSIAPIException e) {
                    // refused, or no such file: with no baseURL the id names a file
                }
            }
            assertEquals("[]", asked.toString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void dummyServesItsOneSampleWhateverTheId() throws Exception {
        // The dummy handler reads a file named 6-Pages.tif whatever the id. The two-page sample is
        // copied under that name, so the expected count is 2. REPLACE_EXISTING lets a rerun
        // overwrite the copy.
        Files.copy(new File(dir, "sample.tif").toPath(), new File(dir, "6-Pages.tif").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(2, processor(DummyContentRetriever.class).countPages("any id", "c1", null));
    }

    @Test
    public void parameterCheckReportsAMissingParameterAndServesOn() throws Exception {
        VirtualViewerRetrievalProcessor p = processor(ParameterCheckContentHandler.class);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream savedErr = System.err;
        // System.err is swapped for an autoflushing buffer to capture the report. It is put back
        // in finally so later output is not lost.
        System.setErr(new PrintStream(err, true));
        String[] ids;
        try {
            ids = p.getAvailableDocumentIds(null, null);
        } finally {
            System.setErr(savedErr);
        }
        assertTrue(err.toString().contains("parameter is null"));
        // After reporting the missing parameter, the handler still lists and serves the folder's
        // documents.
        assertTrue(Arrays.asList(ids).contains("sample.pdf"));
        assertEquals(2, p.countPages("sample.pdf", "c1", null));
    }

    @Test
    public void inputStreamHandlerReadsPathsInsideItsFolderOnly() throws Exception {
        LocalFileContentHandler.gFilePath = dir + "/"; // a client-side handler: no servlet configures it
        InputStreamContentHandler handler = new InputStreamContentHandler();
        BasicContentHandlerInput input = new BasicContentHandlerInput();
        input.setDocumentId(dir + "/sample.tif");
        assertNotNull(handler.getDocumentContent(input).get("KEY_DOCUMENT_INPUT_STREAM"));
        // The id starts with the folder's path but resolves two levels above it, so the handler
        // must refuse it rather than read pom.xml.
        input.setDocumentId(dir + "/../../pom.xml");
        try {
            handler.getDocumentContent(input);
            fail("a file outside the folder was read");
        } catch (FlexSnapSIAPIException expected) {
        }
    }
}
