package com.quanelix.common.utils;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.util.Properties;

/**
 * Look-and-feel settings (strings, colours, fonts) read from the optional class path resource
 * assets.properties; keys it lacks answer the caller's default. It must not log: the Logger
 * builds one while it is being built.
 */
public class AssetManager {

    private static AssetManager gInstance;

    private final Properties mAssets = new Properties();

    private AssetManager() {
        try (InputStream in = AssetManager.class.getResourceAsStream("/assets.properties")) {
            if (in != null) {
                mAssets.load(in);
            }
        } catch (Exception e) {
            // no asset file: defaults only
        }
    }

    public static synchronized AssetManager getInstance() {
        if (gInstance == null) {
            gInstance = new AssetManager();
        }
        return gInstance;
    }

    public String getString(String key, String defaultValue) {
        return mAssets.getProperty(key, defaultValue);
    }

    /**
     * @param defaultValue used when the key is absent; a value is read as Color.decode does ("#RRGGBB")
     */
    public Color getColor(String key, Color defaultValue) {
        String value = mAssets.getProperty(key);
        return value == null ? defaultValue : Color.decode(value);
    }

    /**
     * @param defaultValue used when the key is absent; a value is read as Font.decode does ("Helvetica-BOLD-12")
     */
    public Font getFont(String key, Font defaultValue) {
        String value = mAssets.getProperty(key);
        return value == null ? defaultValue : Font.decode(value);
    }
}
