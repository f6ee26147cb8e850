package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Container for a vector of AnnotationLayerInfo objects, as well as a record of which one
 * is currently selected.
 * 
 */


public class AnnotationLayerManager implements Serializable, XMLEncodable{

	/**
	 * A selected layer with this annotation id is kept by getSelectedLayer(String) whatever id is
	 * asked for, and hasConsolidatedLayer looks for this id.
	 */
	public static final String CONSOLIDATION_LAYER_ID = "Consolidation";
	
	private Vector layers = new Vector();
	/**
	 * Index into layers, or -1 when nothing is selected. setSelected(int) clamps it to the range
	 * -1 to size-1.
	 */
	private int selected = -1;
	
	public AnnotationLayerManager(){
		layers = new Vector();
	}
	
	
	/**
	 * Duplicates are judged by annotation id alone, so an existing layer with the same id wins.
	 * Unlike addLayer, this never changes the selection.
	 */
	public void importExternalLayer(AnnotationLayerInfo externalLayer){
		if(!hasIdenticalLayer(externalLayer)){
			layers.addElement(externalLayer);
		}
	}
	
	/**
	    * Determine if the passed layer has an identical layer ID 
	    */
	   private boolean hasIdenticalLayer(AnnotationLayerInfo compareLayer){
		   for(int layerIndex = 0; layerIndex < layers.size();layerIndex++){
			   AnnotationLayerInfo existingLayer = (AnnotationLayerInfo)layers.elementAt(layerIndex);
			   if(isIdentical(compareLayer,existingLayer)){
				   return true;
			   }
		   }
		   return false;
	   }
	   
	   public boolean hasConsolidatedLayer(){
		   for(int layerIndex = 0; layerIndex < layers.size();layerIndex++){
			   AnnotationLayerInfo existingLayer = (AnnotationLayerInfo)layers.elementAt(layerIndex);
			   if(existingLayer.getAnnotationId().equals(CONSOLIDATION_LAYER_ID)){
				   return true;
			   }
		   }
		   return false;
	   }
		   
	    private boolean isIdentical(AnnotationLayerInfo layerOne,AnnotationLayerInfo layerTwo) {
			
			// Only annotation ids are compared; every other field of the two layers is ignored.
			return(layerOne.getAnnotationId().equals(layerTwo.getAnnotationId()));
		}
	   
	   /**
	    * Retrieve the layer associated with the passed in annotation id
	    */
	   public AnnotationLayerInfo getLayer(String pAnnotationId){
		   // The first layer with a matching id wins. No match returns null.
		   for(int vectorIndex = 0; vectorIndex < layers.size(); vectorIndex++){
			   AnnotationLayerInfo candidate = (AnnotationLayerInfo)layers.elementAt(vectorIndex);
			   if(candidate.getAnnotationId().equals(pAnnotationId)){
				   return candidate;
			   }
		   }
		   return null;
	   }
	
	/**
	    * Retrieve a list of all layers which are new or have changed, keyed by their index
	    */
	   public Hashtable getNewAndModifiedLayers(DocumentModel pDocumentModel){
		   // Keys are the layer index as a String, such as "0" or "3", not Integer objects.
		   // Callers must look them up the same way.
		   Hashtable layersWithSelectedIndexes = new Hashtable();
		   for(int layerIndex = 0; layerIndex < layers.size();layerIndex++){
			   AnnotationLayerInfo layer = getLayer(layerIndex);
			   if(layer.isModified(pDocumentModel) || layer.isNew()){
				   layersWithSelectedIndexes.put(Integer.toString(layerIndex),layer);
			   }
		   }
		   return layersWithSelectedIndexes;
	   }
	   
	   /**
	    * Add a new AnnotationLayerInfo with the given annotationId, instantiating and returning it.
	    * 
	    * @param pAnnotationId
	    * @param pIsRedaction
	    * @param pPermissionLevel
	    * @param pDocumentModel
	    */
	   public AnnotationLayerInfo addNew(String pAnnotationId, boolean pIsRedaction, int pPermissionLevel, DocumentModel pDocumentModel){
		   // This appends without a duplicate-id check and, unlike addLayer, never sets the
		   // selection.
		   AnnotationLayerInfo layer = new AnnotationLayerInfo(pAnnotationId, "", true, "", null, true, pIsRedaction, pPermissionLevel);
		   layers.addElement(layer);
		   return layer;
	   }
	
