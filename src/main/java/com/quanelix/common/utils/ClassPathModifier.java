package com.quanelix.common.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Adds jars or folders to the class loader that loaded the web application, through the
 * addURL(URL) its class declares or inherits (URLClassLoader and servlet containers' loaders).
 */
public class ClassPathModifier {

    public static void addFile(File file) throws IOException {
        addURL(file.toURI().toURL());
    }

    public static void addURL(URL url) throws IOException {
        ClassLoader loader = ClassPathModifier.class.getClassLoader();
        try {
            for (Class c = loader.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method addURL = c.getDeclaredMethod("addURL", URL.class);
                    addURL.setAccessible(true);
                    addURL.invoke(loader, url);
                    return;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
        } catch (Exception e) {
            throw new IOException("Unable to add " + url + " to the class path", e);
        }
        throw new IOException("Unable to add " + url + " to the class path: the class loader has no addURL");
    }
}
