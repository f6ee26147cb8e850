package com.quanelix.snapserv.servlet;

import com.quanelix.common.utils.ClientServerIO;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Objects;

import javax.servlet.ServletConfig;

/**
 * Typically, a custom content retriever will pick what type of data to use and
 * continue to use it. Here is an example of a retriever that can get byte[]
 * data from a file or from a URL using the input that is passed in using the
 * <code>getDocumentContent()</code> method.
 */
public class FileAndURLRetriever extends FileContentHandler {

    //pass down to <param-name>baseURL</param-name> in your web.xml.
    public String baseURL = "";

    public FileAndURLRetriever() {
        super();
    }

    @Override
    public void init(ServletConfig config) throws FlexSnapSIAPIException {
        super.init(config);
        String paramBaseURL = config.getInitParameter("baseURL");
        if (paramBaseURL != null) {
            this.baseURL = paramBaseURL;
        }
    }

    @Override
    public ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException {
        //build a full URL
        String urlAppend = input.getDocumentId();
        if (baseURL.endsWith("/") && urlAppend.startsWith("/")) {
            urlAppend = urlAppend.substring(1);
        }
        String completeURL = baseURL + urlAppend;
        try {
            //without a usable baseURL the file is read; the id may not lead off its host or above its path
            URL url = new URL(completeURL), base = new URL(baseURL);
            String path = new URI(null, null, URLDecoder.decode(url.getPath(), "UTF-8"), null).normalize().getPath();
            if (!Objects.equals(url.getAuthority(), base.getAuthority()) || !path.startsWith(URLDecoder.decode(base.getPath(), "UTF-8"))) {
                throw new FlexSnapSIAPIException("document id leads outside baseURL: " + input.getDocumentId());
            }
            byte[] bytes = ClientServerIO.getURLBytes(completeURL);
            ContentHandlerResult result = new ContentHandlerResult();
            result.put(ContentHandlerResult.KEY_DOCUMENT_CONTENT, bytes);
            return result;
        } catch (MalformedURLException e) {
            return super.getDocumentContent(input);
        } catch (Throwable t) {
            throw new FlexSnapSIAPIException(t.getMessage());
        }
    }
}
