/*
 * Exercises MainActivity under Robolectric against files in the shared-storage tree: the ATS
 * folder that holds serial.txt and the packaged games, the app's folder under Android/data, and a
 * command log whose path comes from the SMT_DEVICE_LOG environment variable. Each test builds a
 * fresh activity with open(), clicks its buttons, and then checks widget state, the files written
 * and the shell commands recorded in the log. clean() runs around every test, so no test sees
 * files or log lines left by another. The launch test saves a valid serial first, because the quit
 * button starts disabled.
 */
package com.belrarix.smtupdater

import android.os.Looper
import android.view.View
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Drives the real MainActivity on the device's storage folder; su, pm and am are the stand-ins in stubs/bin.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val storage = File("/storage/emulated/0")
    private val ats = File(storage, "ATS")
    private val smt = File(storage, "Android/data/com.belrarix.smt")
    /**
     * File that records the device commands the activity runs, one command per line, which the
     * tests read back with readLines.
     */
    private val deviceLog = File(System.getenv("SMT_DEVICE_LOG"))
    /**
     * Each of these must end up as an APK and an icon under ATS, and as an icon under the data
     * folder.
     */
    private val games = listOf("game17", "game18", "game2000", "game5", "game6", "game7")

    /**
     * Running both before and after means each test starts with no ATS folder, no data folder and
     * no log, and leaves none behind.
     */
    @Before
    @After
    fun clean() {
        storage.mkdirs()
        ats.deleteRecursively()
        smt.deleteRecursively()
        deviceLog.delete()
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * views hold their initial state.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun save(activity: MainActivity, serial: String) {
        activity.serialEditText.setText(serial)
        activity.serialButton.performClick()
    }

    @Test
    fun opensTheUpdaterScreen() {
        var activity = open()
        assertTrue(activity.copyButton.isEnabled)
        assertFalse(activity.serialButton.isEnabled)
        assertFalse(activity.appQuitButton.isEnabled)
        for (bar in listOf(activity.progressBar1, activity.progressBar3, activity.progressBar4)) {
            assertEquals(View.GONE, bar.visibility)
        }
        assertEquals("", activity.infoText.text.toString())

        // Writing serial.txt before a second open() shows that an existing serial file changes the
        // start state: the serial button is enabled and the copy log reports a pass.
        ats.mkdirs()
        File(ats, "serial.txt").writeText("{\"serial\":\"SMT240001\"}\n")
        activity = open()
        assertTrue(activity.serialButton.isEnabled)
        assertEquals("Update pass", activity.copyLogText.text.toString())
        assertEquals("Please enter the product serial number.", activity.serialLogText.text.toString())
    }

    @Test(timeout = 60_000)
    fun updateInstallsTheBundledGames() {
        val activity = open()
        activity.copyButton.performClick()
        val done = "The update is complete.\nPlease enter the product serial number."
        // Robolectric does not run main-looper work by itself, so the loop idles the looper and
        // sleeps until the completion text appears, letting updates posted from other threads
        // reach the views.
        val deadline = System.currentTimeMillis() + 120_000
        while (activity.copyLogText.text.toString() != done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(done, activity.copyLogText.text.toString())
        assertTrue(activity.serialButton.isEnabled)

        val log = deviceLog.readLines()
        assertTrue(log.contains("pm grant com.belrarix.smtupdater android.permission.WRITE_EXTERNAL_STORAGE"))
        assertTrue(log.contains("pm grant com.belrarix.smtupdater android.permission.READ_EXTERNAL_STORAGE"))
        // Exactly 20 uninstall lines are expected in total, and the six game uninstalls checked
        // below must be among them.
        assertEquals(20, log.count { it.startsWith("pm uninstall ") })
        for (game in games) {
            assertTrue(game, File(ats, "Package/$game.apk").isFile)
            assertTrue(game, File(ats, "Icon/$game.png").isFile)
            assertTrue(game, File(smt, "Icon/$game.png").isFile)
            assertTrue(game, log.contains("pm uninstall com.belrarix.$game"))
            assertTrue(game, log.contains("pm install -r /storage/emulated/0/ATS/Package/$game.apk"))
        }
    }

    @Test
    fun savesAValidSerial() {
        ats.mkdirs()
        val activity = open()
        save(activity, "SMT240001")
        // Stored as a JSON object with a trailing newline, the same format the first test uses as
        // a fixture.
        assertEquals("{\"serial\":\"SMT240001\"}\n", File(ats, "serial.txt").readText())
        assertEquals("Saving is complete. Please proceed to the next step.", activity.serialLogText.text.toString())
        assertTrue(activity.appQuitButton.isEnabled)
        assertEquals("After completing the above, \nturn off SMT and then turn it on again.", activity.infoText.text.toString())
    }

    @Test
    fun rejectsAWrongSerial() {
        ats.mkdirs()
        val activity = open()
        // Covers an empty entry, a longer number, a wrong prefix, letters after the prefix, and
        // SMT240000. The same activity is reused, so every rejection must leave no file behind.
        for (serial in listOf("", "SMT240000000001", "ABC240001", "SMT24ABC", "SMT240000")) {
            save(activity, serial)
            assertEquals(serial, "Please re-enter the serial number after checking it.", activity.serialLogText.text.toString())
            assertFalse(serial, File(ats, "serial.txt").exists())
            assertFalse(serial, activity.appQuitButton.isEnabled)
        }
    }

    @Test(timeout = 60_000)
    fun launcherRunStartsTheAutostartApp() {
        ats.mkdirs()
        val activity = open()
        save(activity, "SMT240001")
        // The log holds exactly one am start line, so opening the activity and saving the serial
        // recorded no commands of their own.
        activity.appQuitButton.performClick()
        assertFalse(activity.appQuitButton.isEnabled)
        assertEquals(
            listOf("am start -a android.intent.action.MAIN -n com.belrarix.autostart/.MainActivity -c android.intent.category.LAUNCHER"),
            deviceLog.readLines()
        )
    }
}