	/**
	 * Add a layer to this manager
	 * @param layer AnnotationLayerInfo
	 */
	public void addLayer(AnnotationLayerInfo layer){
		layers.addElement(layer);
		// Only the first layer with at least edit permission becomes selected, and later additions
		// leave it alone. The element was just appended, so its index is size-1.
		if(selected ==-1 && layer.getPermissionLevel() >= PermissionLevels.PERM_EDIT.intValue()){
			selected = layers.size() - 1;
		}
	}
	
	
	/**
	 * Get an AnnotationLayerInfo, by index.
	 * Based on the order they were added to the manager.
	 * @param layerIndex
	 */
	public AnnotationLayerInfo getLayer(int layerIndex){
		// An empty list gives null. Otherwise an index out of range throws from Vector.elementAt.
		if(layers.size() == 0){
			return null;
		}
		return (AnnotationLayerInfo) layers.elementAt(layerIndex); 
	}
	
	/**
	 * Select a layer by annotationId.
	 * Will set the current selected layer to the one matching the id.
	 * <p>
	 * <b>NOTE:</b> if you request a new layer that doesn't exist, this will return null, and
	 * you will need to addLayer() first.
	 * <p>
	 * When adding a layer, if there is no current layer, the newly added layer becomes the selected layer.
	 * 
	 * @param pAnnotationId
	 * @return AnnotationLayerInfo 
	 */
	public AnnotationLayerInfo selectLayerByAnnotationId(String pAnnotationId){
		if(layers.size()==0){
			return null;
		}
		
		for(int layerIndex = 0; layerIndex < layers.size(); layerIndex++){
			AnnotationLayerInfo layerAtIndex = (AnnotationLayerInfo) layers.elementAt(layerIndex);
			if(layerAtIndex.getAnnotationId().equals(pAnnotationId)){
				selected = layerIndex;
				return layerAtIndex;
			}
		}
		// With no match, the selection is left unchanged.
		return null;
	}
	
	/**
	 * Returns the total number of layers in the manager
	 */
	public int getLayerCount(){
		return layers.size();
	}
	
	
	/**
	 * Gets the currently selected layer for drawing.
	 * @return AnnotationLayerInfo, or null if none selected.
	 */
	public AnnotationLayerInfo getSelectedLayer(){
		return getSelectedLayer(null);
	}
	
	
	/**
	 * Gets the currently selected layer for drawing.
	 * If layerMatchString is specified, this will select the particular layer by it's Snow AnnotationId
	 * @param layerMatchString
	 * @return AnnotationLayerInfo, or null if none selected.
	 */
	public AnnotationLayerInfo getSelectedLayer(String layerMatchString){
		// A negative selection returns null without searching, even when a match string is given.
		if(selected < 0 ){
			return null;
		}
		AnnotationLayerInfo currentlySelected = null;
		
		
		currentlySelected = getLayer(selected);
		
		if(layerMatchString != null){
			// && binds tighter than ||, so a selected consolidation layer is returned for any
			// match string. A failed search returns null and keeps the old selection.
			if(currentlySelected == null || !currentlySelected.getAnnotationId().equals(layerMatchString) && !currentlySelected.getAnnotationId().equals(CONSOLIDATION_LAYER_ID)){
				return selectLayerByAnnotationId(layerMatchString);
			}
			return currentlySelected;
		}
		
		return currentlySelected;
	}
	
	/**
	 * Remove an annotationLayerInfo from the manager.
	 * 
	 * @param layer
	 */
	public void removeLayer(AnnotationLayerInfo layer){
		int removedIndex = layers.indexOf(layer);
		layers.removeElement(layer);
		// The index follows the selected layer when one before it goes, and an index past the end
		// is pulled back. For example, 3 layers with 2 selected, removing one, gives 1. Removing
		// the sole layer gives -1.
		if( removedIndex >= 0 && removedIndex < selected || selected > layers.size() - 1 ){
			selected--;
		}
	}
	
	public void toFront() {
		synchronized (this) {
			// This moves the selected layer to the last position and the selection follows it.
			// Removing first shrinks the list, so size() is then the new last index. For example,
			// 4 layers with 1 selected ends with it at index 3.
			if(selected >= 0 && selected < layers.size()-1){
				Object tmp = layers.elementAt(selected);
				layers.removeElementAt(selected);
				selected = layers.size();
				layers.insertElementAt(tmp,selected);
			}
		}
	}

	public void toBack() {
		synchronized (this) {
			// This moves the selected layer to index 0 and keeps it selected.
			if( selected > 0 ){
				Object tmp = layers.elementAt(selected);
				layers.removeElementAt(selected);
				selected = 0;
				layers.insertElementAt(tmp, 0);
			}
		}
	}

	public void moveForward() {
		synchronized (this) {
			// This swaps the selected layer with the next one, and the selection moves with it.
			if( selected >= 0 && selected < layers.size() - 1 ){
				Object tmp = layers.elementAt(selected);
				layers.setElementAt(layers.elementAt(selected+1),selected);
				layers.setElementAt(tmp,selected+1);
				selected++;
			}
		}
	}

	public void moveBack() {
		synchronized (this) {
			// This swaps the selected layer with the previous one, and the selection moves with
			// it.
			if( selected > 0 ){
				Object tmp = layers.elementAt(selected);
				layers.setElementAt(layers.elementAt(selected-1),selected);
				layers.setElementAt(tmp,selected-1);
				selected--;
			}
		}
	}


