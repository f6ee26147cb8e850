package com.quanelix.clientcontentserver;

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
import java.util.Vector;

/**
 * A hands-on implementation of fetching annotations from disk for a document.
 * 
 * It assumes the annotation files are stored on disk next to the document and
 * end with .ann, and gives full permissions on all of the annotations.
 * 
 * 
 */
public class LocalAnnotationRetriever {

	private AnnotationLayerModelData[] getAnnotationModelViaNames(
			String documentId, String clientInstanceId, int totalPages)
			throws FlexSnapSIAPIException {
		// Get annotations here
		String[] annotationIds = getAnnotationIds(documentId);

		AnnotationLayerModelData[] arrayAnnModels = new AnnotationLayerModelData[annotationIds.length];
		for (int annIndex = 0; annIndex < annotationIds.length; annIndex++) {

			// For each annotation layer, read the bytes of its file.
			String annotationId = annotationIds[annIndex];
			byte[] annBytes = getAnnotationContent(documentId, annotationId);
			try {
				AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();

				annLayerModel.setAnnotationId(annotationId);
				annLayerModel.setDeletable(true);
				annLayerModel.setRedaction(false);
				annLayerModel.setPermissionsEntities(null);
				annLayerModel.setPermissionLevel(PermissionLevels.PERM_DELETE);
				AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
				for (int iPage = 0; iPage < totalPages; ++iPage) {
					FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes,
							iPage);
					annPresenceArray[iPage] = new SnowAnnAnnotationPresence(
							snowAnn);
				}
				annLayerModel.annPresenceArray = annPresenceArray;
				arrayAnnModels[annIndex] = annLayerModel;
			} catch (Throwable t) {
				Logger.getInstance().printStackTrace(t);
			}

		}
		return arrayAnnModels;

	}

	public String[] getAnnotationIds(String documentId) {
		Vector vAnnotationIds = new Vector();
		String pathToFile = documentId.substring("file://".length());

		File documentFile = new File(pathToFile);
		File documentFolder = documentFile.getParentFile();
		String[] files = documentFolder.list();
		int nameBegin = 0;
		int nameEnd = 0;
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i];
			// Skip the document itself and files that do not start with the
			// document name
			if (fileName.equals(documentFile.getName())
					|| fileName.indexOf(documentFile.getName()) != 0) {
				// do nothing here
			} else if (!fileName.endsWith(".ann")) {
				// Make sure the file contains the document Id and ends with
				// ".ann"
			} else {
				nameBegin = documentFile.getName().length() + 1;
				nameEnd = fileName.lastIndexOf(".ann");
				if (fileName.indexOf("-redactionBurn") != -1) {
					nameEnd = fileName.lastIndexOf("-redactionBurn");
				} else if (fileName.indexOf("-redactionEdit") != -1) {
					nameEnd = fileName.lastIndexOf("-redactionEdit");
				}

				String annotationId = fileName.substring(nameBegin, nameEnd);
				vAnnotationIds.addElement(annotationId);
			}
			if (fileName.equals(documentFile.getName() + ".redactions.xml")) {
				vAnnotationIds.addElement("**Redactions**");
			}
		}

		String[] arrayAnnotationIds = new String[vAnnotationIds.size()];

		for (int i = 0; i < arrayAnnotationIds.length; i++) {
			arrayAnnotationIds[i] = (String) vAnnotationIds.elementAt(i);
		}

		return arrayAnnotationIds;
	}

	public byte[] getAnnotationContent(String documentId, String annotationId) {
		try {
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
			byte[] bytes = ClientServerIO.getFileBytes(file);
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	protected static FlexSnapSISnowAnn readPageLayerAnn(byte[] layerbytes,
			int pageIndex) {
		FlexSnapSISnowAnn pageLayerAnn = new FlexSnapSISnowAnn();
		pageLayerAnn.SANN_read_ann(new DataInputStream(
				new ByteArrayInputStream(layerbytes)), pageIndex);
		pageLayerAnn.EnableProperties = true;
		pageLayerAnn.EnableEditText = true;

		if (pageLayerAnn.ann_fcs != null)
			return pageLayerAnn;
		else {
			return null;
		}
	}

}
