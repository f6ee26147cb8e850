/*
 * Starts the web application lazily on the first call to url(), which every other helper goes
 * through, so any helper can be the first. The static fields base and docs hold that state for the
 * rest of the JVM. The method is synchronized, so concurrent first callers start a single server.
 * get and send then make plain HttpURLConnection requests and return the raw body. makeSamples
 * writes the fixture files.
 */
package com.quanelix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml joins it, started once per test JVM in embedded Jetty on a free
 * port, over a documents folder of its own (target/test-documents) that holds a two-page TIFF
 * (sample.tif) and a two-page PDF with text (sample.pdf). An override descriptor points the
 * servlets' folders and AjaxServletHTTP's servletURL at the test's own.
 */
public class TestServer {
    /**
     * Stays null until a start has succeeded; once set, later url() calls return it without
     * starting anything.
     */
    private static String base;
    private static File docs;

    public static synchronized String url() throws Exception {
        if (base == null) {
            docs = new File("target/test-documents").getAbsoluteFile();
            File tmp = new File("target/test-tmp").getAbsoluteFile();
            docs.mkdirs();
            tmp.mkdirs();
            // Empties the folder left over from earlier runs, so that document listings see only
            // the samples written next.
            for (File f : docs.listFiles())
                f.delete();
            makeSamples(docs);
            int port;
            // Port 0 lets the OS pick a free port. The socket is closed again so that Jetty can
            // bind the same number.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // Each row is servlet name, init-param name and value. servletURL is the base URL of
            // this same server, so AjaxServletHTTP calls back into it.
            String[][] params = {
                {"ResponseServer", "filePath", docs + "/"}, {"ResponseServer", "preferencesPath", docs + "/"},
                {"RequestServer", "tmpDir", tmp + "/"},
                {"AjaxServlet", "filePath", docs + "/"}, {"AjaxServlet", "preferencesPath", docs + "/"},
                {"AjaxServlet", "tmpDir", tmp + "/"},
                {"AjaxServletHTTP", "servletURL", "http://localhost:" + port}};
            // The override descriptor is merged over web.xml, so only the init params listed here
            // change. The values go in unescaped, so the paths must hold no XML markup characters.
            StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
            for (String[] p : params)
                xml.append("<servlet><servlet-name>").append(p[0]).append("</servlet-name><init-param><param-name>")
                   .append(p[1]).append("</param-name><param-value>").append(p[2]).append("</param-value></init-param></servlet>");
            File override = new File(tmp, "override-web.xml");
            Files.write(override.toPath(), xml.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));
            Server server = new Server(port);
            // The path is relative to the working directory, so the tests must run from the
            // project root.
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setOverrideDescriptor(override.getPath());
            server.setHandler(context);
            server.start();
            // A servlet that fails to initialise does not make start() throw; it leaves the
            // context unavailable. This check turns that into an exception that carries the cause.
            if (!context.isAvailable())
                throw new IllegalStateException("web application did not start", context.getUnavailableException());
            // Set only after a successful start, so a failed start leaves base null and the next
            // call tries again.
            base = "http://localhost:" + port;
        }
        return base;
    }

    /** The documents folder the servlets read. */
    public static File documents() throws Exception {
        // Called only for its side effect of setting docs.
        url();
        return docs;
    }

    /** GET path (with its query) from the server; the body, whatever the status. */
    public static byte[] get(String pathAndQuery) throws Exception {
        return send(pathAndQuery, null);
    }

    /** POST body to path; the reply body, whatever the status. */
    public static byte[] send(String pathAndQuery, byte[] body) throws Exception {
        // The path is appended as is: it must begin with "/" and already be URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + pathAndQuery).openConnection();
        // A null body leaves the connection as a GET; a body makes it a POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream throws for a status of 400 or more, so error replies are read from the
        // error stream instead. That stream can be null, hence the check below.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                bytes.write(buf, 0, n);
            in.close();
        }
        return bytes.toByteArray();
    }

    public static String getString(String pathAndQuery) throws Exception {
        // Decoded as UTF-8 whatever Content-Type the reply declares.
        return new String(get(pathAndQuery), StandardCharsets.UTF_8);
    }

    /** Writes sample.tif (two G4 pages, "TIFF page 1/2") and sample.pdf (two pages of text) into dir. */
    public static void makeSamples(File dir) throws Exception {
        // Takes the first registered TIFF writer; with none, next() throws NoSuchElementException.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(dir, "sample.tif"))) {
            w.setOutput(out);
            // prepareWriteSequence, writeToSequence for each page and endWriteSequence together
            // produce one multi-page file.
            w.prepareWriteSequence(null);
            for (int p = 1; p <= 2; p++) {
                // CCITT T.6 (G4) compression accepts only bilevel images, hence the 1-bit
                // TYPE_BYTE_BINARY.
                BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_BINARY);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 850, 1100);
                g.setColor(Color.BLACK);
                g.setFont(new Font("SansSerif", Font.BOLD, 60));
                g.drawString("TIFF page " + p, 100, 200);
                g.dispose();
                ImageWriteParam param = w.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("CCITT T.6");
                w.writeToSequence(new IIOImage(img, null, null), param);
            }
            w.endWriteSequence();
        }
        try (PDDocument doc = new PDDocument()) {
            // Page 1 holds "invoice" for the search test. "the" appears twice on page 1 ("of the",
            // "with the") and once on page 0.
            String[][] text = {{"The quick brown fox", "jumps over the lazy dog"}, {"Second page of the sample", "with the word invoice here"}};
            for (String[] lines : text) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    // PDF coordinates run up from the bottom-left corner in points. The first line
                    // sits at 72,700 and each line moves 36 points down, so the second is at y
                    // 664.
                    cs.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -36);
                    }
                    cs.endText();
                }
            }
            doc.save(new File(dir, "sample.pdf"));
        }
    }
}
