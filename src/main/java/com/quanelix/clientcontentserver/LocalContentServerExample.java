/*
 * Runs the content server inside one program, without a servlet. It builds a retrieval processor
 * and a saving processor from one Properties-backed reader, and the saving processor is linked to
 * the retrieval processor by name through a shared static table. It then lists the folder's
 * documents with their page count and rendered first page. Finally it saves a one-note layer on
 * the first document by sorted id and reads its layers back through two retrievers. The filePath
 * setting always comes from the command-line folder, never from the settings file.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.Snowbnd;

import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The content server inside a client, with no servlet: settings through a ContentServerParameterReader,
 * the retrieval processor RetrievalProcessorConfigurator builds over a documents folder (its default
 * handler, LocalFileContentHandler), the saving processor over it, and LocalAnnotationRetriever to
 * read a saved layer back.
 *
 * Usage: LocalContentServerExample documentsFolder [settings.properties]
 */
public class LocalContentServerExample {

	/**
	 * The same constant names the retrieval processor and is the value stored under SAVING_NAME in
	 * the saving processor's name table.
	 */
	static final String RETRIEVAL_NAME = "LocalRetrieval";
	static final String SAVING_NAME = "LocalSaving";
	/**
	 * Client id passed with every retrieval, saving and layer-model call in this example.
	 */
	static final String CLIENT = "example-client";

	/** The settings of an embedding program, read from Properties. */
	public static class PropertiesParameterReader implements ContentServerParameterReader {
		private Properties mProperties;

		public PropertiesParameterReader(Properties properties) {
			mProperties = properties;
		}

		public String getParameter(String param) {
			return mProperties.getProperty(param);
		}

		/**
		 * A missing setting gives def; a value that is not an integer, e.g. "ten", throws
		 * NumberFormatException instead of falling back.
		 */
		public int parseIntParam(int def, String param) {
			String value = getParameter(param);
			return value == null ? def : Integer.parseInt(value);
		}

		public double parseDoubleParam(double def, String param) {
			String value = getParameter(param);
			return value == null ? def : Double.parseDouble(value);
		}

		public boolean parseBooleanParam(boolean def, String param) {
			String value = getParameter(param);
			// Only "true", in any case, gives true; any other present value, e.g. "yes", gives
			// false rather than the default.
			return value == null ? def : Boolean.valueOf(value).booleanValue();
		}

		public String parseStringParam(String defaultValue, String parameterName) {
			String value = getParameter(parameterName);
			return value == null ? defaultValue : value;
		}

		/**
		 * Resolved by Class.getResourceAsStream against this nested class, so a path without a
		 * leading slash is relative to the com/quanelix/clientcontentserver package.
		 */
		public InputStream getResourceAsStream(String pathname) {
			return getClass().getResourceAsStream(pathname);
		}

		public URL getResource(String pathname) {
			return getClass().getResource(pathname);
		}
	}

	/** The retrieval processor over the folder the filePath setting names. */
	public static VirtualViewerRetrievalProcessor createRetrievalProcessor(ContentServerParameterReader reader) {
		RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
		// readParameters fills rpConfig in place from the reader, and the processor is built only
		// after that.
		new RetrievalProcessorConfigurator().readParameters(reader, rpConfig);
		return new VirtualViewerRetrievalProcessor(RETRIEVAL_NAME, rpConfig);
	}

	/** The saving processor, saving through the retrieval processor's content handler. */
	public static VirtualViewerLocalSavingProcessor createSavingProcessor(ContentServerParameterReader reader) {
		UploadProcessorConfig upConfig = new UploadProcessorConfig();
		UploadProcessorConfigurator.readParameters(reader, upConfig);
		// The table is static and shared: it is created on first use, and a second call replaces
		// the SAVING_NAME entry with the same value.
		if (VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash == null)
			VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash = new Hashtable();
		// The entry is in place before the saving processor is built, mapping its name to the
		// retrieval processor's name.
		VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash.put(SAVING_NAME, RETRIEVAL_NAME);
		return new VirtualViewerLocalSavingProcessor(SAVING_NAME, upConfig);
	}

