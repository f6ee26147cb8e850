package com.quanelix.io;

import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.AnnotationPresence;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.SnowAnnAnnotationPresence;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Utiltity class that can retrieve server side annotations.
 */
public class LocalAnnotationRetriever {

    /**
     * Retrieves all local annotations for a file.
     *
     * @param documentId - the id of the document, a "file://" reference.
     * @param totalPages - the total page count on the document.
     * @throws FlexSnapSIAPIException if something goes wrong while getting the bytes of server side annotations.
     */
    public static AnnotationLayerModelData[] getLocalAnnoationData(String documentId, String clientInstanceId, int totalPages) throws FlexSnapSIAPIException {
        String[] annotationIds = getAnnotationIds(documentId);
        AnnotationLayerModelData[] arrayAnnModels = new AnnotationLayerModelData[annotationIds.length];
        for (int layerIndex = 0; layerIndex < annotationIds.length; layerIndex++) {
            String annotationId = annotationIds[layerIndex];
            byte[] annBytes = getAnnotationContent(documentId, annotationId);
            try {
                AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();
                annLayerModel.setAnnotationId(annotationId);
                annLayerModel.setDeletable(true);
                annLayerModel.setRedaction(false);
                annLayerModel.setPermissionsEntities(null);
                annLayerModel.setPermissionLevel(PermissionLevels.PERM_DELETE);
                AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes, pageIndex);
                    annPresenceArray[pageIndex] = new SnowAnnAnnotationPresence(snowAnn);
                }
                annLayerModel.annPresenceArray = annPresenceArray;
                arrayAnnModels[layerIndex] = annLayerModel;
            } catch (Throwable t) {
                Logger.getInstance().printStackTrace(t);
            }
        }
        return arrayAnnModels;
    }

    /**
     * @param documentId - the documentId of the image that should be attached to this annotation.
     * @return the annotation ids associated with the document if there are any.There is exactly one annotation for
     *         each temporary redaction the user creates. The filename of the annotation ends with "-redactionEdit.ann"
     *         or "-redactionBurn.ann".
     */
    public static String[] getAnnotationIds(String documentId) {
        Vector vAnnotationIds = new Vector();
        //try local file.ann
        String pathToFile = documentId.substring("file://".length());
        File documentFile = new File(pathToFile);
        File documentFolder = documentFile.getParentFile();
        String[] files = documentFolder.list();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            if (!fileName.equals(documentFile.getName()) && fileName.indexOf(documentFile.getName()) == 0) {
                if (fileName.endsWith(".ann")) {
                    int nameBegin = documentFile.getName().length() + 1; //+1 for "."
                    int nameEnd = fileName.lastIndexOf(".ann");
                    //redaction handling
                    if (fileName.indexOf("-redactionBurn") != -1) {
                        nameEnd = fileName.lastIndexOf("-redactionBurn");
                    } else if (fileName.indexOf("-redactionEdit") != -1) {
                        nameEnd = fileName.lastIndexOf("-redactionEdit");
                    }
                    String annotationId = fileName.substring(nameBegin, nameEnd);
                    vAnnotationIds.addElement(annotationId);
                }
            }
            if (fileName.equals(documentFile.getName() + ".redactions.xml")) {
                vAnnotationIds.addElement("**Redactions**");
            }
        }
        String[] arrayAnnotationIds = new String[vAnnotationIds.size()];
        for (int i = 0; i < arrayAnnotationIds.length; i++) {
            arrayAnnotationIds[i] = (String)vAnnotationIds.elementAt(i);
        }
        return arrayAnnotationIds;
    }

    /**
     * Gets the bytes of a .ann file (or of its -redactionEdit or -redactionBurn file), or of the .redactions.xml file for the "**Redactions**" layer.
     *
     * @param documentId   id of the document. This is a "file://" reference.
     * @param annotationId the id of the annotation
     * @return the raw bytes of the serialized annotation macro, or null if they can't be read.
     */
    public static byte[] getAnnotationContent(String documentId, String annotationId) {
        try {
            //try local file.ann
            String pathToFile = documentId.substring("file://".length());
            String pathToAnn = pathToFile + "." + annotationId + ".ann";
            if (annotationId.equals("**Redactions**")) {
                pathToAnn = pathToFile + ".redactions.xml";
            }
            File file = new File(pathToAnn);
            // a layer saved as a redaction is kept in its edit or burn file
            if (!file.exists()) {
                file = new File(pathToFile + "." + annotationId + "-redactionEdit.ann");
            }
            if (!file.exists()) {
                file = new File(pathToFile + "." + annotationId + "-redactionBurn.ann");
            }
            File documentFolder = new File(pathToFile).getAbsoluteFile().getParentFile();
            if (!isInFolder(file, documentFolder)) {
                return null;
            }
            byte[] bytes = ClientServerIO.getFileBytes(file);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks that a file lies directly inside the given folder.
     */
    private static boolean isInFolder(File file, File folder) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null || folder == null) {
            return false;
        }
        return parent.getCanonicalFile().equals(folder.getCanonicalFile());
    }

    /**
     * Reads a .ann file for a page layer. A document annotation file (.ann) can be made up of a single layer or
     * many layers.
     *
     * @param layerbytes - the bytes of the annotation macro represnting this layer.
     * @param pageIndex  - the page index.
     * @return the Annotation fields for this page layer.
     */
    protected static FlexSnapSISnowAnn readPageLayerAnn(byte[] layerbytes, int pageIndex) {
        FlexSnapSISnowAnn pageLayerAnn = new FlexSnapSISnowAnn();
        pageLayerAnn.SANN_read_ann(new DataInputStream(new ByteArrayInputStream(layerbytes)), pageIndex);
        pageLayerAnn.EnableProperties = true;
        pageLayerAnn.EnableEditText = true;
        if (pageLayerAnn.ann_fcs != null) {
            return pageLayerAnn;
        } else {
            return null;
        }
    }

    /**
     * Gets an sinigle page of an annotation. This method operates on an entire logical annotation and returns the
     * sepcifically requested page.
     *
     * @param documentId   - the id for the image
     * @param annotationId - the id for the annotation
     * @param pageIndex    - the page index within the image
     * @return the Annotation object.
     */
    public static FlexSnapSISnowAnn getSinglePageAnnotation(String clientInstanceId,
            String documentId, String annotationId, int pageIndex) {
        try {
            byte[] annBytes = getAnnotationContent(documentId, annotationId);
            FlexSnapSISnowAnn ann = readPageLayerAnn(annBytes, pageIndex);
            return ann;
        } catch (Throwable t) {
            Logger.getInstance().printStackTrace(t);
            return null;
        }
    }

}
