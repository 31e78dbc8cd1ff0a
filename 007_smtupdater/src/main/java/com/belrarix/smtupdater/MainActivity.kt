/*
 * Drives a root-shell device update in three button-driven steps. The copy button grants storage
 * permissions, then CopyThread copies the bundled "Icon" and "Package" asset folders to external
 * storage and returns to the UI thread, where startReplaceApk builds an install command line in
 * cmd and starts ReplaceThread. That thread uninstalls a fixed package list, installs every copied
 * package, copies the icons and deletes most copied package files, then unlocks the serial step.
 * The serial step checks the typed serial and saves it as JSON, which unlocks a button that starts
 * a launcher activity through the root shell.
 */
package com.belrarix.smtupdater

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Holds whichever worker is current, first the CopyThread and then the ReplaceThread that
     * replaces it, so that onDestroy and the next start can interrupt it.
     */
    private var thread: Thread? = null
    private var isRun : Boolean? = false
    private val handler = Handler()
    /**
     * Collects the install command line. startReplaceApk appends to it, and installApk sends its
     * whole content to the root shell.
     */
    private var cmd: StringBuffer? = null
    private var pStatus = 0
    /**
     * The same path is read as a marker in onCreate and written by onCreateSerialNumber.
     */
    private val strSerialPath = "/storage/emulated/0/ATS/serial.txt"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        onClickUI()
        copyButton.isEnabled = true
        serialButton.isEnabled = false
        appQuitButton.isEnabled = false
        progressBar1.visibility = View.GONE
        progressBar3.visibility = View.GONE
        progressBar4.visibility = View.GONE
        infoText.text = ""
        cmd = StringBuffer()

        // If a serial file already exists, the screen opens at the serial step with the copy
        // button still enabled.
        val checkFile = File(strSerialPath)
        if(checkFile.exists()) {
            serialButton.isEnabled = true
            copyLogText.text = "Update pass"
            serialLogText.text = "Please enter the product serial number."
            titleText.text = "After entering the product serial number and saving, press the LAUNCHER APP RUN button."
        }
    }
    fun onClickUI() {
        copyButton.setOnClickListener {
            Log.d("belrarix updater", "Copy Start")
            copyButton.isEnabled = false
            copyLogText.text = "Update in progress.\nThis may take more than 5 minutes."
            // Runs synchronously before the copy starts, because the copy writes to external
            // storage and needs those grants first.
            setPermission()
            progressBar1.visibility = View.VISIBLE
            startCopyAsset()
        }

        serialButton.setOnClickListener {
            Log.d("belrarix updater", "Check serial number!")
            serialLogText.text = "Checking if it is the correct serial number."
            progressBar3.visibility = View.VISIBLE

            // The check and the file write run on the main thread, so the progress bar is hidden
            // again before control returns.
            if(onCreateSerialNumber()) {
                serialLogText.text = "Saving is complete. Please proceed to the next step."
                appQuitButton.isEnabled = true
                // The extra power-cycle instruction is shown only on versions newer than KitKat.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
                    infoText.text = "After completing the above, \nturn off SMT and then turn it on again."
                }
            } else {
                serialLogText.text = "Please re-enter the serial number after checking it."
            }
            progressBar3.visibility = View.GONE
        }

        appQuitButton.setOnClickListener {
            Log.d("belrarix updater", "run Button Click!")
            val immhide: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            immhide.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            appQuitButton.isEnabled = false
            progressBar4.visibility = View.VISIBLE
            // Returns only after the root shell exits, because launcherAppRun waits on the
            // process.
            launcherAppRun()
            progressBar4.visibility = View.GONE
        }
    }


    @Throws(IOException::class)
    private fun copyFile(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        // read returns -1 at end of stream, and only the bytes actually read are written. For
        // example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
        while (input.read(buffer).also { read = it } != -1) {
            output.write(buffer, 0, read)
        }
    }

    private fun copyAsset(paths:String) {
        val assetManager = assets
        var files: Array<String>? = null
        try {
            files = assetManager.list(paths)
            // mkdir creates only one level, so the ATS parent is created before the subfolder for
            // paths.
            var dir = File("/storage/emulated/0/ATS/")
            if (!dir.exists()){
                dir.mkdir()
            }
            dir = File("/storage/emulated/0/ATS/$paths/")
            if (!dir.exists()){
                dir.mkdir()
            }
        } catch (e: IOException) {
            // If listing fails, files stays null and nothing from this folder is copied.
            Log.e("tag", "Failed to get asset file list.", e)
        }
        if (files != null) {
            for (filename in files) {
                var `in`: InputStream? = null
                var out: OutputStream? = null
                try {
                    // A failure on one file is logged and the loop moves on to the next file.
                    `in` = assetManager.open("$paths/$filename")
                    val outFile = File("/storage/emulated/0/ATS/$paths/$filename")
                    out = FileOutputStream(outFile)
                    copyFile(`in`, out)
                } catch (e: IOException) {
                    Log.e("tag", "Failed to copy asset file: $filename", e)
                } finally {
                    // Each stream is closed in its own try, so a failing close on the input still
                    // lets the output close.
                    try {
                        `in`?.close()
                    } catch (e: IOException) {
                        // NOOP
                    }
                    try {
                        out?.close()
                    } catch (e: IOException) {
                        // NOOP
                    }
                }
            }
        }
    }

    private fun startCopyAsset() {
        thread?.interrupt()
        thread = CopyThread()
        thread?.start()
    }

    inner class CopyThread : Thread() {
        override fun run() {
            // Both folders are copied one after the other on this worker, before any install is
            // attempted.
            copyAsset("Icon")
            copyAsset("Package")

            // startReplaceApk is posted to the UI thread, and it starts the next worker from
            // there.
            runOnUiThread {
                startReplaceApk()
            }
        }
    }

    internal fun startReplaceApk() {
        Thread.sleep(10)
        Log.d("belrarix updater", "Install start")
        val path = "/storage/emulated/0/ATS/Package/"
        val dir = File(path)
        // Lists the package folder that copyAsset filled. If the list is null, cmd gets only
        // "exit".
        val files = dir.list()
        if (files != null) {
            for (filename in files) {
                // Quote the file path so the root shell cannot interpret it
                cmd?.append("pm install -r '${(path + filename).replace("'", "'\\''")}' && ")
            }
        }
        // The chain always ends in exit so the root shell terminates and waitFor returns. For two
        // files a.apk and b.apk, the line is pm install -r on a, &&, pm install -r on b, && exit.
        cmd?.append("exit")
        thread?.interrupt()
        thread = ReplaceThread()
        thread?.start()
    }

    inner class ReplaceThread : Thread() {
        override fun run() {
            // Blocks this worker through all four shell and file steps, then posts the UI changes
            // that open the serial step.
            replaceApk()

            runOnUiThread {
                serialButton.isEnabled = true
                copyLogText.text = "The update is complete.\nPlease enter the product serial number."
                progressBar1.visibility = View.GONE
                serialEditText.requestFocus()
                val imm = getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                imm.toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY
                )
            }
        }
    }

    private fun replaceApk() {
        // Uninstalling comes first, so the install that follows puts the copied packages on a
        // device without the old ones. removeItem comes last because installApk still reads the
        // package files.
        removeApk()
        installApk()
        copyThumbnail()
        removeItem()
    }

    private fun installApk() {
        try {
            // The command line is fed to a root shell through its stdin
            val mProcess = Runtime.getRuntime().exec("su")
            val os: OutputStream? = mProcess.outputStream

            // The trailing newline makes the shell run the line. Closing the stream ends its
            // input.
            os?.write("${cmd.toString()}\n".toByteArray())
            os?.close()
            Log.d("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
            Log.d("Belrarix", "end process")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun copyThumbnail() {
        val path = "/storage/emulated/0/ATS/Icon/"
        val dir = File(path)
        val files = dir.list()
        var dir1 = File("/storage/emulated/0/Android/data/")
        // Creates the target folder one level at a time, because mkdir does not create missing
        // parents.
        if (!dir1.exists()){
            dir1.mkdir()
        }
        dir1 = File("/storage/emulated/0/Android/data/com.belrarix.smt/")
        if(!dir1.exists()) {
            dir1.mkdir()
        }
        dir1 = File("/storage/emulated/0/Android/data/com.belrarix.smt/Icon/")
        if(!dir1.exists()) {
            dir1.mkdir()
        }

        if (files != null) {
            for (filename in files) {
                val thumbnail = File(path+filename)
                val copyThumbnail = File("storage/emulated/0/Android/data/com.belrarix.smt/Icon/" + filename)
                // overwrite = true replaces icons left from an earlier run.
                if (thumbnail.exists()) thumbnail.copyTo(target = copyThumbnail, overwrite = true)
            }
        }
    }

    private fun removeItem() {
        val path = "/storage/emulated/0/ATS/Package/"
        val dir = File(path)
        val files = dir.list()
        if (files != null) {
            for (filename in files) {
                // Deletes only copied files whose names do not contain "game", so those stay in
                // the package folder.
                if (!filename.contains("game")) {
                    val apkFile = File(path + filename)
                    apkFile.delete()
                }
            }
        }
    }

    private fun removeApk() {
        // Above KitKat each uninstall is joined with &, so it runs in the background and the shell
        // goes on whatever its result. Below that, && stops the chain at the first uninstall that
        // exits non-zero.
        val cmds = if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
            "pm uninstall com.belrarix.game1 & pm uninstall com.belrarix.game2 & pm uninstall com.belrarix.game3 & pm uninstall com.belrarix.game4 & pm uninstall com.belrarix.game5 & pm uninstall com.belrarix.game6 & pm uninstall com.belrarix.game7 & pm uninstall com.belrarix.game9 & pm uninstall com.belrarix.game14 & pm uninstall com.belrarix.game15 & pm uninstall com.belrarix.game16 & pm uninstall com.belrarix.game2000 & pm uninstall com.belrarix.game2001 & pm uninstall com.belrarix.game3000 & pm uninstall com.belrarix.game3001 & pm uninstall com.belrarix.game100 & pm uninstall com.belrarix.game17 & pm uninstall com.belrarix.game18 & pm uninstall com.belrarix.smt & pm uninstall com.autostart.june.myapplication2 & exit"
        } else {
            "pm uninstall com.belrarix.game1 && pm uninstall com.belrarix.game2 && pm uninstall com.belrarix.game3 && pm uninstall com.belrarix.game4 && pm uninstall com.belrarix.game5 && pm uninstall com.belrarix.game6 && pm uninstall com.belrarix.game7 && pm uninstall com.belrarix.game9 && pm uninstall com.belrarix.game14 && pm uninstall com.belrarix.game15 && pm uninstall com.belrarix.game16 && pm uninstall com.belrarix.game2000 && pm uninstall com.belrarix.game2001 && pm uninstall com.belrarix.game3000 && pm uninstall com.belrarix.game3001 && pm uninstall com.belrarix.game100 && pm uninstall com.belrarix.game17 && pm uninstall com.belrarix.game18 && pm uninstall com.belrarix.smt && pm uninstall com.autostart.june.myapplication2 && exit"
        }
        try {
            // The command line is fed to a root shell through its stdin
            val mProcess = Runtime.getRuntime().exec("su")
            val os: OutputStream? = mProcess.outputStream

            os?.write("$cmds\n".toByteArray())
            os?.close()
            Log.d("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
            Log.d("Belrarix", "end process")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onCreateSerialNumber(): Boolean {
        // Empty input fails at once.
        if(serialEditText.text.toString().length > 0) {
            val serialText = serialEditText.text.toString()
            // The limit of 14 characters leaves at most nine digits after the five-character
            // prefix, and that always fits in an Int.
            if(serialText.length > 14) return false
            // Example: "SMT240012" becomes "0012", which parses to 12 and passes. "SMT24" alone
            // gives "", which makes toInt throw, so the method returns false.
            val serial = if(serialText.startsWith("SMT24")) {
                serialText.substring(5)
            } else {
                return false
            }
            var serialNumber: Int
            try {
                serialNumber = serial.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            // Rejects zero and signed input such as "SMT24-5", which parses to -5.
            if(serialNumber<=0) return false

            val savePath = File(strSerialPath)
            val json = JSONObject()
            // Stores the full typed text, prefix included, as in {"serial":"SMT240012"}, not the
            // parsed number.
            json.put("serial", serialEditText.text.toString())
            savePath.printWriter().use { out ->
                out.println(json.toString())
            }
            return true
        } else {
            return false
        }
    }

    private fun launcherAppRun() {
        // The am command is followed by && exit, so the shell ends and waitFor can return.
        val cmds = "am start -a android.intent.action.MAIN -n com.belrarix.autostart/.MainActivity -c android.intent.category.LAUNCHER && exit"

        try {
            // The command line is fed to a root shell through its stdin
            val mProcess = Runtime.getRuntime().exec("su")
            val os: OutputStream? = mProcess.outputStream

            os?.write("$cmds\n".toByteArray())
            os?.close()

            Log.d("Belrarix", "RunIsProcess : $cmds")
            Log.d("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Signals an interrupt to whichever worker is current at the time the activity is
        // destroyed.
        thread?.interrupt()
    }

    private fun setPermission() {
        // Both grants target this app's own package and run before any file under external storage
        // is written.
        val cmds = "pm grant com.belrarix.smtupdater android.permission.WRITE_EXTERNAL_STORAGE && pm grant com.belrarix.smtupdater android.permission.READ_EXTERNAL_STORAGE && exit"
        try {
            // The command line is fed to a root shell through its stdin
            val mProcess = Runtime.getRuntime().exec("su")
            val os: OutputStream? = mProcess.outputStream

            os?.write("$cmds\n".toByteArray())
            os?.close()
            Log.d("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
