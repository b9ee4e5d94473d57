/*
 * Tests the live-update mode, where the last argument of setXASContext is true. The first check
 * copies the native library from target/native into the app's files folder and loads it from
 * there. A stored copy is replaced only when the bundled version is newer. A newer library
 * published on the server is downloaded into files/temp by SOUpdate and moved into place by the
 * next checkApp. The helpers write and read the copy and library.properties, whose so.version key
 * holds the version of the stored copy.
 */
package com.nortevia.xas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/**
 * Copies are always written to fresh files: overwriting a library in place while it is loaded
 * would change code under the running JVM.
 */
public class LiveUpdateTest extends InstalledAppTest {
    /**
     * These are the bytes of the library the build puts in target/native, and each copy is
     * compared against them.
     */
    private byte[] bundled;
    /**
     * This is the app's files folder under Robolectric's /data/data path, where the copy,
     * library.properties and the temp folder go.
     */
    private File files;

    @Before
    public void liveUpdateOn() throws IOException {
        bundled = read(new File("target/native/libXAS_jni.so"));
        files = new File("/data/data/" + context.getPackageName() + "/files");
        if (files.exists()) {
            try (Stream<Path> paths = Files.walk(files.toPath())) {
                // Reverse order deletes children before their folders, because File.delete fails
                // on a folder that is not empty, so temp is removed too and each test starts with
                // no copy.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // JUnit runs the superclass @Before first, so this call replaces install's setting and
        // turns live update on for every test in this class.
        shield.setXASContext(server.domain(), "A", "1.0", true);
    }

    @Test
    public void theFirstCheckCopiesTheLibraryAndRunsOnTheCopy() throws IOException {
        assertEquals(shield.SUCCESS_CODE, shield.checkApp(context));

        assertArrayEquals(bundled, read(new File(files, "libXAS_jni.so")));
        assertEquals("1.0", storedVersion());
        // /proc/self/maps lists the files mapped into this JVM, so it shows which copy of the
        // library was actually loaded.
        String maps = Files.readString(Path.of("/proc/self/maps"));
        assertTrue(maps.contains(files + "/libXAS_jni.so"));
        assertFalse(maps.contains("target/native/libXAS_jni.so"));
    }

    @Test
    public void onlyANewerBundledVersionReplacesTheCopy() throws IOException {
        // A stored 0.5 is older than the bundled 1.0, so the first check replaces it with the
        // bundled bytes and records 1.0.
        store("0.5", "old library".getBytes(StandardCharsets.US_ASCII));
        shield.checkApp(context);
        assertArrayEquals(bundled, read(new File(files, "libXAS_jni.so")));
        assertEquals("1.0", storedVersion());

        // A stored version equal to (1.0) or newer than (2.0) the bundled one must survive the
        // check byte for byte, and the marker tells that copy apart from the bundled bytes.
        for (String stored : new String[] {"1.0", "2.0"}) {
            byte[] kept = withMarker("kept at " + stored);
            store(stored, kept);
            shield.checkApp(context);
            assertArrayEquals(kept, read(new File(files, "libXAS_jni.so")));
            assertEquals(stored, storedVersion());
        }
    }

    @Test
    public void aNewerLibraryOnTheServerIsStagedAndInstalledByTheNextCheck() throws IOException {
        byte[] update = withMarker("1.1");
        server.publishLibrary("1.1", Files.write(File.createTempFile("libXAS_jni", ".so").toPath(), update));

        // The server offers 1.1, which is above the client's 1.0, so the check gives UPDATE_CODE
        // instead of a session, and the update URL is the domain plus the server's relative path.
        assertEquals(shield.UPDATE_CODE, shield.checkApp(context));
        assertEquals(server.domain() + "lib/libXAS_jni.so", shield.getUpdateURL());

        // SOUpdate stages the download in files/temp and leaves the loaded copy alone, then
        // reports success both by returning 0 and through UPDATE_RESULT.
        assertEquals(0, shield.SOUpdate(shield.getUpdateURL()));
        assertTrue(shield.UPDATE_RESULT);
        assertArrayEquals(update, read(new File(files, "temp/libXAS_jni.so")));

        // The next check moves the staged file into place and removes the temp folder.
        shield.checkApp(context);
        assertArrayEquals(update, read(new File(files, "libXAS_jni.so")));
        assertFalse(new File(files, "temp").exists());
    }

    /** The bundled library with bytes after its end: it still loads, and its code is the same. */
    private byte[] withMarker(String marker) {
        byte[] extra = marker.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads the array with zeros up to the new length, and arraycopy then overwrites
        // those bytes with the marker, so the marker "1.1" adds 3 bytes.
        byte[] library = Arrays.copyOf(bundled, bundled.length + extra.length);
        System.arraycopy(extra, 0, library, bundled.length, extra.length);
        return library;
    }

    private void store(String version, byte[] library) throws IOException {
        files.mkdirs();
        File copy = new File(files, "libXAS_jni.so");
        copy.delete();
        Files.write(copy.toPath(), library);
        Properties properties = new Properties();
        properties.setProperty("so.version", version);
        try (FileOutputStream out = new FileOutputStream(new File(files, "library.properties"))) {
            properties.store(out, null);
        }
    }

    private String storedVersion() throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(files, "library.properties"))) {
            properties.load(in);
        }
        // This gives null if the file has no so.version key.
        return properties.getProperty("so.version");
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
