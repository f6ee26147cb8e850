/*
 * Bounds a cache of byte arrays by their combined length in bytes and lets the superclass evict
 * least recently used entries; its main method starts eleven threads that each get and then put
 * one key against a capacity of 80.
 */
package com.quanelix.common.utils;

public class LRUByteLimitedHashtable extends CapacityLimitedHashtable {

    public LRUByteLimitedHashtable(long capacity) {
       super(capacity); // limit this hash table by size (in bytes) of all data objects.
    }

    public long getObjectSize(Object object) {
       // Each stored value must be a byte[]; any other type fails this cast during put or
       // currentSize.
       byte[] byteArray = (byte[])object;
       return byteArray.length;
    }
    
    public static void main(String[] args){
        byte[] byte1 = new byte[10];
        byte[] byte2 = new byte[20];
        byte[] byte3 = new byte[30];
        byte[] byte4 = new byte[40];
        byte[] byte5 = new byte[50];
        byte[] byte6 = new byte[60];
        byte[] byte7 = new byte[70];
        byte[] byte8 = new byte[80];
        // With capacity 80, an 80-byte array fills the table alone and evicts every other entry
        // before it goes in; thread start order is not fixed, so the final contents vary.
        LRUByteLimitedHashtable lru = new LRUByteLimitedHashtable(80);
        LoadThread lt1 = lru.new LoadThread(lru, "Test1", byte1);
        LoadThread lt2 = lru.new LoadThread(lru, "Test2", byte2);
        LoadThread lt3 = lru.new LoadThread(lru, "Test3", byte3);
        LoadThread lt4 = lru.new LoadThread(lru, "Test4", byte4);
        LoadThread lt5 = lru.new LoadThread(lru, "Test5", byte5);
        LoadThread lt6 = lru.new LoadThread(lru, "Test6", byte6);
        LoadThread lt7 = lru.new LoadThread(lru, "Test7", byte7);
        LoadThread lt8 = lru.new LoadThread(lru, "Test8", byte8);
        LoadThread lt9 = lru.new LoadThread(lru, "Test9", byte7);
        LoadThread lt10 = lru.new LoadThread(lru, "Test10", byte8);
        LoadThread lt11 = lru.new LoadThread(lru, "Test11", byte8);

        lt1.start();
        lt2.start();
        lt3.start();
        lt4.start();
        lt5.start();
        lt6.start();
        lt7.start();
        lt8.start();
        lt9.start();
        lt10.start();
        lt11.start();
    }
    
    class LoadThread extends Thread {
        public LRUByteLimitedHashtable lru;
        byte[] mData;
        Object mKey;

        public LoadThread(LRUByteLimitedHashtable table, Object key, byte[] data) {
            lru = table;
            mData = data;
            mKey = key;
        }
        
        public void run(){
            // The get first promotes the key if it is already present, then put stores it and may
            // evict older keys.
            lru.get(mKey);
            lru.put(mKey, mData);
             Logger.getInstance().log("Data returned on get " + mKey);
        }
    }
}
