package com.quanelix.common.transport;

import Snow.IMG_RECT;

import java.io.Serializable;

/**
 * A word found on a page and its bounds, sent to the client by Java serialization.
 */
public class WordRect implements Serializable {

    private String word;
    private IMG_RECT rect;

    public WordRect(String word, IMG_RECT rect) {
        this.word = word;
        this.rect = rect;
    }
}
