package com.quanelix.snapserv.transport;

/**
 * Returns nothing and declares no exception, so callers get no failure signal.
 */
public interface KeepAliveRequestSender 
{
    /**
     * This method is implemented by any SnapServRetrieval implementation
     * to support some sort of keep alive message.
     * 
     * @param objectId The object id.
     */
    public void sendKeepAliveMessage(String objectId);
}
