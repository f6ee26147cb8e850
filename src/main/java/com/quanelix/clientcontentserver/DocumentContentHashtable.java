/*
 * Capacity-limited table for cached documents. put prints a warning and stack trace for any value
 * that is not a DocumentIdAndContent but still stores it.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.CapacityLimitedHashtable;

public class DocumentContentHashtable extends CapacityLimitedHashtable {

	public DocumentContentHashtable(long lCapacityLimit) {
		super(lCapacityLimit);
	}

	public Object put(Object key, Object val) {
		if (!(val instanceof DocumentIdAndContent)) {
			System.out.println("Value is not DocumentIdAndContent");
			Throwable t = new Throwable();
			t.printStackTrace();
		}

		return super.put(key, val);
	}

	/**
	 * Casts without a check, so sizing expects each stored value to be a DocumentIdAndContent.
	 */
	public long getObjectSize(Object o) {
		DocumentIdAndContent docIdAndContent = (DocumentIdAndContent) o;
		return docIdAndContent.getSizeInCache();
	}

}
