/*
 * Exercises the plan screen end to end: section titles, values and status icons, the empty state,
 * expanding and saving, per-section links, the preview, the PDF download and the info menu. Every
 * test signs in a new student and opens MainActivity, some after storing field values through
 * CareerRepository. Rows are reached through a forced layout of the recycler, and asynchronous
 * results are awaited with waitUntil.
 */
package com.galralin.careeraction

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.repositories.CareerRepository
import com.galralin.careeraction.views.activities.AboutActivity
import com.galralin.careeraction.views.activities.MainActivity
import com.galralin.careeraction.views.delegates.FieldListViewDelegate
import com.galralin.careeraction.views.fragments.FragmentPreview
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PlanTest {

    /**
     * Set by openPlan or by the test before any helper runs; recycler is a getter, so each use
     * looks the view up in the current activity.
     */
    private lateinit var activity: MainActivity
    private val recycler get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /** Signs in a new student, saves the given values on the server and opens the plan. */
    private fun openPlan(vararg values: Pair<Int, String>) {
        signIn()
        // Each pair is a field id and its value; blockingGet finishes every save before the screen
        // opens, so the first load already includes them.
        values.forEach { (id, value) ->
            CareerRepository().save(CareerField().apply { fieldId = id; this.value = value }).blockingGet()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The adapter is empty until the plan arrives, so this wait needs at least one row and
        // would never end for a plan with no fields.
        waitUntil { (recycler.adapter?.itemCount ?: 0) > 0 }
    }

    /** Lays every row out, as the list scrolls on a screen. */
    private fun row(pos: Int): View {
        // Measured and laid out again on each call, so a row reflects clicks and typing since the
        // last lookup; a position without a holder fails at the !!.
        recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40000, MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 40000)
        return recycler.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun text(pos: Int, id: Int) = row(pos).findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId gives the drawable resource the status icon was set from, so icons compare
     * as resource ids.
     */
    private fun icon(pos: Int) = shadowOf(row(pos).findViewById<ImageView>(R.id.imgFulfilled).drawable).createdFromResId
    private fun expanded(pos: Int) = row(pos).findViewById<View>(R.id.clHolder).visibility == View.VISIBLE
    /**
     * Reads from the server, not the screen; first throws when no field has the id.
     */
    private fun serverValue(id: Int) = CareerRepository().getData().blockingGet().first { it.fieldId == id }.value

    private fun type(pos: Int, field: Int, value: String) {
        val edit = row(pos).findViewById<EditText>(field)
        edit.requestFocus()
        edit.setText(value)
    }

    @Test
    fun planShowsElevenSectionsWithTitlesValuesAndIcons() {
        // Field 1 is stored, so the first section shows it with the fulfilled icon, while the
        // second, with nothing stored, stays unfulfilled.
        openPlan(1 to "Nurse")
        assertEquals(11, recycler.adapter!!.itemCount)
        assertEquals("Ada ", activity.findViewById<TextView>(R.id.txtUsername).text.toString())

        assertEquals("Occupations of Interest", text(0, R.id.txtFieldName))
        assertEquals("Identify occupations that match your interests.", text(0, R.id.txtFieldDescription))
        assertEquals("Nurse", text(0, R.id.txtFieldValue1))
        assertEquals(R.drawable.ic_check_circle_fulfilled, icon(0))
        assertEquals(R.drawable.ic_check_circle_unfulfilled, icon(1))
        assertEquals("Occupation to Research", text(2, R.id.txtFieldName))
        // The last six rows, positions 5 to 10, carry these titles in order.
        assertEquals(listOf("Related Experiences", "Future Experiences", "Supporters", "Action Steps", "Plan B", "Resources"),
            (5..10).map { text(it, R.id.txtFieldName) })
    }

    @Test
    fun planWithNoFieldsShowsTheEmptyView() {
        // catalogue is shared across tests, so it is emptied only inside try and restored in
        // finally; otherwise later tests would load no fields.
        val catalogue = standIn.catalogue
        standIn.catalogue = emptyList()
        try {
            signIn()
            // openPlan is not used here, because its wait for a first row would never end.
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val empty = activity.findViewById<View>(R.id.empty_view_container)
            waitUntil { empty.visibility == View.VISIBLE }
            assertEquals(0, recycler.adapter!!.itemCount)
        } finally {
            standIn.catalogue = catalogue
        }
    }

    @Test
    fun oneSectionOpensAtATimeAndTypingMarksItUnsaved() {
        openPlan()
        row(0).findViewById<View>(R.id.txtFieldName).performClick()
        assertTrue(expanded(0))
        // Opening the second section closes the first, so at most one is expanded at a time.
        row(1).findViewById<View>(R.id.txtFieldName).performClick()
        assertEquals(listOf(false, true), listOf(expanded(0), expanded(1)))

        // Editing without saving shows the unsaved-changes label and switches the icon to a
        // warning.
        type(1, R.id.txtFieldValue1, "Budget of 3000")
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.txtUnsavedChanges).visibility)
        assertEquals(R.drawable.ic_warning, icon(1))
        // bound again as unsaved, the row still listens to each field once
        val watchers = shadowOf(row(1).findViewById<EditText>(R.id.txtFieldValue1)).watchers
        assertEquals(watchers.distinct(), watchers)
        row(1).findViewById<FloatingActionButton>(R.id.btnClose).performClick()
        assertEquals(false, expanded(1))
    }

    @Test
    fun savingSendsOneFieldOrTheWholeSectionAndCollapsesIt() {
        openPlan()
        row(0).findViewById<View>(R.id.txtFieldName).performClick()
        type(0, R.id.txtFieldValue1, "Nurse")
        // Saving the first section sends field 1. The wait ends once the unsaved label hides, and
        // the section must then be collapsed and fulfilled.
        row(0).findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitUntil { row(0).findViewById<View>(R.id.txtUnsavedChanges).visibility != View.VISIBLE }
        assertEquals(false, expanded(0))
        assertEquals(R.drawable.ic_check_circle_fulfilled, icon(0))
        assertEquals("Nurse", serverValue(1))

        // The eighth row has two inputs, stored as fields 12 and 13, and one save sends both.
        row(7).findViewById<View>(R.id.txtFieldName).performClick()
        type(7, R.id.txtFieldValue1, "Yes")
        type(7, R.id.txtFieldValue2, "Nursing association")
        row(7).findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitUntil { row(7).findViewById<View>(R.id.txtUnsavedChanges).visibility != View.VISIBLE }
        assertEquals(false, expanded(7))
        assertEquals(listOf("Yes", "Nursing association"), listOf(serverValue(12), serverValue(13)))
    }

    @Test
    fun linkButtonOpensTheSectionsPage() {
        openPlan()
        // Clicks the row's link button, waits for the web dialog's view and reads the URL its
        // WebView last loaded. It then dismisses the dialog and runs pending transactions, so the
        // next call cannot find this one under the same tag.
        fun open(pos: Int): String? {
            row(pos).findViewById<Button>(R.id.btnCareerZone).performClick()
            waitUntil { activity.supportFragmentManager.findFragmentByTag("web_fragment")?.view != null }
            val web = activity.supportFragmentManager.findFragmentByTag("web_fragment") as DialogFragment
            return shadowOf(web.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl.also { web.dismiss(); activity.supportFragmentManager.executePendingTransactions() }
        }
        // The fourth and eighth rows open different pages, so each section carries its own link.
        assertEquals("https://www.bls.gov/ooh/", open(3))
        assertEquals("https://www.careeronestop.org/Toolkit/Training/find-professional-associations.aspx", open(7))
    }

    @Test
    fun previewListsEveryFieldAndTheStudentsName() {
        // Field 17 is stored, and the preview lists it under the Plan B title.
        openPlan(17 to "Teacher")
        activity.findViewById<View>(R.id.btnPreview).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("preview_fragment")?.view != null }
        val preview = activity.supportFragmentManager.findFragmentByTag("preview_fragment") as FragmentPreview
        val list = preview.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The preview loads on its own, so the test waits until it holds one row per catalogue
        // entry.
        waitUntil { list.adapter!!.itemCount == standIn.catalogue.size }
        assertEquals("Ada ", preview.requireView().findViewById<TextView>(R.id.txtUsername).text.toString())

        // Each position gets a new holder bound by hand, so reading rows does not depend on
        // layout.
        val rows = (0 until list.adapter!!.itemCount).map { pos ->
            val holder = list.adapter!!.createViewHolder(list, 0)
            list.adapter!!.bindViewHolder(holder, pos)
            holder.itemView.findViewById<TextView>(R.id.txtFieldName).text.toString() to
                holder.itemView.findViewById<TextView>(R.id.txtFieldValue).text.toString()
        }
        assertTrue(rows.contains("Plan B" to "Teacher"))
        // A field with nothing stored appears with an empty value.
        assertTrue(rows.contains("Occupations of Interest" to ""))
    }

    @Test
    fun downloadAsksForStorageThenSavesTheServersPdf() {
        openPlan(1 to "Nurse")
        // as on a device, the public folders lie under external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "career_action_plan.pdf")
        // Deleting any file left by an earlier run makes the size check below prove a new write.
        file.delete()
        // Storage is not granted yet, so the click only requests it, using the delegate's request
        // code.
        activity.findViewById<View>(R.id.btnDownload).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(FieldListViewDelegate.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, request.requestCode)

        // The grant reaches the activity through its own callback, as the system would deliver it
        // after the prompt.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // the file is written off the main thread, before the main looper runs again
        waitUntil(runMainLooper = false) { file.length() > 0 }
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The finished download shows as notification 10 with the text Open File, posted on the
        // channel the application registers.
        waitUntil { shadowOf(notifications).getNotification(10)?.extras?.getString(NotificationCompat.EXTRA_TEXT) == "Open File" }
        assertEquals("com.galralin.careeraction", shadowOf(notifications).getNotification(10).channelId)
        assertTrue(notifications.getNotificationChannel("com.galralin.careeraction") != null)
        // Tapping the notification must start a VIEW intent on a content URI rather than a file
        // path.
        val open = shadowOf(shadowOf(notifications).getNotification(10).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to "content", open.action to open.data?.scheme)

        // The saved file is parsed as PDF; its first page must hold the first section's title and
        // the stored value.
        val text = PdfTextExtractor(PdfReader(file.readBytes())).getTextFromPage(1)
        assertTrue(text.contains("Occupations of Interest") && text.contains("Nurse"))
    }

    @Test
    fun infoItemOpensAbout() {
        openPlan()
        activity.findViewById<View>(R.id.btnInfo).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu listener is called with the info item directly, as a tap would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_option_info))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        // Building the started intent's activity checks that the about screen itself comes up.
        Robolectric.buildActivity(AboutActivity::class.java, intent).setup()
    }
}