	/** Saves a layer holding one sticky note with the given text on the first page of the document. */
	public static void saveNoteLayer(VirtualViewerRetrievalProcessor retrieval, VirtualViewerLocalSavingProcessor saving,
			String documentId, String layerName, String text) throws Exception {
		DocumentModel model = new DocumentModel(documentId);
		// Sizes the model by the page count the retrieval processor reports; the layer below is
		// attached to page index 0.
		model.basicInitialize(CLIENT, true, retrieval.countPages(documentId, CLIENT, null), retrieval, null);
		model.setAnnotationsModified(true);
		// The note's box below is 300 wide (x 100 to 400) and 100 high (y 300 to 400) within the
		// 850 by 1100 size passed here.
		FlexSnapSISnowAnn ann = new FlexSnapSISnowAnn(850, 1100);
		ann.ann_fcs = new ANN_GRAPHIC_STRUCT();
		ann.ann_fcs.graphic_id = 9; // sticky note
		ann.ann_fcs.rc.left = 100;
		ann.ann_fcs.rc.top = 300;
		ann.ann_fcs.rc.right = 400;
		ann.ann_fcs.rc.bottom = 400;
		ann.ann_fcs.text = text;
		ann.setModified(true);
		// Creates the layer in the model's layer manager with PERM_DELETE. Page 0 then gets an
		// AnnotationPageLayer wrapping the note, and saveAnnotations writes the whole model under
		// CLIENT.
		AnnotationLayerInfo layer = model.getLayerManager().addNew(layerName, false, BasicContentHandlerInterface.PERM_DELETE, model);
		model.getPageData(0).addAnnotationPageForLayer(layer, new AnnotationPageLayer(ann));
		saving.saveAnnotations(model, CLIENT, null);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: LocalContentServerExample documentsFolder [settings.properties]");
			return;
		}
		File folder = new File(args[0]).getAbsoluteFile();
		Properties settings = new Properties();
		// Set before the optional file is loaded, so a logLevel in that file replaces it.
		settings.setProperty("logLevel", "SEVERE");
		if (args.length > 1) {
			InputStream in = new FileInputStream(args[1]);
			settings.load(in);
			in.close();
		}
		// Set after loading, so the command-line folder wins over any filePath in the file, with a
		// separator appended, e.g. /data/docs becomes /data/docs/.
		settings.setProperty("filePath", folder.getPath() + File.separator);
		ContentServerParameterReader reader = new PropertiesParameterReader(settings);

		VirtualViewerRetrievalProcessor retrieval = createRetrievalProcessor(reader);
		VirtualViewerLocalSavingProcessor saving = createSavingProcessor(reader);

		String[] ids = retrieval.getAvailableDocumentIds(CLIENT, null);
		// Sorted so the listing, and the choice of ids[0] below, do not depend on the order the
		// processor returns.
		java.util.Arrays.sort(ids);
		System.out.println("Documents in " + folder + ": " + ids.length);
		for (int i = 0; i < ids.length; i++) {
			// Page index 0 of each document as the retrieval processor renders it; the bytes are
			// then read with Snowbnd to report the file type and pixel size.
			ImageData page = retrieval.getImageData(ids[i], CLIENT, 0, 0, 0, null, null, false, null);
			DataInputStream pageStream = new DataInputStream(new ByteArrayInputStream(page.getData()));
			Snowbnd image = new Snowbnd();
			image.IMGLOW_get_fileinfo(pageStream, 0);
			System.out.println("  " + ids[i] + ": " + retrieval.countPages(ids[i], CLIENT, null) + " page(s); page 1 rendered: "
					+ page.getData().length + " bytes, format " + image.IMGLOW_get_filetype(pageStream) + ", "
					+ image.getWidth() + "x" + image.getHeight() + " pixels");
		}
		if (ids.length == 0)
			return;

		String documentId = ids[0];
		saveNoteLayer(retrieval, saving, documentId, "Review", "Checked by the example");
		String fileId = "file://" + new File(folder, documentId).getPath();
		LocalAnnotationRetriever retriever = new LocalAnnotationRetriever();
		String[] layers = retriever.getAnnotationIds(fileId);
		for (int i = 0; i < layers.length; i++) {
			byte[] bytes = retriever.getAnnotationContent(fileId, layers[i]);
			// Decodes the layer's data for page index 0, then prints its object count and the text
			// of its ann_fcs.
			FlexSnapSISnowAnn ann = LocalAnnotationRetriever.readPageLayerAnn(bytes, 0);
			System.out.println("Layer " + layers[i] + " of " + documentId + ": " + bytes.length + " bytes, page 1 holds "
					+ ann.SANN_count_objects() + " object(s), text \"" + ann.ann_fcs.text + "\"");
		}
		AnnotationLayerModelData[] models = com.quanelix.io.LocalAnnotationRetriever.getLocalAnnoationData(fileId, CLIENT,
				retrieval.countPages(documentId, CLIENT, null));
		for (int i = 0; i < models.length; i++)
			System.out.println("Layer model from com.quanelix.io.LocalAnnotationRetriever: " + models[i].getAnnotationId());
	}
}
