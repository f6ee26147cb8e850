/*
 * Subtype of the saver interface that adds no methods.
 */
package com.quanelix.snapserv.servlet;

public interface VirtualViewerSaverInterface extends FlexSnapSISaverInterface
{
}
