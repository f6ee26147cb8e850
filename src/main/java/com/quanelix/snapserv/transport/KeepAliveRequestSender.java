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
     * @param sessionId The session id.
     */
    public void sendKeepAliveMessage(String sessionId);
}
