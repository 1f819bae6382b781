/*
 * Adds an "SRC" button to an HtmlView for logging. Tapping it runs JavaScript that returns the
 * page's HTML as a JSON string, partly unescapes that string and opens a share chooser with it.
 * The singleton keeps the tapped view's activity and base URL between the click and the async
 * callback.
 */
package com.ralnotor.troposphere.utils.html

import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.AbsoluteLayout
import android.widget.Button
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.views.HtmlView

/**
 * Appends a new View to the HtmlView, when clicked it gets the full source of the
 * html and open the share action. Used for logging.
 */
internal object HtmlLog : View.OnClickListener, ValueCallback<String> {
    /**
     * Set on every click and read in onReceiveValue, so a later click overwrites what an earlier
     * pending callback will use.
     */
    var baseUrl: String? = null
    var activity: TroposphereActivity? = null

    fun addLogView(htmlView: HtmlView) {
        val logButton = Button(htmlView.context)
        logButton.text = "SRC"
        logButton.setOnClickListener(this)
        logButton.tag = htmlView
        val w = 70.dp()
        val h = 40.dp()
        // Pins the button to the top-right corner using the view's current width; before layout
        // that width can be 0, giving a negative x.
        val x = htmlView.width - w
        val y = 0
        htmlView.addView(
            logButton,
            AbsoluteLayout.LayoutParams(w, h, x, y)
        )
    }

    override fun onClick(v: View) {
        val htmlView = v.tag as HtmlView
        this.activity = htmlView.controller.activity
        this.baseUrl = htmlView.baseUrl
        htmlView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", this)
    }

    override fun onReceiveValue(textJson: String) {
        var text = textJson
        // Decode \uXXXX escapes from the JSON-encoded result
        text = text.replace("\\\\u([\\da-fA-F]{2,4})".toRegex()) { it.groupValues[1].toInt(16).toChar().toString() }
        // Only newline and quote escapes are handled here; other JSON escapes stay in the text.
        text = text.replace("\\n", "\n").replace("\\\"", "\"")
        val send = Intent(Intent.ACTION_SEND)
        send.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_SUBJECT, "Src: $baseUrl")
        send.putExtra(Intent.EXTRA_TEXT, text)
        activity?.startActivity(Intent.createChooser(send, "Source"))
    }
}
