package com.quanelix.common.components;

import com.quanelix.common.utils.DOMUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This will represent a single note on a document.
 *
 */

public class Note implements Comparable, Serializable {

   /**
    * Status values. The client constructor sets NEW, setText or setEdited sets EDITED, and NONE is
    * the default. They serialise as "created", "edited" and "none".
    */
   public static final int MODIFIED_STATE_EDITED = 0;
   public static final int MODIFIED_STATE_NONE = 1;
   public static final int MODIFIED_STATE_NEW = 2;

   /** This defines the XML tag used for note text **/
   public static final String XML_TAG_TEXT = "noteText";
   /** This defines the XML tag used for note create date **/
   public static final String XML_TAG_DATE = "createDate";
   /** This constant defined the XML tag used to mark a notes user ID **/
   public static final String XML_TAG_USER_ID = "userID";
   /** This constant defines the XML tag used for marking the modified status (new/unchanged/edited) **/
   public static final String XML_TAG_MODIFIED = "modified";
   /** This constant defines the XML tag used for marking the modified date **/
   public static final String XML_TAG_MODIFIED_DATE = "modifyDate";
   /** This constant defines the XML tag used for marking the IDx flag */
   public static final String XML_TAG_IDX = "idxFlag";

   /** Static date format that will use UTC as its time zone. **/
   private static SimpleDateFormat UTC_NOTE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy h:mm aa zZ");

   /**
    * static initializer, used to intialize the date format timezone.
    **/
   static {
      // Pinning UTC makes formatting and parsing independent of the JVM zone. "zZ" writes the zone
      // name and the offset, so text ends with "UTC+0000".
      UTC_NOTE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
   }
   private String userId;
   /**
    * Server dates win over client dates in every getter. Client dates come from the constructor
    * and setText.
    */
   private Date serverCreateDate;
   private Date clientCreateDate;
   private Date serverEditDate;
   private Date clientEditDate;
   private int mModifiedStatus = MODIFIED_STATE_NONE;
   private String idxFlag;
   private String mText;
   private boolean createdThisSession;

   /**
    * This will create a brand new note instance, flagged as being new.
    **/
   public Note(String userId, Date date, String text, String pIdxFlag) {
      this.userId = userId;
      this.clientCreateDate = date;
      this.mText = text;
      this.idxFlag = pIdxFlag;
      createdThisSession = true;
      mModifiedStatus = MODIFIED_STATE_NEW;
   }

   /**
    * This constructor creates a complete note from an XML node. The note will be unmodified since it's
    * creation.
    *
    * @param noteNode the DOM node from which the note will be created.
    */
   public Note(Node noteNode) throws ParseException {
      // Every child tag is optional, and a missing one leaves its field null. Only the first match
      // is used, trimmed. The modified tag is never read, so the status stays NONE.
      String pUserId = null;
      Date pDate = null;
      Date pModifiedDate = null;
      String pText = null;
      String pIdxFlag = null;

      Element noteElement = (Element) noteNode;

      NodeList userIdNodes = noteElement.getElementsByTagName(XML_TAG_USER_ID);
      if (userIdNodes.getLength() > 0) {
         pUserId = DOMUtils.getTextContent(userIdNodes.item(0)).trim();
      }

      NodeList dateNodes = noteElement.getElementsByTagName(XML_TAG_DATE);
      if (dateNodes.getLength() > 0) {
         String dateString = DOMUtils.getTextContent(dateNodes.item(0)).trim();
         pDate = UTC_NOTE_DATE_FORMAT.parse(dateString);
      }

      NodeList modifiedDateNodes = noteElement.getElementsByTagName(XML_TAG_MODIFIED_DATE);
      if (modifiedDateNodes.getLength() > 0) {
         String modifiedDateString = DOMUtils.getTextContent(modifiedDateNodes.item(0)).trim();
         pModifiedDate = UTC_NOTE_DATE_FORMAT.parse(modifiedDateString);
      }

      NodeList textNodes = noteElement.getElementsByTagName(XML_TAG_TEXT);
      if (textNodes.getLength() > 0) {
         pText = DOMUtils.getTextContent(textNodes.item(0)).trim();
      }

      NodeList idxNodes = noteElement.getElementsByTagName(XML_TAG_IDX);
      if (idxNodes.getLength() > 0) {
         pIdxFlag = DOMUtils.getTextContent(idxNodes.item(0)).trim();
      }

      userId = pUserId;
      serverCreateDate = pDate;
      serverEditDate = pModifiedDate;
      mText = pText;
      idxFlag = pIdxFlag;
      createdThisSession = false; // not created this session as this object was restored from xml
   }