	public void setSelected(AnnotationLayerInfo layer) {
		if( layer == null ){
			selected = -1;
			return;
		}
		// A layer not in the list gives indexOf -1, which clears the selection just as null does.
		setSelected(layers.indexOf(layer));
	}
	
	public void setSoleVisibleLayer(AnnotationLayerInfo layer){
		//this loop sets only the passed in layer to visible
		for(int i = 0; i < layers.size(); i++){
			AnnotationLayerInfo currentLayer = getLayer(i);
			if(currentLayer.equals(layer)){
				currentLayer.setVisible(true);
			}else{
				currentLayer.setVisible(false);
			}
		}
	}
	
	public void setSoleVisibleLayer(String layerName){
		this.setSoleVisibleLayer(this.getLayer(layerName));
	}
	
	public void setAllLayersVisible(boolean visible){
	
		for(int i = 0; i < layers.size(); i++){
			AnnotationLayerInfo layer = getLayer(i);
			layer.setVisible(visible);
		}
	
	}
	
	public void setSelected(int selected) {
		// Out-of-range values are clamped. With 3 layers, 7 becomes 2 and -5 becomes -1. An empty
		// list always gives -1.
		if( selected < -1 ){
			selected = -1;
		}
		if( selected + 1 > layers.size() ){
			selected = layers.size() - 1;
		}
		this.selected = selected;
	}
	
	/**
	 * Get the int for the currently selected layer
	 */
	public int getSelectedIndex(){
		return getSelectedIndex(null);
	}
	
	/**
	 * Get the index for the selectd layer. if you specify a string for
	 * layerName, then it will search through the list, and select the correct
	 * annotation by it's annotationId.
	 * If no result is found, no changes will occur.
	 * 
	 * @param layerName
	 */
	public int getSelectedIndex(String layerName){
		if(layerName == null){
			return selected;
		}else{
			// With a name, this is not a pure getter: a match also changes the selection.
			AnnotationLayerInfo selectedLayer = selectLayerByAnnotationId(layerName);
			if(selectedLayer != null){
				return selected;
			}
		}
		return -1;
	}

	/**
	 * implement XMLEncodable.
	 */
	public String toXML() {
		// Layers are written in list order, but the selected index is not written. On reading,
		// addLayer picks the selection again.
		XMLStringBuffer sbuf = new XMLStringBuffer();
		sbuf.appendln("<AnnotationLayerManager>");
		sbuf.appendln("<layers>");
		
		for(int layerIndex = 0; layerIndex < layers.size(); layerIndex++){
			AnnotationLayerInfo layer = (AnnotationLayerInfo)layers.elementAt(layerIndex);
			sbuf.append(layer.toXML());
		}
		
		sbuf.appendln("</layers>");
		sbuf.appendln("</AnnotationLayerManager>");
		
		return sbuf.toString();
		
	}
	
	
	/**
	 * Converts this AnnotationLayerManager into a JSONObject.
	 * @return JSONObject representing this AnnotationLayerManager
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONArray annArray = new JSONArray();
		
		for(int layerIndex = 0; layerIndex < layers.size(); layerIndex++){
			AnnotationLayerInfo layer = (AnnotationLayerInfo)layers.elementAt(layerIndex);
			annArray.put(layer.toJSON());
		}
		
		try {
			json.put("layers", annArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	public static AnnotationLayerManager createFromElement(Element element){
		AnnotationLayerManager manager = new AnnotationLayerManager();
		
		// This matches descendants at any depth, in document order. The selection ends up as the
		// first layer with edit permission.
		NodeList layers = element.getElementsByTagName("AnnotationLayerInfo");
		
		for(int x = 0; x < layers.getLength(); x++){
			Element layer = (Element)layers.item(x);
			manager.addLayer(AnnotationLayerInfo.createFromElement(layer));
		}
		return manager;
	}

	
	/**
	 * Creates a new AnnotationLayerManager from a JSONObject. If the 
	 * JSONObject cannot be parsed properly, the layers in the
	 * AnnotationLayerManager will be incomplete.
	 * @param json JSONObject containing layer data
	 * @return An AnnotationLayerManage, possibly with incomplete layers
	 */
	public static AnnotationLayerManager createFromJSON(JSONObject json){
		AnnotationLayerManager manager = new AnnotationLayerManager();
		
		try {
			JSONArray layers = null;
			// A missing "layers" key gives an empty manager. An error partway through keeps the
			// layers already added.
			layers = json.getJSONArray("layers");
			for(int x = 0; x < layers.length(); x++){
				manager.addLayer(AnnotationLayerInfo.createFromJSON(layers.getJSONObject(x)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return manager;
	}

}
