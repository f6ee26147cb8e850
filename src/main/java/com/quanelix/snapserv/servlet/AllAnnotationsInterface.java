package com.quanelix.snapserv.servlet;

/**
 * This interface supports getting all annotations for a particular document.
 * <p>A class that can get <b>all annotations for a document at once</b> should
 * implement this interface.
 * <p>Users should note that the <code>ContentHandlerResult</code>
 * object is very specific and should only contain certain keys/values. <b>If its
 * not possible to get all anotations at once, then do not implement this class.</b>
 *
 */
public interface AllAnnotationsInterface {
    /**
     * Gets all annotations for a particular document. The input contains all
     * primary components for this method. The result is returned. The result MUST BE
     * very specific. For example if there is only one annotation, then the
     * ContentHandlerResult should contain only the KEY_ANNOTATION_CONTENT,
     * KEY_ANNOTATION_ID, and KEY_ANNOTATION_DISPLAY_NAME values.
     * <p>If there is more than one annotation, then things should be different. For
     * example, these keys should be used:
     * <pre><code>KEY_ALL_ANNOTATIONS_HASH, KEY_ANNOTATION_NAMES</code></pre>
     * and the KEY_ANNOTATION_CONTENT should have a result of null.
     * <p>If there are no annotations available, return an empty array.
     *
     * @see ContentHandlerResult#KEY_ALL_ANNOTATIONS_HASH
     * @see ContentHandlerInput
     * @see ContentHandlerResult#KEY_ANNOTATION_CONTENT
     * @see ContentHandlerResult#KEY_ANNOTATION_ID
     * @see ContentHandlerResult#KEY_ANNOTATION_DISPLAY_NAME
     */
    ContentHandlerResult getAllAnnotationsForDocument(ContentHandlerInput input)
            throws FlexSnapSIAPIException;
}
