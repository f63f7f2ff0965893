package de.rallarix.gedaechtnistraining

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageInstaller
import android.provider.Settings
import de.rallarix.gedaechtnistraining.update.UpdateTexts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.InstallerStandIn
import stubs.UpdateServerStandIn
import java.io.File
import java.nio.file.Files

/** The self-update jobs through the activity, against the update server and installer stand-ins. */
class UpdateJobsTest : AppHarness() {
    private lateinit var server: UpdateServerStandIn

    @Before
    fun startServer() {
        server = UpdateServerStandIn.create(Files.createTempDirectory("update-server").toFile())
        server.configure()
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing keeps the base URL, key and certificate hash from reaching a later test.
        listOf("updateBaseUrl", "updatePublicKey", "updateCertSha256").forEach { System.clearProperty("rallarix.$it") }
    }

    private fun offered(): AlertDialog {
        // Matches by title so that other dialogs are ignored.
        settle(30_000) { dialog()?.let { org.robolectric.Shadows.shadowOf(it).title == UpdateTexts.TITLE } == true }
        return dialog()!!
    }

    @Test
    fun aVerifiedUpdateIsAnnouncedAndOffered() {
        start()
        val offer = offered()
        assertEquals("1.1.0", events("update-downloaded").single().getJSONObject("data").getString("version"))
        assertTrue(dialogText().startsWith("Version 1.1.0 ist bereit; du nutzt Version 1.0.0."))
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(200)
        // Declining shows the later notice, and install-update afterwards succeeds because the
        // verified update is still ready.
        assertEquals(UpdateTexts.LATER_NOTICE, dialogText())
        assertEquals("""{"success":true}""", result("install-update").toString())
    }

    @Test
    fun anInstallGoesThroughThePermissionAndTheInstaller() {
        start()
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(200)
        // The first install click opens the settings screen for installing unknown apps.
        val settings = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        controller.pause().stop()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result code is RESULT_CANCELED, yet the install goes on after resume, so the granted
        // permission decides, not the result code.
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        controller.restart().resume()
        settle { InstallerStandIn.committed.isNotEmpty() }
        val session = InstallerStandIn.committed.keys.single()
        // The bytes written into the single committed session equal the size of the one downloaded
        // file in cacheDir/updates.
        assertEquals(File(app.cacheDir, "updates").listFiles()!!.single().length(), InstallerStandIn.written[session])
        assertEquals(UpdateTexts.INSTALL_RUNNING, dialogText())
        // Drains the activities already started, so the next check sees only the confirmation
        // intent.
        while (shadowOf(controller.get()).nextStartedActivity != null) continue
        // Pending user action makes the host start the installer's confirm activity; a later
        // failure status shows the failure text.
        InstallerStandIn.answer(app, PackageInstaller.STATUS_PENDING_USER_ACTION)
        settle { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(controller.get()).nextStartedActivity.action)
        InstallerStandIn.answer(app, PackageInstaller.STATUS_FAILURE)
        settle { dialogText() == UpdateTexts.INSTALL_FAILED }
        assertEquals(UpdateTexts.INSTALL_FAILED, dialogText())
    }

    @Test
    fun aManifestSignedWithAnotherKeyIsRefused() {
        // A manifest signed with another key yields one verification-failed event, the failure
        // dialog and no download event.
        server.publish(foreignKey = true)
        start()
        settle(30_000) { events("update-verification-failed").isNotEmpty() }
        assertEquals(1, events("update-verification-failed").size)
        assertEquals(UpdateTexts.VERIFICATION_FAILED, dialogText())
        assertTrue(events("update-downloaded").isEmpty())
    }

    @Test
    fun aNewMajorVersionIsOnlyAnnounced() {
        // A major release is only announced with its version, and the updates cache stays empty or
        // absent.
        server.release("2.0.0", 3)
        start()
        settle(30_000) { events("major-update-available").isNotEmpty() }
        assertEquals(JSONObject().put("version", "2.0.0").toString(), events("major-update-available").single().getJSONObject("data").toString())
        assertEquals(null, File(app.cacheDir, "updates").listFiles()?.firstOrNull())
    }
}
