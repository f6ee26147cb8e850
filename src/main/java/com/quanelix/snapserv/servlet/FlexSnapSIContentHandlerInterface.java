package com.quanelix.snapserv.servlet;

import javax.servlet.ServletConfig;

/**
 * This interface specifies the API that must be implemented by a Content Handler for FlexSnapSI.
 * The purpose of this interface (FlexSnapSIContentHandlerInterface) is to allow other code to get passed into
 * the server environment of FlexSnapSI. Generally this code needs to detect certain events (like some kind
 * of file has been loaded or a specific page has been requested) and then act.
 * <p>In a general sense, all of the methods of this interface fit into three broad categories. These categories are:
 * <ul>
 * <li>getter methods (e.g. getAnnotations) - for gets from somewhere AND to the client API</li>
 * <li>saver methods (e.g. saveAnnotations)</li>
 * <li>event methods (e.g. eventPageRequested)</li>
 * </ul>
 * </p>
 * <p>Implementors of this interface should take care to remember that this code
 * has the possibility of being usd in a multi-user environment. Thus any local variables
 * to these methods must be reset prior to being used per session. This means that instance
 * variables should be used with extreme care and only if they are treated as local variables.
 * Not doing this could cause all sorts of problems.</p>
 *
 */
public interface FlexSnapSIContentHandlerInterface extends FlexSnapSISaverInterface {

    /**
     * Initializes the factory. When an instance of the default implementation
     * of the factory is made, if there is a servlet config object available, it is passed
     * down to the factory. This method is called immediately after an instance is constructed. This is
     * a way to allow servlet configuration using the <b>web.xml</b> file. If the factory is written
     * so that it doesn't ever need a servlet config object, then this method can be no operation.
     *
     * @param servletConfig contains a set of init parameters.
     */
    void init(ServletConfig servletConfig) throws FlexSnapSIAPIException;

    /* ----------------------------------------------------------------------
    *                  Getters
    * ---------------------------------------------------------------------*/

