package com.quanelix.common.components;

import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.Logger;
import com.quanelix.common.utils.XMLUtils;
import com.quanelix.snapserv.servlet.NotesTemplate;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will represent a set of notes for a single document.
 *
 */

public class DocumentNotes implements Serializable {

   /**
    * The three formats are joined per note, giving text such as "... 3:07" + "pm" + " UTC". The
    * AM/PM marker is a separate format only so it can be lowercased.
    */
   private static final SimpleDateFormat PRINTING_DATE_FORMAT =
                                       new SimpleDateFormat("MMM d, yyyy h:mm");

   private static final SimpleDateFormat PRINTING_AM_PM_FORMAT =
                                       new SimpleDateFormat("aa");

   private static final SimpleDateFormat PRINTING_ZONE_FORMAT =
                                       new SimpleDateFormat(" z");

   /**
    * Holds Note instances. addNewNote keeps them newest first; the XML constructor keeps document
    * order and does not sort.
    */
   private Vector vNotes;
   private int mPermissionLevel = PermissionLevels.PERM_EDIT;

   /**
    * Note does not override equals, so this removes only that same instance, and only its first
    * occurrence. An unknown note is a no-op.
    */
   public void deleteNote(Note note) {
      vNotes.remove(note);
   }

   /**
    * This will return the number of Notes in the document.
    * @return int, the number of notes in the document.
    **/
   public int getNoteCount() {
      return vNotes.size();
   }

   /**
    * Full form, including each note's modified tag.
    */
   public String toXML() {
      return toXML(true);
   }

   /**
    * This can be used to write out the XML, but leaving out the <modified> tag, that is only
    * needed for processing at the server to arrive at the correct date. This will be used
    * for the purpose of a checksum. Hence we use the boolean to control writing out of the 
    * <modified> tag.
    **/
   public String toXML(boolean includingModifiedTag) {

      try {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
         Document xmlDoc = docBuilder.newDocument();

         Element root = xmlDoc.createElement("Notes");
         xmlDoc.appendChild(root);

         for (int i = 0; i < vNotes.size(); i++) {
            Note thisNote = (Note) vNotes.elementAt(i);

            Element noteElement = xmlDoc.createElement("Note");

            Element userIdElement = xmlDoc.createElement("userID");
            userIdElement.appendChild(xmlDoc.createTextNode(thisNote.getUserId()));
            noteElement.appendChild(userIdElement);

            Element dateElement = xmlDoc.createElement("createDate");
            // This has a side effect: a note without a server create date is stamped with the
            // current time. The stamp is kept on later calls, so repeated serialisations and
            // checksums of the same notes match.
            thisNote.generateServerDate();
            dateElement.appendChild(xmlDoc.createTextNode(thisNote.getUTCDateText()));
            noteElement.appendChild(dateElement);

            // The element is always built, but it only gets text for new or edited notes.
            // Unchanged notes get an empty tag.
            Element modifiedElement = xmlDoc.createElement("modified");
            if (thisNote.isNewOrEdited())
               modifiedElement.appendChild(xmlDoc.createTextNode(thisNote.getModifiedText()));

            // Leaving the tag out keeps the checksum independent of edit status.
            if (includingModifiedTag)
               noteElement.appendChild(modifiedElement);

            // modifyDate is written only when a server or client edit date exists.
            if (thisNote.getModifiedDate() != null) {
               Element modifiedDateElement = xmlDoc.createElement("modifyDate");
               modifiedDateElement.appendChild(xmlDoc.createTextNode(thisNote.getUTCModifiedDateText()));
               noteElement.appendChild(modifiedDateElement);
            }

            Element textContentElement = xmlDoc.createElement("noteText");
            textContentElement.appendChild(xmlDoc.createTextNode(thisNote.getText()));
            noteElement.appendChild(textContentElement);

            // idxFlag is optional and omitted when the note has none.
            if (thisNote.getIdxFlag() != null){
                Element idxFlagElement = xmlDoc.createElement(Note.XML_TAG_IDX);
                idxFlagElement.appendChild(xmlDoc.createTextNode(thisNote.getIdxFlag()));
                noteElement.appendChild(idxFlagElement);
            }

            root.appendChild(noteElement);
         }

         return XMLUtils.getStringFromElement(root);
      } catch (Exception e) {
         // Any failure is only printed, and the caller receives null.
         e.printStackTrace();
      }

      return null;
   }

   /**
    * This can be used to add a new note to the document.
    * @param note a Note instance that represents the added note object.
    */
   public void addNewNote(Note note) {
      vNotes.add(note);
      // Re-sorting after every add keeps the list newest first for display.
      sort();
   }

   /**
    * Returns the note at the given index.
    **/
   public Note getNote(int index) {
      return (Note)vNotes.elementAt(index);
   }

   /**
    * This will sort the notes according to their date, so that they will
    * be more useable when displayed to the user.
    **/
   public void sort() {
      // Uses Note.compareTo, which orders by date descending. A note with neither a server nor a
      // client create date makes getDate, and so this sort, throw.
      Collections.sort(this.vNotes);
   }

   /**
    * This will return an empty DocumentNotes.
    **/
   public DocumentNotes() {
      vNotes = new Vector();
   }

