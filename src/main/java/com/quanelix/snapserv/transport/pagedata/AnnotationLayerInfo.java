/*
 * Describes one annotation layer: its id, display name, owner, creation date, flags and an
 * optional set of per-entity permission records. It converts that state to and from XML (a DOM
 * Element) and JSON. The XML and JSON forms use the same fields but name the new flag differently,
 * "new" in XML and "newLayer" in JSON. The modified state is not stored here. isModified and
 * setModified find this layer's wrapper on each page of a DocumentModel and read or write the flag
 * there.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.utils.DOMUtils;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.P8PermissionsRecord;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AnnotationLayerInfo implements Serializable {
  /**
   * One shared instance formats dates on write and parses them on read. Its pattern is the default
   * for the locale, so text parses back only where the same default applies.
   */
  protected static SimpleDateFormat XML_DATE_FORMAT = new SimpleDateFormat(); 

  private String mAnnotationId;
  private String mDisplayName;
  private boolean mNew;
  private boolean mVisible;
  private String owner;
  private Date createdDate;
  private boolean isDeletable;
  private boolean isRedaction;
  private int permissionLevel;
  private PermissionsEntities mPermissionsEntities;
  
  /**
   * Leaves every field at its Java default (null, false, 0) so that createFromElement and
   * createFromJSON can fill them in directly.
   */
  public AnnotationLayerInfo() {
  }
  
  public AnnotationLayerInfo(String annotationId, String displayName,
                             boolean isNew, String owner, Date createdDate,
                             boolean isDeletable, boolean redaction, int permissionLevel) {
    this.mAnnotationId = annotationId;
    this.mDisplayName = displayName;
    this.mNew = isNew;
    // Layers built through this constructor always start visible, whatever the other arguments
    // are.
    this.mVisible = true;
    this.owner = owner;
    this.createdDate = createdDate;
    this.isDeletable = isDeletable;
    this.isRedaction = redaction;
    this.permissionLevel = permissionLevel;
  }


  public void addPermissionsRecord(String entityName, boolean isGroup, boolean ownerControl, 
        boolean modifyContent, boolean viewContent) {
    // The container is created on the first record only, so a layer that never gets a record keeps
    // mPermissionsEntities null. The getters below and both serializers check for that null.
    if( mPermissionsEntities == null ) {
      mPermissionsEntities = new PermissionsEntities();
    }
      
    P8PermissionsRecord newRecord = new P8PermissionsRecord(entityName, isGroup, ownerControl,
                          modifyContent, viewContent);
    
    mPermissionsEntities.put(entityName, newRecord);    
  }
  public P8PermissionsRecord getPermissionsRecord(String entityName) {
    if( mPermissionsEntities == null )
      return null;
    return (P8PermissionsRecord)mPermissionsEntities.get(entityName);    
  }
    
  public PermissionsEntities getPermissionsEntities() {
    return mPermissionsEntities;
  }
  /**
   * Returns null, not an empty array, when no record was ever added. Otherwise the array is sized
   * from size() and filled from the keys enumeration, in that order.
   */
  public String[] getPermissionKeys() {
    if( mPermissionsEntities == null ) {
      return null;      
    }
    String[] retVal = new String[mPermissionsEntities.size()];
    
    Enumeration keys = mPermissionsEntities.keys();
    int index = 0;  
    while( keys.hasMoreElements() ) {
      retVal[index]= (String)keys.nextElement();
      index++;
    }
    return retVal;
  }
  public void setPermissionsEntities( PermissionsEntities newPermissions ) {
    mPermissionsEntities = newPermissions;
  }
  /*
  Determines if the Annotation Layer is the Default, System Annotation Layer
   */
  public boolean isDefaultLayer() {
    // The comparison ignores case. It calls equalsIgnoreCase on the id, so it throws
    // NullPointerException on a layer whose id was never set.
    return this.mAnnotationId.equalsIgnoreCase(DocumentModel.DEFAULT_AUTO_CREATE_LAYER_NAME);
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public boolean isDeletable() {
    return isDeletable;
  }

  public void setDeletable(boolean isDeletable) {
    this.isDeletable = isDeletable;
  }

  /**
   * Scans pages in index order and returns true at the first page whose layer for this info has a
   * modified wrapper. Pages without this layer or without a wrapper are skipped, so a document
   * with no such pages gives false.
   */
  public boolean isModified( DocumentModel documentModel ) {
    for(int pageIndex=0; pageIndex < documentModel.size(); pageIndex++) {
      PageData pageData = documentModel.getPageData(pageIndex);
      AnnotationPageLayer pageLayer = pageData.getAnnotationLayer(this);
      if(pageLayer != null) {
        AnnotationWrapper annWrapper = pageLayer.getActualAnn();
        if(annWrapper != null && annWrapper.isModified()) {
          return true;
        }
      }
    }
    return false; // No modified page layer found
  }
  
  public boolean isVisible() {
    return mVisible;
  }
  
  public void setVisible(boolean active) {
    this.mVisible = active;
  }
  
  public String getDisplayName() {
    return mDisplayName;
  }
  
  public void setDisplayName(String pDisplayName) {
    mDisplayName = pDisplayName;
  }

  public boolean isNew() {
    return mNew;
  }
  
  public void setNew(boolean isNew) {
    mNew = isNew;
  }
  
  /**
   * Pushes the same flag into this layer's wrapper on every page that has one. This is how
   * isModified is cleared or set for the whole document.
   */
  public void setModified(boolean modified, DocumentModel documentModel) {
    for(int pageIndex=0; pageIndex< documentModel.size(); pageIndex++) {
      PageData pageData = documentModel.getPageData(pageIndex);
      AnnotationPageLayer pageLayer = pageData.getAnnotationLayer(this);
      if(pageLayer == null) {
        continue;
      }
      AnnotationWrapper annWrapper = pageLayer.getActualAnn();
      if(annWrapper != null) {
        annWrapper.setModified(modified);
      }
    }
  }
  
  public String getAnnotationId() {
    return mAnnotationId;
  }
  
  /**
   * Returns the annotation id, not mDisplayName.
   */
  public String getName() {
    return getAnnotationId();
  }
  
  public void setAnnotationId(String annotationId) {
    mAnnotationId = annotationId;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }
  
  public boolean isRedaction() {
    return isRedaction;
  }

  public void setRedaction(boolean isRedaction) {
    this.isRedaction = isRedaction;
  }
  
  public int getPermissionLevel() {
    return permissionLevel;
  }

  public void setPermissionLevel(int permissionLevel) {
    this.permissionLevel = permissionLevel;
  }
  
  /**
   * The display name is written in neither the XML nor the JSON form, so it is not restored by
   * createFromElement or createFromJSON.
   */
  public String toXML() {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<AnnotationLayerInfo>");
    sbuf.append(getInternalXML());
    sbuf.append("</AnnotationLayerInfo>");
    return sbuf.toString();
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      // The id and owner are URI-component encoded here, and createFromJSON decodes them. The date
      // is written only when set, and the permissions only when the container exists.
      json.put("annotationId", SnowURLEncoder.encodeURIComponent(mAnnotationId));
      json.put("newLayer", mNew);
      json.put("visible", mVisible);
      json.put("owner", SnowURLEncoder.encodeURIComponent(owner));
      if(createdDate != null)
        json.put("createdDate", XML_DATE_FORMAT.format(createdDate));
      json.put("isDeletable", isDeletable);
      json.put("isRedaction", isRedaction);
      json.put("permissionLevel", permissionLevel);
      if(mPermissionsEntities != null)
	json.put("permissionsEntities", mPermissionsEntities.toJSON());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return json;
  }
  
  /**
   * Emits the tags in a fixed order: annotationId, new, visible, owner, the optional createdDate,
   * isDeletable, isRedaction, permissionLevel, then the permissions XML if present. It is kept
   * separate from toXML so that the body can be embedded without the outer AnnotationLayerInfo
   * element.
   */
  protected String getInternalXML()
  {
    XMLStringBuffer sbuf = new XMLStringBuffer();

    sbuf.appendSingleTag("annotationId", SnowURLEncoder.encodeURIComponent(mAnnotationId));
    sbuf.appendSingleTag("new", mNew);
    sbuf.appendSingleTag("visible", mVisible);
    sbuf.appendSingleTag("owner", SnowURLEncoder.encodeURIComponent(owner));
    if(createdDate != null)
      sbuf.appendSingleTag("createdDate", XML_DATE_FORMAT.format(createdDate));
    sbuf.appendSingleTag("isDeletable", isDeletable);
    sbuf.appendSingleTag("isRedaction", isRedaction);
    sbuf.appendSingleTag("permissionLevel", permissionLevel);
    if(mPermissionsEntities != null)
      sbuf.append(mPermissionsEntities.toXML());
    return sbuf.toString();
  }

  /**
   * Returns true only if the first tag with the given name contains "true";
   * a missing tag counts as false.
   */
  private static boolean parseBoolean(Element element, String tagName)
  {
    // getElementsByTagName searches all descendants, so the first match in document order wins.
    // The match is exact and case-sensitive: "true" gives true, while "TRUE" or "1" gives false.
    NodeList list = element.getElementsByTagName(tagName);
    if( list.getLength() > 0 )
    {
      String nodeStr = DOMUtils.getTextContent(list.item(0));
      if( nodeStr.equals("true") )
        return true;
    }
    return false;
  }
  
  public static AnnotationLayerInfo createFromElement(Element element) {
    final AnnotationLayerInfo layer = new AnnotationLayerInfo();

    NodeList newList = element.getElementsByTagName("new");
    if( newList.getLength() > 0 ) {
      String newStr = DOMUtils.getTextContent(newList.item(0));
      if( newStr.equals("true") ) {
        layer.mNew = true;
      } else {
        layer.mNew = false;
      }
    }
    
    // This reassignment decides the final value of mNew, so the block above has no effect on the
    // result.
    layer.mNew = parseBoolean(element, "new");
    layer.mVisible = parseBoolean(element, "visible");

    // annotationId, owner and permissionLevel are read from item(0) without a length check, so
    // each of these tags is expected to be present.
    layer.mAnnotationId = SnowURLEncoder.decodeURIComponent(DOMUtils.getTextContent(element.getElementsByTagName("annotationId").item(0)));
    layer.owner = SnowURLEncoder.decodeURIComponent(DOMUtils.getTextContent(element.getElementsByTagName("owner").item(0)));
    // A missing createdDate tag leaves the date null. Unparseable text is reported on stderr and
    // also leaves it null.
    NodeList list = element.getElementsByTagName("createdDate");
    if(list.getLength() > 0)
    {
      String createdDateString = DOMUtils.getTextContent(list.item(0));
      if(createdDateString != null)
      {
        try {
          layer.createdDate = XML_DATE_FORMAT.parse(createdDateString);
        } catch (ParseException e) {
          // Unable to parse date string.
          System.err.println("Unable to parse date string in AnnotationLayerInfo");
          layer.createdDate = null;        
        }
      }
    }
    layer.isDeletable = parseBoolean(element, "isDeletable");
    layer.isRedaction = parseBoolean(element, "isRedaction");
    String permissionLevel = DOMUtils.getTextContent(element.getElementsByTagName("permissionLevel").item(0));
    // Text that is not a decimal integer makes Integer.parseInt throw NumberFormatException, and
    // nothing here catches it.
    layer.permissionLevel = Integer.parseInt(permissionLevel);
    
    NodeList permEntities = element.getElementsByTagName("permissionsEntities");    
    if( permEntities.getLength() > 0 ) {
      layer.mPermissionsEntities = PermissionsEntities.createFromElement((Element)permEntities.item(0));
    }        
    return layer;
  }
  /**
   * newLayer, visible, annotationId, isDeletable, isRedaction and permissionLevel are required,
   * while owner, createdDate and permissionsEntities are read only if present. When a required key
   * is missing or has the wrong type, the JSONException is logged and the partly filled layer is
   * still returned. For example, if isDeletable is missing, the flags, id, owner and date read
   * before it keep their values, and permissionLevel stays 0.
   */
  public static AnnotationLayerInfo createFromJSON(JSONObject json) {
    AnnotationLayerInfo layer = new AnnotationLayerInfo();

    try {
      layer.mNew = json.getBoolean("newLayer");
      layer.mVisible = json.getBoolean("visible");
      layer.mAnnotationId = SnowURLEncoder.decodeURIComponent(json.getString("annotationId"));

      if(json.has("owner"))
	layer.owner = SnowURLEncoder.decodeURIComponent(json.getString("owner"));

      if(json.has("createdDate")){
	try {
	  // A date that fails to parse is logged and stored as null, and reading continues with
	  // isDeletable.
	  layer.createdDate = XML_DATE_FORMAT.parse(json.getString("createdDate"));
	} catch (ParseException e) {
	  e.printStackTrace();
	  layer.createdDate = null;
	}
      }

      layer.isDeletable = json.getBoolean("isDeletable");
      layer.isRedaction = json.getBoolean("isRedaction");
      layer.permissionLevel = json.getInt("permissionLevel");

      if(json.has("permissionsEntities"))
	layer.mPermissionsEntities = PermissionsEntities.createFromJSON(json.getJSONObject("permissionsEntities"));

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return layer;
  }
}
