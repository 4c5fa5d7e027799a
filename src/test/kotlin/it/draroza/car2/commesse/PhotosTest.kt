/*
 * Tests adding a photo to job 1 from the gallery and from the camera, with Robolectric answering
 * the requests the app starts for a result. Each test opens the photo sheet and picks a source.
 * answer then returns a result as the system app would, and the test waits for the preview and
 * uploads. Finally it checks the stored row through the backend and the uploaded bytes through the
 * server. forgetFileProviderRoots runs before each test and clears FileProvider's static root
 * cache, because each test gets a different cache folder.
 */
package it.draroza.car2.commesse

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.draroza.car2.app.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhotosTest : CommesseTest() {
    /**
     * A getter rather than a stored value, so each use asks ApplicationProvider for the current
     * test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** FileProvider caches its roots statically, and every test has another cache folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun picksUploadsShowsAndDeletesAPhoto() {
        // The picked image is 2400 by 1200 and sits under photos/ in the cache. The app's
        // FileProvider must cover that folder, or getUriForFile below would throw.
        val picked = File(app.cacheDir, "photos/cofano.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "png", picked)
        val scenario = openDetail("Tagliando furgone", "furgone")
        scrollClick("Foto")
        clickInDialog("Galleria")
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", picked)
        // The provider's own file descriptors need reflection the JDK forbids here: Robolectric serves the bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { picked.inputStream() }
        // The gallery picker's result carries the file's content uri as its data.
        scenario.answer(MediaStore.ACTION_PICK_IMAGES) { Intent().setData(uri) }
        waitForDescription("Foto selezionata")
        type(0, "Cofano anteriore")
        clickInDialog("Carica Foto")
        acknowledge("Foto caricata con successo")
        compose.waitForText("FOTO (1)")
        val photo = onlyPhoto()
        assertEquals("Cofano anteriore", photo.str("notes"))
        // The upload is re-encoded: the name keeps its stem with a jpg extension, and the bytes
        // begin with the JPEG start marker. The 2400-pixel-wide image comes back 1600 wide.
        assertEquals("cofano.jpg", photo.str("original_name"))
        val jpeg = server.uploadedFile(photo.str("image_path")!!)!!
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        assertEquals(1600, ImageIO.read(jpeg.inputStream()).width) // scaled down to the long side's limit
        val url = "GET /${photo.str("image_path")}?token="
        // The thumbnail is then fetched from the photo's image path with a token query.
        compose.waitUntil(15_000) { server.requestLog.any { it.startsWith(url) } } // the thumbnail, from the files base

        // Scrolls the detail column to the thumbnail and opens the viewer, which shows position 1
        // of 1 with the notes, then closes it.
        detail().performScrollToNode(hasContentDescription("Foto 1"))
        compose.onNodeWithContentDescription("Foto 1").performClick()
        compose.waitForText("1 / 1")
        compose.waitForText("Cofano anteriore")
        compose.onNodeWithContentDescription("Chiudi").performClick()
        compose.waitForGone("1 / 1")

        compose.onNodeWithContentDescription("Elimina foto").performClick()
        compose.waitForText("Sei sicuro di voler eliminare questa foto?")
        clickInDialog("Elimina")
        acknowledge("Foto eliminata")
        compose.waitForText("Nessuna foto")
        assertTrue(list("jobs/1/photos").isEmpty())
    }

    @Test
    fun takesAPhotoIntoTheCacheAndUploadsItWithoutNotes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scenario = openDetail("Tagliando furgone", "furgone")
        scrollClick("Foto")
        clickInDialog("Scatta foto")
        var shot: File? = null
        // The app passes an output uri from its own FileProvider. The test writes a 640 by 480
        // JPEG to the matching cache file and returns no data, as camera apps do when they write
        // to EXTRA_OUTPUT.
        scenario.answer(MediaStore.ACTION_IMAGE_CAPTURE) { intent ->
            @Suppress("DEPRECATION") val out = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("${app.packageName}.fileprovider", out.authority)
            shot = File(app.cacheDir, "photos/${out.lastPathSegment}")
            ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", shot)
            null
        }
        waitForDescription("Foto selezionata")
        // Once the app has read the shot, it deletes the temporary file, but the file's name still
        // becomes original_name.
        assertTrue("temp file removed", !shot!!.exists())
        clickInDialog("Carica Foto")
        acknowledge("Foto caricata con successo")
        compose.waitForText("FOTO (1)")
        val photo = onlyPhoto()
        assertNull(photo.str("notes"))
        assertEquals(shot!!.name, photo.str("original_name"))
        // Only the first byte is checked here, the start of the JPEG marker.
        assertEquals(0xFF.toByte(), server.uploadedFile(photo.str("image_path")!!)!![0])
    }

    /** Answers the activity the app started for a result, as the system app would: RESULT_OK with [data]. */
    private fun ActivityScenario<MainActivity>.answer(action: String, data: (Intent) -> Intent?) = onActivity {
        // Other requests may come first (e.g. the one-time notification permission).
        val started = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { r -> r.intent.action == action }
        // receiveResult delivers RESULT_OK to the very request the app started, matched through
        // its intent.
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data(started.intent))
    }

    /**
     * Waits until a node with this content description exists, such as the preview after a photo
     * has been picked.
     */
    private fun waitForDescription(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single fails unless job 1 has exactly one photo, which holds because each test uploads one.
     */
    private fun onlyPhoto(): JsonElement = list("jobs/1/photos").single()
}
