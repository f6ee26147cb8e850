/*
 * Subtype of the content handler interface that adds no methods.
 */
package com.quanelix.snapserv.servlet;

public interface VirtualViewerContentHandlerInterface extends FlexSnapSIContentHandlerInterface
{
}
