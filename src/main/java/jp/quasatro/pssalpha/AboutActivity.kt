/*
 * Shows the about screen: a title line built from a string resource with this package's version
 * name and code filled in, an HTML page from the app's assets in a WebView, and an OK button that
 * closes the screen with a success result. onCreate gets the version from getVersionInfo and falls
 * back to placeholder text when it returns null.
 */
package jp.quasatro.pssalpha

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.global.AppLog
import app.global.VersionInfo

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val appName = findViewById(R.id.app_name_text) as TextView

        val context = applicationContext

        val versionInfo: VersionInfo? = getVersionInfo(context)

        // With no version info the code shows as "?" and the name as "x.x.x", so both placeholders
        // in the message are still replaced.
        val versionCode = versionInfo?.let {
            it.code.toString()
        } ?: "?"
        val versionName = versionInfo?.name ?: "x.x.x"

        appName.text = context.getString(R.string.main_message)
                .replace("%VER%", versionName)
                .replace("%REV%", versionCode)
        appName.setTextColor(Color.BLUE)

        appName.isLongClickable = true
        // The shared listener returns true, which consumes the long click so the view's default
        // long-press handling does not run.
        appName.setOnLongClickListener(LongClickConsumer.instance)

        // About表示（html）
        val webView = findViewById(R.id.web_view) as WebView

        // Cacheを使わない
        val ws = webView.settings
        ws.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.loadUrl("file:///android_asset/about_html/about_pss.html")

        val okButton = findViewById(R.id.ok_button) as Button
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The result is set before finish so the calling activity receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    // Reads versionName / versionCode of this package; null when unavailable
    private fun getVersionInfo(context: Context): VersionInfo? {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            if (packageInfo != null) {
                return VersionInfo(packageInfo.versionName, packageInfo.versionCode)
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            // A missing package is logged and falls through to the null return below.
            AppLog.logThrowable(ex)
        }
        return null
    }
}