   /**
    * This can be used to tell whether or not the note was created as part of the current session.
    */
   public boolean createdThisSession() {
      return createdThisSession;
   }

   /**
    * Stamps only once; later calls keep the first value.
    */
   public void generateServerDate() {
      if (serverCreateDate == null)
         serverCreateDate = new Date();
   }

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   /**
    * This can be used to serialize the date, in the UTC format. That is, it will include
    * the date and time, and the UTC offset for reference, and will be the best serialization
    * method to propogate the date to the XML, and eventually to the server.
    **/
   public String getUTCDateText() {
      // With no date at all this returns the literal "null". Parsing that text back throws
      // ParseException.
      if (serverCreateDate != null) {
         return UTC_NOTE_DATE_FORMAT.format(serverCreateDate);
      } else if (clientCreateDate != null) {
         return UTC_NOTE_DATE_FORMAT.format(clientCreateDate);
      } else
         return "null";
   }

   public String getUTCModifiedDateText() {
      if (serverEditDate != null)
         return UTC_NOTE_DATE_FORMAT.format(serverEditDate);
      else if (clientEditDate != null)
         return UTC_NOTE_DATE_FORMAT.format(clientEditDate);
      else
         return "null";
   }

   /**
    * Throws NullPointerException when both create dates are null, as for XML without createDate.
    * Both branches return copies.
    */
   public Date getDate() {
      if (serverCreateDate != null)
         // needs to be cloned in this case, since we are actually referencing something internal
         return (Date)serverCreateDate.clone();
         
      // going to return a clone here as well to be safe.
      else
         return (Date)clientCreateDate.clone();
   }

   /**
    * Overrides NEW as well as NONE.
    */
   public void setEdited() {
      mModifiedStatus = MODIFIED_STATE_EDITED;
   }

   public String getText() {
      return mText;
   }
   
   public String getIdxFlag(){
       return idxFlag;
   }

   public void setText(String text) {
      // Only the NONE to EDITED change records a client edit date. NEW notes stay NEW, and neither
      // an unchanged text nor a previously null text counts as an edit.
      if (mText != null && !mText.equals(text) && mModifiedStatus == MODIFIED_STATE_NONE) {
         mModifiedStatus = MODIFIED_STATE_EDITED;
         clientEditDate = new Date();
      }

      mText = text;
   }

   public int compareTo(Object otherObject) {
      Note otherNote = (Note) otherObject;
      // Arguments are reversed so later dates sort first. Equal dates compare as 0.
      return otherNote.getDate().compareTo(getDate());
   }

   public String toString() {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("Note:\n");
      sbuf.append("UserId: " + userId + "\n");
      // The server create date, else the client one, as in the other getters.
      sbuf.append("Date (UTC) : " + getUTCDateText() + "\n");
      sbuf.append("Text: " + mText + "\n");
      return sbuf.toString();
   }

   /**
    * Call this method when a Note is being forwarded to the server. The date will be resolved if it needs
    * to be and the modified date will be set only if the note was edited.
    **/
   public void resolveDate() {
      if (serverCreateDate == null)
         serverCreateDate = new Date();

      // Unlike the create date, the edit date is re-stamped on every call while the status is
      // EDITED.
      if (mModifiedStatus == MODIFIED_STATE_EDITED)
         serverEditDate = new Date();
   }

   public boolean isNewOrEdited() {
      return (mModifiedStatus == MODIFIED_STATE_EDITED || mModifiedStatus == MODIFIED_STATE_NEW);
   }

   public String getModifiedText() {
      switch (mModifiedStatus) {
         case MODIFIED_STATE_EDITED:
            return "edited";
         case MODIFIED_STATE_NONE:
            return "none";
         case MODIFIED_STATE_NEW:
            return "created";
      }
      return "";
   }

   public void setUnModified() {
      mModifiedStatus = MODIFIED_STATE_NONE;
   }

   /**
    * Returns the stored Date itself, not a copy as getDate does.
    */
   public Date getModifiedDate() {
      if (serverEditDate != null) {
         return serverEditDate;
      } else {
         return clientEditDate;
      }
   }
}
