/*
 * Static registry mapping servlet names to their RetrievalProcessorConfig; the table is created on
 * the first add, getConfig returns null before that or for an unknown name, and adding a name
 * again replaces its config.
 */
package com.quanelix.clientcontentserver;

import java.util.Hashtable;

public class ContentServerConfigHash
{
  private static Hashtable gInternalHash;

  public static void addRetrievalConfig(String servletName, RetrievalProcessorConfig rpConfig)
  {
    if(gInternalHash == null)
    {
      gInternalHash = new Hashtable();
    }
    gInternalHash.put(servletName, rpConfig);
  }

  public static RetrievalProcessorConfig getConfig(String servletName)
  {
    if(gInternalHash == null)
      return null;
    return (RetrievalProcessorConfig) gInternalHash.get(servletName);
  }
}
