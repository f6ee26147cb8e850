package com.quanelix.common.components.base;

import java.util.Objects;

public class TabData {

	private String label;
	private Object activationObject;

	/**
	 * Objects.equals treats two nulls as equal, so two TabData with null label and null activation
	 * object are equal.
	 */
	public boolean equals(Object otherObject) {
		if(!(otherObject instanceof TabData)) {
			return false;
		}

		TabData otherTabData = (TabData) otherObject;

		if(this.label == null && otherTabData.label != null) {
			return false;
		}

		if(this.activationObject == null && otherTabData.activationObject != null) {
			return false;
		}

		return (Objects.equals(this.label, otherTabData.label)
				&& Objects.equals(this.activationObject, otherTabData.activationObject));
	}

	/** Equal TabData objects have equal hash codes, from the same two fields. */
	public int hashCode() {
		return Objects.hash(label, activationObject);
	}

	/**
	 * constructs a TabData object with the passed values
	 * @param label
	 * 		a String that is to be displayed in the tab as a label
	 * @param activationObject
	 * 		hopefully a FULLY initialized object that represents the
	 * 		content for the associated tab
	 */
	public TabData(String label, Object activationObject) {
		this.label = label;
		this.activationObject = activationObject;
	}

	/**
	 * Sets the activationObject for the Tab.  This represents the content source for
	 * the tab, and can be used to determine "what was clicked"
	 */
	public void setActivationObject(Object activationObject) {
		this.activationObject = activationObject;
	}

	/**
	 * Returns the "activationObject" for this TabData
	 * @return what was set by #setActivationObject
	 */
	public Object getActivationObject() {
		return activationObject;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String pLabel) {
		label = pLabel;
	}

	/**
	 * For display and debugging only: label and activation object joined with " :: ".
	 */
	public String toString() {
		return "TabData: " + label + " :: " + activationObject;
	}
}
