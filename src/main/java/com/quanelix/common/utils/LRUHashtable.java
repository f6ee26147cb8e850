package com.quanelix.common.utils;

/**
 * Utility class for creating a generic LRU Hashtable.A normal Hashtable, with capacity limited by object count instead of strictly storage space. Puts and gets
 * work together to determine which object entry is promoted to the front of the
 * 'LRU' list. If the capacity limit will be exceeded by a put operation, the oldest accessed
 * key is dequeued and the object it represents removed.
 */
public class LRUHashtable extends CapacityLimitedHashtable {

    private static final int DEFAULT_MAX_ENTRIES = 5;


    /**
     * Every stored object counts as one entry.
     *
     * @param object
     * @return always 1, so the capacity limits the number of objects.
     */
    public long getObjectSize(Object object) {
        // Every entry counts as 1, so capacity is a maximum entry count. Example: a capacity of 5
        // keeps the five most recently used keys.
        return 1;
    }

    public LRUHashtable(long max) {
        super(max); // set max number of objects

    }
}
