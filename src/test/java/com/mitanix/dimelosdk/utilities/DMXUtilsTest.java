package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
