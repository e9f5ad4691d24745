package prcj.common

import android.widget.LinearLayout

/**
 * Runs an app of the suite: startup with the "params" extra (appSuiteId, appUrl,
 * debuggingEnabled) instead of the start page.
 */
class AppSuiteActivity : MainActivity() {
    /**
     * Gives the activity an empty layout and starts from the params extra.
     */
    override fun preCreate(): Boolean {
        contentView = LinearLayout(this)
        setContentView(contentView)
        startup(intent.getStringExtra("params"))
        return true
    }
}
