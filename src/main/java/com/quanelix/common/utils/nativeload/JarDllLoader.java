package com.quanelix.common.utils.nativeload;

import com.quanelix.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

/**
 * The purpose of this class is to load the DLLS and EXE's from appropriate locations. By 'appropriate' we mean JAR file or local file system. If they are on the local file system, they can be loaded with reference to path and name. When from a JAR, we must copy them out.
 *
 */
public class JarDllLoader {

    private static final String TMP_SUB_DIR = "quanelix";
    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
    private static final String JAR_SCHEME = "jar";
    private static final String FILE_SCHEME = "file";


    /**
     * Returns true whenever it returns. Failure, including a missing resource, surfaces as the
     * thrown exception.
     */
    public static boolean loadLibrary(Class c, String libraryName) throws Exception {
        loadDll(c, libraryName);
        return true;
    }

    /**
     * For a file: resource the file is returned directly. For a jar: resource it is copied into
     * a new temp directory private to this process. Other schemes, a missing resource or any
     * failure give null.
     */
    public static File locateExe(Class c, String exeName) {
        URL url = c.getResource(exeName);

        try {
            URI uri = new URI(url.toString());
            String scheme = uri.getScheme();

            if (scheme.equals(FILE_SCHEME)) {
                File exeFile = new File(uri);
                Logger.getInstance().log(Logger.FINEST, "File exe located at " + uri.toString());
                return exeFile;
            } else if (scheme.equals(JAR_SCHEME)) {
                File tempDir = Files.createTempDirectory(TMP_SUB_DIR).toFile();
                File temporaryExe = new File(tempDir, exeName);
                try {
                    extractURLToFile(temporaryExe, url);
                    Logger.getInstance().log(Logger.FINEST, "jar exe loaded successfully downloaded to " + uri.toString());
                    return temporaryExe;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static void loadDll(Class c, String libraryName) throws Exception {

        // Maps the bare name to the platform file name, e.g. "foo" to "foo.dll" on Windows or
        // "libfoo.so" on Linux.
        String dllFileName = System.mapLibraryName(libraryName);

        URL url = c.getResource(dllFileName);

        URI uri = new URI(url.toString());
        String scheme = uri.getScheme();

        if (scheme.equals(FILE_SCHEME)) {
            System.load(new File(uri).getAbsolutePath());
            Logger.getInstance().log(Logger.FINEST, "file dll loaded successfully from " + uri.toString());
        } else if (scheme.equals(JAR_SCHEME)) {
            // a new directory that only this user can write, so no other user can plant the file
            File tempDir = Files.createTempDirectory(TMP_SUB_DIR).toFile();
            File temporaryDLL = new File(tempDir, dllFileName);
            try {
                extractURLToFile(temporaryDLL, url);
                System.load(temporaryDLL.getAbsolutePath());
                Logger.getInstance().log(Logger.FINEST, "jar dll loaded successfully from " + uri.toString());
            } finally {
                // Runs whether or not loading succeeded. Every file in the temp directory whose
                // name ends with the library file name is deleted, then the directory itself.
                File[] directoryFiles = tempDir.listFiles();

                for (int fileIndex = 0; fileIndex < directoryFiles.length; fileIndex++) {
                    if (directoryFiles[fileIndex].getName().endsWith(dllFileName)) {
                        directoryFiles[fileIndex].delete();
                    }
                }
                tempDir.delete();
            }
        }
    }

    /**
     * Copies the whole resource in 4096-byte chunks, overwriting any existing file.
     */
    private static void extractURLToFile(File temporaryDLL, URL dllURL) throws IOException {
        InputStream inputStream = dllURL
                .openStream();
        FileOutputStream outputStream = new FileOutputStream(temporaryDLL);
        byte[] byteArray = new byte[4096];
        int i = 0;

        while ((i = inputStream.read(byteArray)) > 0) {
            outputStream.write(byteArray, 0, i);
        }
        outputStream.close();
        inputStream.close();
    }

}
