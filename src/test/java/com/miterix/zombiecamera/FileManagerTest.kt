/*
 * Checks FileManager's list of the test folder. An empty folder gives count 0 and null for the
 * last URI and for any path. A rescan counts every file, an mp4 included. addPhoto makes the new
 * file the last URI. deleteFile removes the entry and sets fileDeleted.
 */
package com.miterix.zombiecamera

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileManagerTest : PhoneTest() {

    private val fileManager get() = FileManager.getInstance()

    @Test
    fun anEmptyFolderListsNothing() {
        Phone.setUp()
        assertEquals(0, fileManager.filesCount)
        assertNull(fileManager.lastPhotoUri)
        assertNull(fileManager.getPath(0))
    }

    @Test
    fun rescanAddAndDeleteKeepTheListInStep() {
        Phone.setUp()
        val files = Phone.files("a.jpg", "b.mp4")
        fileManager.initPhotosPaths()
        assertEquals(2, fileManager.filesCount)

        val taken = File(Phone.folder, "c.jpg")
        fileManager.addPhoto(taken)
        assertEquals("file:///" + taken.path, fileManager.lastPhotoUri)

        // The flag is cleared first so the check shows deleteFile set it.
        fileManager.fileDeleted = false
        fileManager.deleteFile(0)
        assertTrue(fileManager.fileDeleted)
        assertEquals(listOf(files[1].path, taken.path), (0 until fileManager.filesCount).map { fileManager.getPath(it) })
    }
}
