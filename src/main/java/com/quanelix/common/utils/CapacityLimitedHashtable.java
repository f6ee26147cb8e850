package com.quanelix.common.utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Utility class for creating a generic Hashtable with Capacity limit (total size of all stored
 * objects can not exceed the limit. Puts and gets always promote the key to the front of the 'LRU' list. If the capacity limit will be
 * exceeded by a put operation, the oldest accessed key is dequeued and the
 * object it represents is removed, repeatedly until enough capacity will be made, or until there are no entries left
 * to remove.
 */
public abstract class CapacityLimitedHashtable extends Hashtable {

    /**
     * Upper bound on the sum of getObjectSize over all stored values, in whatever unit the
     * subclass's getObjectSize returns.
     */
    private long mCapacity; // Storage capacity of cache
    /**
     * Holds each key once. Put and get move a key to index 0, and eviction takes keys from the
     * end.
     */
    private Vector mOrderedKeys; // First is latest, last is oldest
    private Logger gLogger = Logger.getInstance();
    /**
     * Static, so put and get on every instance of every subclass share this one lock.
     */
    private static Object gLock = new Object();

    /**
     * CapacityLimitedHashtable Constructor
     * @param capacity The storage capacity of the hashtable, IN BYTES
     */
    public CapacityLimitedHashtable(long capacity) {
        super();
        mCapacity = capacity; // limit this hash table by size (in bytes) of all data objects.
        mOrderedKeys = new Vector(); // keep a queue of keys so we know which one accessed last
    }

    /**
     * Determines if a single cacheable object that exceeds the total allowable space may still be cached.
     * By default we just consider this unacceptable and do not cache the object (return false), but if caching is desired, override this method to return true.
     * @return - true if cache should be filled beyond set max dataCache size by the size of a single cacheable object, if object size > entire capacity
     * of cache. If the object size is < than the entire cache size, cacheable objects will be removed (LRU) until the item fits).
     */
    protected boolean singleElementExceedsAllowed() {
        return false; // if true caching is enabled...
    }

    /**
     *
     * @return the current size (sum of all stored cache object sizes) of the hash table, in BYTES.
     */
    public int currentSize() {
        // Recomputed on every call by walking all values, so each call costs time in proportion to
        // the entry count. Example: values of size 10, 20 and 30 give 60.
        int currentSize = 0;
        long objectSize;
        Iterator iter = values().iterator();
        Object object;
        while (iter.hasNext()) {
            object = iter.next();
            objectSize = getObjectSize(object);
            currentSize += objectSize;
        }
        return currentSize;
    }

    /**
     * Subclass should implement this to determine size of a stored object.
     * @param object
     * @return The size of an object in BYTES.
     */
    public abstract long getObjectSize(Object object);

    /**
     * The removal impacts the LRU system, so it takes the same lock as get/put.
     */

    public Object remove(Object key) {
        synchronized (gLock) {
            // make sure we also impact the ordered keys vector.
            mOrderedKeys.removeElement(key);

            // The key was already dropped from the order list above, so eviction in put cannot pick it
            // later.
            return super.remove(key);
        }
    }

    /**
     * When a new data obj is added, the size of the object must be determined and calculated. Then:
     * 1) check current capacity. if < capacity, obj goes in
     * 2) if a single element is > than the entire capacity, it is not cached (unless allowed)
     * 3) if > capacity, and the object entry will fit by removing
     * least recently used objects, dequeue and remove object (and key from LRU ordered vector) until
     * an object of the calculated size will fit.
     */

    public Object put(Object key, Object value) {
        // Eviction, promotion and the store run as one step under the shared lock.
        synchronized (gLock) {
            // make some room if there is not enough
            long objectSize = getObjectSize(value);

            // single element really > capacity, do not cache it
            if (objectSize > mCapacity && !singleElementExceedsAllowed()) {
                // An oversized value is not stored, and an existing entry under this key is
                // dropped, so a later get does not return the old value.
                gLogger.log(Logger.FINEST, "For key: " + key + ", data size(" + objectSize + ") > capacity (" + mCapacity + "). Not caching"); // uh-oh.
                remove(key);
                // This null looks the same as a put with no previous value.
                return null;
            }
            else {
                // Dequeue and remove old objects until enough room is made for this entry.
                while (mOrderedKeys.size() > 0 && (objectSize + currentSize()) > mCapacity) {//data object must ALWAYS fit!
                    // remove oldest cached object
                    Object eldestKey = mOrderedKeys.elementAt(mOrderedKeys.size() - 1);
                    // Evicts from the tail, the least recently used key. Example: capacity 80
                    // holding 40 (older) and 30, then a put of 20: 90 > 80, so the 40 goes and 50
                    // remains.
                    super.remove(eldestKey);
                    mOrderedKeys.removeElement(eldestKey);
                }

                // promote the key, if already exists, for re-put or re-process
                mOrderedKeys.removeElement(key);
                // Eviction ran before this line, so an older value under the same key still
                // counted toward the size and may itself have been evicted.
                mOrderedKeys.insertElementAt(key, 0);
                // end promotion
            }
            // Returns the previous value under this key, or null if there was none.
            Object retVal = super.put(key, value);
            return retVal;
        }
    }

    /**
     * Logs at level 1 (FINEST), newest key first.
     */
    public void printKeys() {
        Logger.getInstance().log(Logger.FINEST, "Cache Keys:");
        for (int i = 0; i < mOrderedKeys.size(); i++) {
            Logger.getInstance().log(Logger.FINEST, "    " + mOrderedKeys.elementAt(i) + ", ");
        }
    }

    public Object get(Object key) {
        synchronized (gLock) {
            // Only keys already tracked are moved to the front. A missing key leaves the order
            // unchanged and get returns null.
            boolean removalSuccess = mOrderedKeys.removeElement(key);
            if (removalSuccess) {
                mOrderedKeys.insertElementAt(key, 0);
            }
                
            Object o = super.get(key);

            return o;
        }
    }


}
