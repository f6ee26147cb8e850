package com.quanelix.snapserv.servlet;

/**
 * This interface supports getting all of the notes related information.
 *
 */
public interface DocumentNotesInterface {

    /**
     * Gets the notes content as an RTF byte[] representing the contents of the panel.
     * This is the state of the notes as they were when the user last pressed the save button in the
     * user interface. The content will be used directly by the client to populate the UI.
     * <p>If there is no existing content, this method can return some some other String encoded in RTF. The
     * ContentHandler would do this to supply example content to the user (cleary begging to be replaced with new content).
     * Lastly, the ContentHandler could supply null if no content exists.
     *
     *
     * @see ContentHandlerResult#KEY_NOTES_CONTENT
     */
    ContentHandlerResult getNotesContent(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Gets the notes permission level. This permission is mapped to the permission levels
     * returned by {@link FlexSnapSIContentHandlerInterface#getAnnotationNames(ContentHandlerInput)}
     * ({@link FlexSnapSIContentHandlerInterface#PERM_HIDDEN} - {@link FlexSnapSIContentHandlerInterface#PERM_DELETE}).
     * This permission level determines
     * what tools are available to the user when they annotate on the notes panel.
     *
     * @see ContentHandlerResult#KEY_NOTES_PERMISSIONS
     **/
    ContentHandlerResult getNotesPermissions(ContentHandlerInput input) throws FlexSnapSIAPIException;

    /**
     * Gets a list of the note templates for the current user. Templates are defined
     * and managed elsewhere (e.g. a database.) This allows for some user centric
     * controls relating to the initial content of the notes.
     *
     * @see ContentHandlerResult#KEY_NOTES_TEMPLATES
     **/
    ContentHandlerResult getNotesTemplates(ContentHandlerInput input) throws FlexSnapSIAPIException;
}
