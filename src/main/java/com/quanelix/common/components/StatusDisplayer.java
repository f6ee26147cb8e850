package com.quanelix.common.components;

/**
 * Shows status messages, e.g. those of FlexSnapIOLayer.
 */
public interface StatusDisplayer {

    public void displayStatus(String status);
}