    /**
     * Gets the document.
     *
     * @param input contains all primary components necessary for this method.
     * @return data contains all accessible content from the method. This will not
     * return null.
     * <p><em>The following keys should be present in the result.</em></p>
     * <p><b>KEY_DOCUMENT_CONTENT</b>&#09;(A mandatory key). This will contain the
     * Vector of byte[]s of the document. If an error occurs that is catastrophic
     * to the code, then the method should return either a null value (error) if
     * no bytes can be retrieved.</p>
     */
    ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Whenever something takes place within the viewer, which that takes place
     * by returning the state of the viewer to the ContentRetriever.
     * <p>This state needs to be sent back and forth to be as thin as possible. This
     * will allow the server to know that something has changed and act accordingly.
     * For example, if the page number is changed and all the information for
     * that page has been provided, the system should be able to know this and then fire
     * off the system to make sure that the resources for that page are ready.</p>
     * <p>For example, if the page number is changed and all the information for
     * that page has been provided, the system should be able to know this and then fire
     * off the system to make sure that the resources for that page are ready.</p>
     * <p>The event state contains all of the keys from the FlexSnapSIController that
     * are initially passed to the factory and object and then those keys that are part
     * of the state of the viewer <em>and have changed since the last time</em>.</p>
     * <p>The result of a request from the server to the client will contain some special
     * information from the client. In order to do this, use the information pertaining
     * to the client API for this version of FlexSnapSI.
     * <p>Note that this can by used with server side filtering and the factory can
     * inform the client, but its up to implemented filters to detect changes that enable
     * filtering functionality.</p>
     *
     * @input contains all of the primary components from the method.
     * @return In general only in the case of an error will this return anything. The
     * method should return a valid ContexHandlerResult.
     */
    ContentHandlerResult eventNotification(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /*---------------------------------------------------------------
            Annotation Methods
    ---------------------------------------------------------------*/
    //annotation related permissions

    Integer PERM_HIDDEN = new Integer(0);
    
    Integer PERM_REDACTION = new Integer(10);

    Integer PERM_PRINT_WATERMARK = new Integer(20);

    Integer PERM_VIEW_WATERMARK = new Integer(30);

    Integer PERM_VIEW = new Integer(40);

    Integer PERM_PRINT = new Integer(50);

    Integer PERM_CREATE = new Integer(60);

    Integer PERM_EDIT = new Integer(70);

    Integer PERM_DELETE = new Integer(80);
    
    
    /**
     * Gets a complete names list of annotation layers that are present for a
     * particular image.
     * <p/>
     * <p>The user is told that an annotation is <b>no longer present</b> for a page if a null value is
     * returned.
     * </p>
     * <p>The user is told that an annotation is <b>are present</b> for a page if a byte[]
     * is returned that is not null</p>
     *
     * @param input parameters `needed for the method
     * @return If there are no annotation layers for a page, null will be returned.
     * @see ContentHandlerResult#KEY_ANNOTATION_NAMES
     */
    ContentHandlerResult getAnnotationNames(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Gets the byte[] of the annotation layers for a particular image. This
     * method is also the one that is used to set the page number. After an
     * annotation has been saved, its name will remain in a temporary store
     * value.
     * <p/>
     * <p>The user is told that an annotation is <b>no longer present</b> for a page if a null value is
     * returned.
     * </p>
     * <p>The user is told that an annotation is <b>are present</b> for a page if a byte[]
     * is returned that is not null</p>
     *
     * @param input contains all primary components necessary for this method.
     * @return If there are no annotation layers for a page, null will be returned
     * <p/>
     * <p>If the image is a TIFF or PDF image, then the byte[] contains the macro
     * content of the annotation including all text that goes with it. A special structure
     * is defined for this.</p>
     * <p>If the image is a String taking the form: <code>{ page = "2", page_size = "2400"
     * text = "<text>hello world</text>" }</code>, then the client will use
     * the provided parameters to create a SnowAnn representing the
     * information. It is good practice to use <b>quoted strings</b> and to inclose the
     * senstive data in CDATA if you have a tool that dynamically generates these strings. If fields are missing, default
     * values will be used. The following standard fields should be used:<br/>
     * <p/>
     * <ul>
     * <li>page - contains the page to which this annotation applies (defaults to the current page)</li>
     * <li>page_size - contains the size of a line in SNOW baseline scaled units (required, no default)</li>
     * <li>line_width - the width of a line (defaults to 0)</li>
     * <li>font_name - the font name that will be used to display text (defaults to "monospace")</li>
     * <li>font_size - the size of the font (requires page_size to be sent, otherwise, uses FS20 if page_size is not provided)</li>
     * <li>permission - sets the permission for the annotation (see ANY_ANNOTATION and ANY_ANNOTATION_AND_ABOVE in FlexSnapSIController.java)</li>
     * <li><b>tag</b> - this is the name of an overall set of
     * XML to pass to a SnowAnn in the data container. SnowAnn defaults
     * can also be sent in. SnowAnn defaults should have a <b>"data"</b> key that contains xml. This xml can have multiple sets of text. The root element type must be
     * <b>fields</b>. The fields
     * element can have the following children.
     * <ul><li><b>text</b> - This is the text that should go into a textbox. To make multiple textboxes, use CDATA. Boxes will
     * be stacked on top of one another starting at the specified x and y. To create a newline, use two carriage returns.</li>
     * <li><b>format</b> - Format specifier for a <b>text</b> node. This element has the following children.
     * <ul>
     * <li><b>forColor</b> - The forground color of a given text field. This color is interpreted
     * like the string that is returned from String.getRGB() converted to decimal. This can be set as a hex string.
     * for "foo" would be "#ff0000".</li>
     * <li><b>backColor</b> - See foreColor for details.</li>
     * <li><b>x</b> - The x location of the next textbox in SnowBaseline coordinate space. The integer can be set as a hex string.</li>
     * <li><b>y</b> - The y location of the next textbox in SnowBaseline corrdinate space. The integer can be set as a hex string.</li>
     * <li><b>type</b> - The type of text box that the text will get put into. Possible values are: "small", "medium", and "large". Any other value
     * defaults to "small".</li>
     * <li><b>paddingLeft, paddingRight, paddingTop, paddingBottom</b> - The padding values (integer) relative to the border
     * (thus 0 is the max, which will wipe out your text). The values can be set using hex strings.</li>
     * <li><b>borderLeft, borderRight, borderTop, borderBottom</b> - The border values are integers. The values can be set using hex strings.</li>
     * <li><b>opaque</b> - "true" or "false".</li>
     * <li><b>fontname</b> - See "font_name" for details.</li>
     * <li><b>justification</b> - Sets the text justification of the given field if the field is a multiline field. Values can be "left", "center", "right", "justify". Defaults to "left".</li>
     * <li><b>fontsize_bbox</b> - The bounding box that the text will fit into (a string in the form <code>x1 y1 x2 y1 x2 y2 x1 y2</code>), where
     * x1, y1 is the location of the uper left point, x2, y2 is the location of the lower right point, and x2, y1 is the upper right point, and
     * x1,y2 is the lower left point. All values are in SnowBaseline units. The values can be defined using hexstrings.</li>
     * <li><b>enable</b> - TRUE enables a tool from the user, FALSE will display the text but prevent user interaction.</li>
     * <li><b>editable</b> - TRUE will allow the user to edit the contents of the text box</li>
     * </ul>
     * </li>
     * </ul>
     * </li>
     * </ul>
     * </p>
     */
    ContentHandlerResult getAnnotationContent(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Gets the annotation properties. Annotation properties are (can be)
     * completely public. They apply only to xml data. This can be passed in as
     * the KEY_ANNOTATION_PROPERTIES field of a Hashtable that is returned from a method.
     * <p>Please note that currently there are no properties that have been defined and that this
     * method is strictly reserved for future use. This was put in in order to make FlexSnapSI
     * generic at the user level.500 types of annotations can be made and represented by binary
     * data if we have properties (completely generic) that execute a given annotation.
     * Further, each annotation can have a set of properties associated with it. These properties
     * can contain execution instruction for an annotation. The following are possibilities:</p>
     * <p/>
     * <ul><li>The Annotation is a sound type. Tags are automatically associated with it at load time.</li>
     * <li>The Annotation is RealMedia form of Audio/Video. The Annotation model defines
     * the behavior of the RealMedia (the data is contained in the Annotations Object).</li>
     * <li>The Annotation is an image (non-binary markup). The system should be able to render
     * this reasonably well inside of a SnowAnn without any external loading.</li>
     * <li>The Annotation is a markup that can have instructions for printing.
     * In this case the instructions themselves contain the behavior and cautions.</li>
     * <li>The Annotation behaves in a manner that does not allow printing.</li>
     * <li>The Annotation is associated with a rastered image. In this case an annotation model
     * may be associated to FlexSnapSI and a special behavior would be expected for annotations and
     * printing</li>
     * <li>The properties contain help information for tooltips</li>
     * <li>The properties can contain directions for the button icon. If there is no button icon, then
     * and annotation button can be used.</li>
     * <li>The properties can give the times that an annotation can be viewed (e.g. viewable
     * after 2:00).</li>
     * </ul>
     * <p/>
     * <p>All of the behaviors stated above can be differentiated because properties can be thought
     * of as static pieces which can be easily instrumented to an optima server. The client
     * would (theoretically) have generic properties that it looks for and special
     * properties that would instruct it on behavior. Permissions would also fit nicely
     * into this model.</p>
     *
     * @param input the parameters needed for this method.
     * @return a Hashtable that contains KEY_ANNOTATION_PROPERTIES containing a Hashtable of
     * the annotation properties. Note that this method must be written specifically for this purpose.
     * The Object can be completely contrived by the user and passed in to FlexSnapSI.
     */
    ContentHandlerResult getAnnotationProperties(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Deletes an entire named annotation.
     * <p>Note that this does <b>not delete a layer</b>. It
     * deletes all annotations for a particular page that match the same name. Deleting a layer would
     * constitute saving an empty layer of the same name. Saving empty annotations
     * should remove the layer, regardless of functionality.</p>
     *
     * @param input contains all primary components necessary for this method
     * @return the input will contain a <code>KEY_ANNOTATION_NAME</code> of the Annotation
     * that has been deleted. If the delete action succeeded, there will be the key
     * KEY_ANNOTATION_DELETE and the value VALUE_ANNOTATION_DELETED.
     * If the annotation was not deleted, then KEY_ANNOTATION_DELETE will not appear in the file nor
     * will the value VALUE_ANNOTATION_DELETED. + Additionally, there
     * <p/>
     * will be, in the result, a value for the warning parameter if something
     * didnt perform as expected. Properly written applications should not need
     * to display this error but should instead quietly log it.
     */
    ContentHandlerResult deleteAnnotation(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Gets bookmark content. A bookmark is a collection of annotation names that are used to
     * create an combined annotations layer based on the names of the layers instead of having to
     * send those layers down (too big).
     * <p><b>This is reserved for future use</b>.
     *
     * @param input contains all primary components necessary for this method.
     * @return the byte[] bookmark content
     *
     */
    ContentHandlerResult getBookmarkContent(ContentHandlerInput input) throws FlexSnapSIAPIException;
    ContentHandlerResult sendDocumentContent(ContentHandlerInput pInput) throws FlexSnapSIAPIException;
    /**
     * Determines if a annotations exist for the specified document ID.
     * <p>This method is important for client side
     * virtual annotations. In some case the contents of the annotation do not change and the
     * annotation itself is used as a common mechanism with a server. This returns true if the implementing class can
     * provide annotations for the specified document ID.</p>
     *
     * @param inputData contains all primary components necessary for this method.
     * @return true if annotations exist for the document, false otherwise
     * for this method to succeed.
     * @see ContentHandlerInput#KEY_DOCUMENT_ID
     */
    boolean hasAnnotations(ContentHandlerInput inputData) throws FlexSnapSIAPIException;
    /* ---------------------------------------------------------------------
          Getters for client preferences and other
          perferences related to things like reports, searching and startup
       -------------------------------------------------------------------*/

    /**
     * Gets client preferences for non-function based items like menu
     * hiding/display. This XML preferences method can be used to hide/show
     * menuitems and also customize the look of the client. The XML should be
     * written using the "ClientPreferencesDocument" class
     * and must match the client preferences schema.
     *
     * @param pInput contains all primary components necessary for this method.
     * @return A valid ContentHandlerResult containing optional keys
     * <p/>
     * <P> KEY_ERROR_MESSAGE, minimally valid. If there is non-catastrophic
     * error, then the VALUE_catastrophic_ERROR flag should be used as a warning.
     * If something is horribly wrong as in the case of a connection error to the
     * DB or a missing file, then this can be sent back, along with a
     * catastrophic-error and flag and the client can display a dialog to this
     * effect. Alternately, an exception can be thrown, which is even worse.</p>
     * <P> KEY_CLIENT_PREFERENCES_XML. This can be null. If it isn't null it
     * should contain the initial XML string to define the look and feel of a
     * client.</P>
     */
    ContentHandlerResult getClientPreferencesXML(ContentHandlerInput pInput) throws FlexSnapSIAPIException;

    /**
     * Saves the client preferences XML.
     *
     * @param pInput contains all primary components necessary for this method.
     */
    ContentHandlerResult saveClientPreferencesXML(ContentHandlerInput pInput) throws FlexSnapSIAPIException;

    /**
     * Gets available Documents IDs.  The result should have the following two keys:
     * <UL>
     * <LI>ERROR_MESSAGE, if there was an error, otherwise null.  ERROR_MESSAGE_TYPE is also valid                      here.</LI>
     * <LI>{@link ContentHandlerResult#KEY_AVAILABLE_DOCUMENT_IDS}, a String array of Document IDs or null if there was an error.</LI>
     * </UL>
     *
     * @param pInput contains all primary components necessary for this method.
     */
    ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput pInput) throws FlexSnapSIAPIException;
}
