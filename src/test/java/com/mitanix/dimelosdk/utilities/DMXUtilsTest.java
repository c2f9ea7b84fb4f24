/*
 * Covers two file helpers. The first deletes a cache directory holding a file and a nested folder.
 * The second reads a content URI from the app's FileProvider into bytes many times without leaving
 * files open.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import sg.com.m1.sunshine.AppTest;

public class DMXUtilsTest extends AppTest {
    @Test
    public void deleteDirRemovesADirectoryWithFiles() throws Exception {
        File dir = new File(app.getCacheDir(), "sent");
        new File(dir, "inner").mkdirs();
        Files.write(new File(dir, "photo.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "inner/doc.pdf").toPath(), new byte[] {4});
        assertTrue(DMXUtils.deleteDir(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void readingAContentUriKeepsNoFileOpen() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The authority is the package name plus the suffix the app's FileProvider is registered
        // under.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".mitanix.fileprovider", photo);
        // Counts the process's open file descriptors before the reads.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertArrayEquals(new byte[] {1, 2, 3}, DMXUtils.getBytesFromUri(app, uri));
        }
        // A descriptor leaked per read would add twenty; allowing fewer than five extra leaves
        // room for descriptors opened elsewhere in the runtime.
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
    }
}
