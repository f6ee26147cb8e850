package com.quanelix.common.utils;

import java.net.URLEncoder;

/**
 * This class act's as a StringBuffer, but will assist in dropping the parameters into a URL for Servlet invocation.
 */
public class URLBuffer {

  private StringBuffer sb;

  /**
   * The first parameter gets '?' and later ones get '&'. Text added through append is not checked
   * for an existing query.
   */
  private boolean questionMarkAdded = false;

  public URLBuffer() {
    sb = new StringBuffer();
  }

  public void append(String token) {
    sb.append(token);
  }

  public void appendParameter(String name, int value) {
    appendParameter(name, String.valueOf(value));
  }

  public void appendParameter(String name, boolean value) {
    appendParameter(name, String.valueOf(value));
  }

  public void appendParameter(String name, double value) {
    appendParameter(name, String.valueOf(value));
  }

  public void appendParameter(String name, String value) {

    // Null values are skipped, writing neither name nor separator.
    if (value == null) return;


    if (!questionMarkAdded) {
      sb.append("?");
      questionMarkAdded=true;
    } else {
      sb.append("&");
    }

    sb.append(name);
    sb.append("=");
    // Only the value is URL-encoded; the name is written as given.
    sb.append(URLEncoder.encode(value));
  }

  /**
   * Converts to a string
   * @return the current string.
   */
  @Override
  public String toString() {
    return sb.toString();
  }
}
