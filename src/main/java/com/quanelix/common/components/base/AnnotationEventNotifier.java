package com.quanelix.common.components.base;

/**
 * Receives audit notices of annotation events, e.g. "Create Layer".
 */
public interface AnnotationEventNotifier {

	public void annotationAudit(String command, String documentId, String pageIndex, String layerName);
}
