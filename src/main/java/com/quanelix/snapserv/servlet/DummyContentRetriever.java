/*
 * Answers every document request with the same file, "6-Pages.tif" under gFilePath, whatever the
 * document id. init runs the parent's setup first, then reads an optional baseURL parameter.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.common.utils.ClientServerIO;

import java.io.File;
import java.net.MalformedURLException;

import javax.servlet.ServletConfig;

public class DummyContentRetriever extends FileContentHandler {

    //pass down to <param-name>baseURL</param-name> in your web.xml.
    public String baseURL = "";

    public DummyContentRetriever() {
        super();
    }

    @Override
    public void init(ServletConfig config) throws FlexSnapSIAPIException {
        super.init(config);
        String paramBaseURL = config.getInitParameter("baseURL");
        // Without the parameter the empty default stays.
        if (paramBaseURL != null) {
            this.baseURL = paramBaseURL;
        }
    }

    @Override
    public ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException {
        try {
            // The name is joined to gFilePath by plain concatenation, with no separator added.
            File hardFile = new File(gFilePath + "6-Pages.tif");
            byte[] bytes = ClientServerIO.getFileBytes(hardFile);

            ContentHandlerResult result = new ContentHandlerResult();


            result.put(ContentHandlerResult.KEY_DOCUMENT_CONTENT, bytes);
            return result;
        } catch (MalformedURLException e) {
            // A malformed URL defers to the parent handler; any other failure is rethrown with
            // only its message, dropping the original cause.
            return super.getDocumentContent(input);
        } catch (Throwable t) {
            throw new FlexSnapSIAPIException(t.getMessage());
        }

    }

}
