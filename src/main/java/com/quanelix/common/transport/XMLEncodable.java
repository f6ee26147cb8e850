package com.quanelix.common.transport;

/**
 * Objects sent to the client as XML.
 */
public interface XMLEncodable {
    String toXML();
}
