package com.quanelix.snapserv.servlet;

import java.util.Hashtable;

/**
 * AnnotationLayer contains annotation macro data in the form of a byte[], along with some gettable state info and a
 * few general methods.
 */
public class AnnotationLayer {
    public final static Object PROPERTIES_KEY_PERMISSIONS_ENTITIES = "permissionsEntities";
    public final static Object PROPERTIES_KEY_REDACTION_FLAG = "redactionFlag";
    public final static Object PROPERTIES_KEY_PERMISSION_LEVEL = "permissionLevel";

    private byte[] data;
    private String documentId;
    private String layerName;
    private boolean mNew = false;
    private boolean mModified = false;
    private String layerObjectId;
    private Hashtable properties;
    private int pageSpecificIndex = -1;

    public int getPageSpecificIndex() {
        return pageSpecificIndex;
    }

    public void setPageSpecificIndex(int psIndex) {
        this.pageSpecificIndex = psIndex;
    }

    /**
     * Gets the bytes of this annotation. An annotation is a macro representing one or more layers of SNOW rastered
     * objects and markups.
     *
     * @return avector of combined layers as a byte array.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the bytes of this annotation. An annotation is a macro representing one or more layers of SNOW rastered
     * objects and markups.
     *
     * @param data a vector of combined layers as a byte array to set as this annotation.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Gets the document ID to which this annotation data is associated
     *
     * @return the document ID
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Sets the document ID to which this annotation is associated
     *
     * @param documentId the document ID
     */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * Gets the annotation ID this layer is part of. The name corresponds to a different logical annotation group
     * within the scope of the document.
     *
     * @return the annotation id, or logical group name within the scope of the document.
     */
    public String getLayerName() {
        return layerName;
    }

    /**
     * Sets the annotation ID this layer is part of. The name corresponds to a different logical annotation group
     * within the scope of the document.
     *
     * @param layerId the ID of the annotation this layer is part of.
     */
    public void setLayerName(String layerId) {
        this.layerName = layerId;
    }

    /**
     * Returns <code>true<code> if this layer has never been saved.
     */
    public boolean isNew() {
        return mNew;
    }

    /**
     * Sets the new flag.  This should be set to <code>true</code> when the layer has not been saved.
     */
    public void setNew(boolean pNew) {
        this.mNew = pNew;
    }

    /**
     * Returns the unique layer object id.  Each layer has its own unique ID.  For example, a
     * single logical annotation might have 10 layers, each with a different object id.
     */
    public String getLayerObjectId() {
        return layerObjectId;
    }

    /**
     * Sets the layer object ID, which is a unique string identifier.
     */
    public void setLayerObjectId(String layerObjectId) {
        this.layerObjectId = layerObjectId;
    }

    /**
     * These properties are set externally. They contain info that is annotation specific and
     * independent of the layer.  An example is permissions info.
     */
    public Hashtable getProperties() {
        return properties;
    }

    /**
     * These properties are set externally. They contain info that is annotation specific and
     * independent of the layer.  An example is permissions info.
     */
    public void setProperties(Hashtable properties) {
        this.properties = properties;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean isModified) {
        this.mModified = isModified;
    }
}
