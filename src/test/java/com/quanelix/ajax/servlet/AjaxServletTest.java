package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.quanelix.TestServer;

/** The AJAX servlet's actions, over HTTP, against the web application as web.xml joins it. */
public class AjaxServletTest {

    @Test
    public void documentListNamesTheFolder() throws Exception {
        JSONArray list = new JSONObject(TestServer.getString("/AjaxServlet?action=getDocumentList")).getJSONArray("documentList");
        assertEquals("[\"sample.pdf\",\"sample.tif\"]", sorted(list));
    }

    static String sorted(JSONArray a) {
        java.util.List<Object> l = a.toList();
        java.util.Collections.sort(l, (x, y) -> x.toString().compareTo(y.toString()));
        return new JSONArray(l).toString();
    }
}
