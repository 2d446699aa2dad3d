/*
 * Shows one screen that checks whether the target package has a launch intent and then offers
 * either to open its main tab activity or to show its app store page. onCreate picks the status
 * image, text and button image from that check and builds the layout in code. The button's click
 * handler branches on the captured install flag. openMainActivity falls back to openMarket when
 * launching fails, and onRestart recreates the activity so the check runs again.
 */
package com.dorsalia.testprovider

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.IOException

class MainActivity : Activity() {
    /**
     * Used both for the install check and for the store link.
     */
    val targetPackage = "com.xjlmh.classic"

    /**打开小妖精动态*/
    fun openMainActivity(context: Context) {
        var intent: Intent? = null
        try {
            intent = Intent()
            // An explicit component is set because the click passes a view's context, and NEW_TASK
            // keeps the start valid when that context is not an Activity.
            intent.component = ComponentName(targetPackage, "com.dorsalia.module.main.activity.TabMainActivity")
            intent.action = Intent.ACTION_MAIN
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("MAIN-TYPE", 1)
            context.startActivity(intent)
        } catch (t: Throwable) {
            Toast.makeText(context, "打开失败,请安装最新的小妖精", Toast.LENGTH_SHORT).show()
            openMarket(targetPackage, context)
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded, and setImageBitmap(null) then
     * leaves the ImageView empty.
     */
    fun loadAssetBitmap(fileName: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val input = resources.assets.open(fileName)
            bitmap = BitmapFactory.decodeStream(input)
            input.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * 打开应用商店页面
     */
    fun openMarket(packageName: String, context: Context) {
        val uri = Uri.parse("market://details?id=" + packageName)
        val localIntent = Intent(Intent.ACTION_VIEW, uri)
        // Starting an activity from a non-Activity context needs NEW_TASK, or startActivity
        // throws.
        if (context !is Activity) {
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // This catches the case where no installed app handles the market: scheme.
        try {
            ContextCompat.startActivity(context, localIntent, null)
        } catch (t: Throwable) {
            Toast.makeText(context, "打开应用商店失败", Toast.LENGTH_SHORT).show()
        }
    }

    // Reads the install state anew when the user returns, e.g. from the store.
    override fun onRestart() {
        super.onRestart()
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context: Context = this
        var installed = false
        var statusText = ""
        var strStatusImage = ""
        var strBtnImage = ""
        var launchIntent: Intent? = null
        // A failed lookup is treated the same as the package not being installed.
        try {
            val pm = packageManager
            if (pm != null) {
                launchIntent = pm.getLaunchIntentForPackage(targetPackage)
            }
        } catch (t: Throwable) {
        }

        // A null launch intent means the package is absent or has no launcher activity.
        if (launchIntent != null) {
            installed = true
            statusText = "亲~你已安装成功哦~ \n快前往使用"
            strStatusImage = "installed_status.png"
            strBtnImage = "btn_use.png"
        } else {
            statusText = "亲~你还未安装小妖精美化\n哦~ 快去前往安装"
            strStatusImage = "not_installed_status.png"
            strBtnImage = "btn_install.png"
        }

        val fillLayout = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.layoutParams = fillLayout
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL)
        // All three children share this one params object, so each gets a top margin of 100 raw
        // pixels, not dp.
        val wrapLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        wrapLayout.topMargin = 100

        val statusImageView = ImageView(context)
        statusImageView.setLayoutParams(wrapLayout)
        statusImageView.setImageBitmap(loadAssetBitmap(strStatusImage))
        mainLayout.addView(statusImageView)

        val textView = TextView(context)
        textView.setLayoutParams(wrapLayout)
        textView.setText(statusText)
        textView.setGravity(Gravity.CENTER_HORIZONTAL)
        mainLayout.addView(textView)

        val imageView = ImageView(context)
        imageView.setLayoutParams(wrapLayout)
        imageView.setImageBitmap(loadAssetBitmap(strBtnImage))
        mainLayout.addView(imageView)

        // The installed flag is captured when the screen is built and only changes when the
        // activity is recreated.
        imageView.setOnClickListener({
            v ->
            if (installed) {
                openMainActivity(v.context)
            } else {
                openMarket(targetPackage, v.context)
            }
        })

        setContentView(mainLayout)
    }

}