   /**
    * This can be used to generate a hash of the contained notes.
    **/
   public String getChecksum() {
      try{
         // The modified tag is excluded so an edit-status change alone does not alter the hash. If
         // toXML returns null, the exception is caught and null is returned.
         byte[] xmlBytes = this.toXML(false).getBytes();
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] thedigest = md.digest(xmlBytes);
         // The 16 digest bytes are decoded as text in the platform charset. This is not a hex
         // string, so compare only with values made the same way.
         return new String(thedigest);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * This will return a set of notes based on the provided XML.
    **/
   public DocumentNotes(String xml) {
      // Initialised before parsing, so malformed XML yields an empty set rather than a null list.
      vNotes = new Vector();

      try {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         // reject DTDs so that no external entities are resolved
         docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

         ByteArrayInputStream iStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
         Document doc = docBuilder.parse(iStream);

         // Finds Note elements at any depth, in document order.
         NodeList noteNodes = doc.getElementsByTagName("Note");

         for (int x = 0; x < noteNodes.getLength(); x++) {
            Node node = noteNodes.item(x);
            // A malformed date makes Note throw, which ends the loop. Notes read before it stay
            // and the rest are dropped.
            Note note = new Note(node);
            vNotes.add(note);
         }
      } catch (Exception e) {
         Logger.getInstance().printStackTrace(e);
      }
   }

   /**
    * This can be used to transform a set of templates into XML.
    * @param vTemplates a Vector which should contain a set of
    * NotesTemplate instances.
    * @return XML a XML representation of the set of templates.
    */

   public static String writeTemplatesAsXML(Vector vTemplates) {
      // A null or empty list yields null, not an empty Templates element.
      if (vTemplates == null || vTemplates.size() == 0)
         return null;

      try {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
         Document xmlDoc = docBuilder.newDocument();


         Element root = xmlDoc.createElement("Templates");
         xmlDoc.appendChild(root);

         for (int i = 0; i < vTemplates.size(); i++) {
            NotesTemplate template = (NotesTemplate) vTemplates.elementAt(i);

            Element templateElement = xmlDoc.createElement("Template");

            Element displayNameElement = xmlDoc.createElement("DisplayName");
            displayNameElement.appendChild(xmlDoc.createTextNode(template.getDisplayName()));
            templateElement.appendChild(displayNameElement);

            Element textElement = xmlDoc.createElement("Text");
            textElement.appendChild(xmlDoc.createTextNode(template.getTemplateText()));
            templateElement.appendChild(textElement);

            root.appendChild(templateElement);
         }

         return XMLUtils.getStringFromElement(root);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   public static Vector createTemplatesFromXML(String xml) {
     // Null or blank input returns null. A parse failure or a document with no templates returns
     // an empty or partial Vector instead.
     if (xml == null || xml.trim().equals(""))
         return null;

      Vector retVal = new Vector();

      try {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         // reject DTDs so that no external entities are resolved
         docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

         ByteArrayInputStream iStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
         Document doc = docBuilder.parse(iStream);

         NodeList templateNodes = doc.getElementsByTagName("Template");

         for (int x = 0; x < templateNodes.getLength(); x++) {
            Node node = templateNodes.item(x);
            NotesTemplate template = new NotesTemplate(node);
            retVal.add(template);
         }
      } catch (Exception e) {
         Logger.getInstance().printStackTrace(e);
      }

      return retVal;
   }

   /**
    * This can be used to set the permissions on the set of Notes.
    **/
   public void setPermissions(final int notesPermissionLevel) {
      // The value is stored as given, with no range check.
      this.mPermissionLevel = notesPermissionLevel;
   }

   /**
    * Get the permission level for these notes.
    **/
   public int getPermissionLevel() {
      return mPermissionLevel;
   }

   /**
    * Plain-text listing: a header, then per note the user, a timestamp and the text indented by
    * three spaces. Only the first line of multi-line text is indented.
    */
   public String toAscii(String documentName) {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("Document: " + documentName + "\n");
      sbuf.append("\n");
      sbuf.append("Notes\n");
      sbuf.append("\n");
      sbuf.append("\n");

      for (int noteIndex=0; noteIndex<vNotes.size(); noteIndex++) {
         Note note = (Note) vNotes.elementAt(noteIndex);
         sbuf.append(note.getUserId() + "\n");
         sbuf.append(getPrintingNoteTimeStamp(note) + "\n");
         sbuf.append("   " + note.getText() + "\n");
         sbuf.append("\n");
      }

      return sbuf.toString();
   }

   /**
    * getDate prefers the server create date. It throws when a note has neither date.
    */
   private String getPrintingNoteTimeStamp(Note note) {
      Date noteDate = note.getDate();
      String dateText =
         PRINTING_DATE_FORMAT.format(noteDate) +
         PRINTING_AM_PM_FORMAT.format(noteDate).toLowerCase() +
         PRINTING_ZONE_FORMAT.format(noteDate);
      return dateText;
   }

   /**
    * Call this method to make sure that the notes list contains complete serverside dates.
    **/
   public void resolveServerDates() {
      // Fills in missing server create dates and refreshes edit dates on edited notes. Run it
      // before sending notes to the server.
      for (int noteIndex = 0; noteIndex < vNotes.size(); noteIndex++) {
         Note note = (Note) vNotes.elementAt(noteIndex);
         note.resolveDate();
      }
   }

   /**
    * This is a convenience method for making sure a group of freshly loaded notes are all flagged as unmodified.
    **/
   public void setAllUnmodified() {
      // Resets only the status flag. Create and edit dates are left as they are.
      for (int noteIndex = 0; noteIndex < vNotes.size(); noteIndex++) {
         Note note = (Note) vNotes.elementAt(noteIndex);
         note.setUnModified();
      }
   }

   /**
    * Prints the XML for two sample templates.
    */
   public static void main(String args[]) {
      try {
         Vector vTemplates = new Vector();
         NotesTemplate template1 = new NotesTemplate("Sample", "This is a sample");
         NotesTemplate template2 = new NotesTemplate("Approve", "I approve this document!");

         vTemplates.add(template1);
         vTemplates.add(template2);

         System.out.println(DocumentNotes.writeTemplatesAsXML(vTemplates));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
