// Stand-in for the imaging library's stamp data source (package Snow): implemented by the client protocol layer.
package Snow;

public interface CustomStampDataRetriever {
    CustomStampData getStampData(String sessionID, String documentId, String status);
}
