/*
 * Lets callers set the retrieval and upload servlet path stems held in the inherited IOConfig
 * fields.
 */
package com.quanelix.ajax.servlet;

import com.quanelix.common.utils.IOConfig;

public class AjaxConfig extends IOConfig
{
  public void setRetrievalServletName(String name)
  {
    mRetrievalServletPathStem = name;
  }

  public void setUploadServletName(String name)
  {
    mUploadServletPathStem = name;
  }
}
