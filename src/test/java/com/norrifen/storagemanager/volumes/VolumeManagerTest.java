/*
 * Checks VolumeManager in the Robolectric environment, which has a primary volume and no SD card.
 * It covers the phone root path and directory creation. It writes, appends to and deletes a file
 * through the manager's streams, then stores and drops a document tree URI.
 */
package com.norrifen.storagemanager.volumes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeManagerTest {
    @Test
    public void phoneAndCardRootsAreListedAndWrittenTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VolumeManager vm = VolumeManager.INSTANCE;
        // the primary volume that the storage manager lists
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), vm.getPhoneRoot(app));
        // With no card present there are no card roots, and a null tree grants no write
        // permission.
        assertEquals(0, vm.getSdCardRoots(app).length);
        assertFalse(vm.hasSdCardWritePermission(app, null));

        File trips = new File(vm.getPhoneRoot(app), "MyTrips");
        assertTrue(vm.createDirectory(app, trips));
        // Creating an existing directory again returns false.
        assertFalse(vm.createDirectory(app, trips));
        File out = new File(trips, "walk.gpx");
        // false opens the file for overwrite and true below appends, so the file ends up holding
        // both writes.
        try (OutputStream stream = vm.openOutputStream(app, out, false, "application/gpx+xml")) {
            stream.write("<gpx/>".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream stream = vm.openOutputStream(app, out, true, "application/gpx+xml")) {
            stream.write("\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<gpx/>\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertTrue(vm.deleteFile(app, out));
        assertFalse(out.exists());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // persistTreeUri stores the URI that getSdCardUri returns, and releaseTreeUri clears it
        // back to null.
        vm.persistTreeUri(app, tree);
        assertEquals(tree, vm.getSdCardUri(app));
        vm.releaseTreeUri(app);
        assertEquals(null, vm.getSdCardUri(app));
    }
}
