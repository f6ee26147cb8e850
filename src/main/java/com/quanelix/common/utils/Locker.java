package com.quanelix.common.utils;

import java.util.Hashtable;

public class Locker{

   private Hashtable myLocks = new Hashtable();

   public synchronized Object getLock(String txt) {
       // Hashtable compares keys with equals, so equal text finds the same stored lock.
       txt = new String(txt);
       if (!myLocks.containsKey(txt)) {
           myLocks.put(txt, new Object());
       }
       return myLocks.get(txt);
   }

   /*
    * Removes the stored lock for the given text.
    * @param txt
    */
   public void destroyLock(String txt) {
       // The next getLock for this text creates a new object, so holders of the old lock no longer
       // exclude later callers.
       myLocks.remove(txt);
   }

}
