// Stand-in for androidx AppCompat, which is served only as AARs with a resource graph that neither
// Maven nor Debian's aapt builds. MainActivity uses only what android.app.Activity has.
package androidx.appcompat.app

import android.app.Activity

/**
 * Bare Activity here; androidx's class extends FragmentActivity and adds AppCompat theming.
 */
open class AppCompatActivity : Activity()
