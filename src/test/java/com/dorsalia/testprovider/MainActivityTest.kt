/*
 * Robolectric tests and a printing runner for MainActivity. launch registers TARGET in the shadow
 * package manager, or leaves it absent, before building the activity. The other helpers read the
 * screen by child position, find which asset image is showing by comparing pixels, and tap the
 * button to capture the started intent. The tests check both screens and both intents, a toast
 * when the start fails, the flags openMarket adds for a non-Activity context, and null for a
 * missing asset.
 */
package com.dorsalia.testprovider

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The same package name is used both to fake the installation and in the expected store URI and
 * component.
 */
const val TARGET = "com.xjlmh.classic"

/** Launches MainActivity, the target app absent or installed (with a launcher entry). */
fun launch(installed: Boolean): MainActivity {
    if (installed) {
        // Any class name works here, as long as it is a TARGET activity with a MAIN/LAUNCHER
        // filter.
        val launcher = ComponentName(TARGET, "$TARGET.Launcher")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    // setup() runs the activity through create, start and resume, so the package registration
    // above must happen first.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** 0: the status picture, 1: the text, 2: the button picture. */
fun screenView(activity: Activity, index: Int): View =
    ((activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index)

/**
 * The asset name depends on the screen's child order: 0 for the status picture, 2 for the button
 * picture.
 */
fun shownAsset(activity: Activity, index: Int): String? {
    // This returns null when the view's drawable is not a BitmapDrawable.
    val shown = ((screenView(activity, index) as ImageView).drawable as? BitmapDrawable)?.bitmap ?: return null
    // This checks only the root of the assets. If two assets have identical pixels, the first one
    // listed wins.
    return activity.assets.list("")!!.firstOrNull { shown.sameAs(BitmapFactory.decodeStream(activity.assets.open(it))) }
}

/** Taps the button picture and returns the intent that the tap started. */
fun tap(activity: Activity): Intent? {
    screenView(activity, 2).performClick()
    // This removes the oldest recorded start from the shadow's queue, or returns null if there is
    // none.
    return shadowOf(activity).nextStartedActivity
}

/** The app's start (README), not a test: prints the screen and what a tap on its button opens. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Only the exact string "true" simulates an installed target. A missing property means not
        // installed.
        val activity = launch(System.getProperty("installed") == "true")
        println("text: " + (screenView(activity, 1) as TextView).text)
        println("status picture: " + shownAsset(activity, 0))
        println("button picture: " + shownAsset(activity, 2))
        println("tap opens: " + tap(activity)?.let { it.action + " " + it.toUri(0) })
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun assertScreen(activity: MainActivity, text: String, status: String, button: String) {
        // TextView.text is a CharSequence, so it is converted to a String before comparing.
        assertEquals(text, (screenView(activity, 1) as TextView).text.toString())
        assertEquals(status, shownAsset(activity, 0))
        assertEquals(button, shownAsset(activity, 2))
    }

    @Test
    fun launchNotInstalledShowsInstallScreen() {
        assertScreen(launch(false), "亲~你还未安装小妖精美化\n哦~ 快去前往安装", "not_installed_status.png", "btn_install.png")
    }

    @Test
    fun launchInstalledShowsUseScreen() {
        assertScreen(launch(true), "亲~你已安装成功哦~ \n快前往使用", "installed_status.png", "btn_use.png")
    }

    @Test
    fun tapNotInstalledOpensStorePage() {
        val intent = tap(launch(false))!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=$TARGET"), intent.data)
        // assertEquals on flags requires exactly this flag and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
    }

    @Test
    fun tapInstalledOpensTabMainActivity() {
        val intent = tap(launch(true))!!
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertEquals(ComponentName(TARGET, "com.dorsalia.module.main.activity.TabMainActivity"), intent.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals(1, intent.getIntExtra("MAIN-TYPE", 0))
    }

    @Test
    fun tapInstalledThatCannotOpenShowsToast() {
        val activity = launch(true)
        // With checking on, starting an intent that no activity resolves throws. The component in
        // this intent was never registered, so the tap fails.
        shadowOf(activity.application).checkActivities(true)
        tap(activity)
        assertTrue(ShadowToast.showedToast("打开失败,请安装最新的小妖精"))
    }

    @Test
    fun openMarketFromNonActivityAddsNewTask() {
        val activity = launch(false)
        // An Application context is not an Activity, so the expected flags include NEW_TASK as
        // well as CLEAR_TOP.
        activity.openMarket(TARGET, activity.application)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
    }

    @Test
    fun loadAssetBitmapOfMissingAssetIsNull() {
        // A missing asset must give null rather than an exception.
        assertNull(launch(false).loadAssetBitmap("missing.png"))
    }
}
