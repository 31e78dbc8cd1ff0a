// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated from
// res/layout/activity_main.xml: one property per view id, through findViewById.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.belrarix.smtupdater.R

/**
 * Each accessor calls findViewById on every read, whereas the plugin's generated code caches found
 * views per activity.
 */
val Activity.titleText: TextView get() = findViewById<TextView>(R.id.titleText)!!
val Activity.copyLogText: TextView get() = findViewById<TextView>(R.id.copyLogText)!!
val Activity.serialLogText: TextView get() = findViewById<TextView>(R.id.serialLogText)!!
val Activity.infoText: TextView get() = findViewById<TextView>(R.id.infoText)!!
val Activity.copyButton: Button get() = findViewById<Button>(R.id.copyButton)!!
val Activity.serialButton: Button get() = findViewById<Button>(R.id.serialButton)!!
val Activity.appQuitButton: Button get() = findViewById<Button>(R.id.appQuitButton)!!
val Activity.serialEditText: EditText get() = findViewById<EditText>(R.id.serialEditText)!!
val Activity.progressBar1: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar1)!!
val Activity.progressBar3: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar3)!!
val Activity.progressBar4: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar4)!!
