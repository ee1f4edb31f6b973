/*
 * Runs the main screen: a list of career fields in a RecyclerView, a header with the user's name,
 * an options menu, a preview button and a notification for a PDF download. Item clicks reach the
 * adapter through this delegate's own observer subject, and events from the optional empty view
 * are pushed into the same stream, so subscribers read all of them in one place. render takes each
 * ListViewStates and updates the adapter, spinner, empty view, saving dialog or notification to
 * match. One notification builder is created in init and reused by FileDownloadStart,
 * FileDownloadUpdate and FileDownloadSuccess. The data field keeps the last DataReady list so
 * Expanded knows how many rows to collapse.
 */
package com.galralin.careeraction.views.delegates

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.galralin.careeraction.R
import com.galralin.careeraction.data.adapters.CareerFieldAdapter
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.galralin.careeraction.events.FieldClickEvents
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.clearCredentials
import com.galralin.careeraction.shared.clearToken
import com.galralin.careeraction.shared.getFullName
import com.galralin.careeraction.shared.sendAccessibilityAnnoucement
import com.galralin.careeraction.states.ListViewStates
import com.galralin.careeraction.views.activities.AboutActivity
import com.galralin.careeraction.views.activities.LoginActivity
import com.galralin.careeraction.views.activities.ManageAccountActivity
import com.galralin.careeraction.views.fragments.FragmentPreview
import com.galralin.careeraction.views.fragments.FragmentWeb
import com.joaquimverges.helium.core.viewdelegate.BaseViewDelegate
import com.joaquimverges.helium.ui.viewdelegate.BaseRecyclerViewItem

import io.reactivex.subjects.PublishSubject

import java.io.File

/**
 * VH limits item views to ones that bind MultipleCareerFieldDTO and emit FieldClickEvents; the
 * layout defaults to R.layout.activity_main and the layout manager to a vertical
 * LinearLayoutManager.
 */
class FieldListViewDelegate<VH : BaseRecyclerViewItem<in MultipleCareerFieldDTO, FieldClickEvents>>(
    inflater: LayoutInflater,
    recyclerItemFactory: (inflater: LayoutInflater, parent: ViewGroup) -> VH,
    @LayoutRes layoutResId: Int = R.layout.activity_main,
    container: ViewGroup? = null,
    addToContainer: Boolean = false,
    layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(inflater.context),
    recyclerViewConfig: (RecyclerView.() -> Unit)? = null,
    emptyViewDelegate: BaseViewDelegate<*, FieldClickEvents>? = null

) : BaseViewDelegate<ListViewStates<List<MultipleCareerFieldDTO>>, FieldClickEvents>(layoutResId, inflater, container, addToContainer) {

    /**
     * All view lookups run during construction, so any layout passed as layoutResId must contain
     * every id used below, or assigning these non-null properties throws.
     */
    private val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
    private val progressBar: ProgressBar = view.findViewById(R.id.loader)
    private val emptyViewContainer: ViewGroup = view.findViewById(R.id.empty_view_container)
    /**
     * The adapter writes item click events straight into this delegate's observer, which must
     * really be a PublishSubject for the cast to succeed.
     */
    private val adapter =
        CareerFieldAdapter(this.observer() as PublishSubject<FieldClickEvents>)

    private val txtUsername: TextView = view.findViewById(R.id.txtUsername)
    private val btnPreview: LinearLayout = view.findViewById(R.id.btnPreview)
    private val btnInfo: ImageButton = view.findViewById(R.id.btnInfo)
    private var progressDialog: ProgressDialog? = null
    /**
     * Every download notification uses this one id, so each notify call replaces the previous
     * notice instead of adding a new one.
     */
    private val notificationId = 10;

    /**
     * Holds the last DataReady list; before any DataReady it is empty, and Expanded then collapses
     * nothing.
     */
    private var data: List<MultipleCareerFieldDTO> = ArrayList()
    /**
     * These three are assigned only in init and must be set before render runs.
     */
    private var smoothScroller: RecyclerView.SmoothScroller ;
    private var notificationManager: NotificationManager ;
    private var notificationBuilder: NotificationCompat.Builder ;

    init {
        with(recyclerView) {
            // this@with picks the RecyclerView's property on the left, while the right side names
            // the constructor parameter.
            this@with.layoutManager = layoutManager
            // The config lambda runs after the layout manager is set and before the adapter is
            // attached, so it can read or replace the layout manager.
            recyclerViewConfig?.invoke(this)
            adapter = this@FieldListViewDelegate.adapter
        }

        emptyViewDelegate?.let {

            // Forwards the empty view's events into this delegate's own stream.
            it.observer().subscribe {
                pushEvent(it)
            }
            emptyViewContainer.addView(emptyViewDelegate.view)
        }


        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false


        // A new PopupMenu is built on every tap; the listener returns true for all items, so any
        // click counts as handled.
        btnInfo.setOnClickListener {
            val popupMenu = PopupMenu(context, btnInfo)
            popupMenu.menuInflater.inflate(R.menu.main_menu, popupMenu.menu)

            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_manage_account -> goToManageAccount()
                    R.id.menu_option_info -> goToAbout()
                    R.id.menu_option_sign_out -> logout()
                }
                true
            }

            popupMenu.show()
        }

        btnPreview.setOnClickListener {
            preview()
        }


        CareerActionApplication.applicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The greeting reads the name back from txtUsername, so the announcement matches the text
        // on screen.
        txtUsername.text = context.getFullName()
        context.sendAccessibilityAnnoucement("Sign in successful, hello ${txtUsername.text}");

        // SNAP_TO_START ends each smooth scroll with the target row at the top of the list, which
        // Expanded uses to bring the opened row into view.
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }

       notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The builder starts with an indeterminate bar (max 100, progress 0); FileDownloadUpdate
        // switches it to determinate, and setAutoCancel removes the notice when it is tapped.
        notificationBuilder = NotificationCompat.Builder(context.applicationContext, "com.galralin.careeraction")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setProgress(100, 0, true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentTitle("Downloading PDF")
            .setSmallIcon(R.drawable.logo)
            .setAutoCancel(true)
    }


    /**
     * Both indicators are hidden first, so only Loading or Empty can show one again, and never
     * both at once.
     */
    override fun render(viewState: ListViewStates<List<MultipleCareerFieldDTO>>) {
        progressBar.setVisible(false)
        emptyViewContainer.setVisible(false)

        when (viewState) {
            is ListViewStates.Loading -> {
                // The spinner shows only when the list is empty; on a reload the existing rows
                // stay on screen without it.
                val visible = adapter.itemCount == 0
                progressBar.setVisible(visible)
            }
            is ListViewStates.FileDownloadStart -> {
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
            is ListViewStates.OpenCareerZoneSection -> {
                openCareerZoneSection(viewState.url)
            }
            is ListViewStates.DataChanged -> {
                adapter.setValue(viewState.value, viewState.pos, viewState.careerFieldPos)
            }
            is ListViewStates.DataReady -> {
                // Kept for Expanded, which loops over data's size.
                data = viewState.data
                adapter.setItems(viewState.data)


                recyclerView.scheduleLayoutAnimation()

                // The announcement waits 3000 ms, and the count is read when the delay ends, so it
                // reports the adapter as it is at that moment.
                Handler().postDelayed({
                    context.sendAccessibilityAnnoucement("${adapter.itemCount} career fields have been loaded, click any to get started")
                }, 3000)

                // Reset to the top so a new list does not keep the old scroll offset.
                recyclerView.scrollToPosition(0)
            }
            is ListViewStates.Error -> {
                Toast.makeText(context, viewState.error.message, Toast.LENGTH_SHORT).show()
                // Closes any saving dialog so a failed save does not leave it on screen.
                progressDialog?.dismiss()
            }
            is ListViewStates.Empty -> {
                // Old rows are removed before the empty view is shown.
                adapter.setItems(emptyList())
                emptyViewContainer.setVisible(true)
            }
            is ListViewStates.ShowMessage -> {
                showMessage(viewState.message)
            }
            is ListViewStates.Expanded -> {

                // Collapses every row except pos, so at most one row stays open; with 5 rows and
                // pos 2, rows 0, 1, 3 and 4 collapse and row 2 is toggled. An empty list gives the
                // range 0..-1, which runs no steps.
                for (i in 0..(data.size - 1)) {
                    if(i != viewState.pos) {
                        adapter.setCollapsed(i)
                    }
                }

                adapter.toggleExpanded(viewState.pos)
                // The target is set before each scroll starts, so the same scroller object can be
                // reused.
                smoothScroller.setTargetPosition(viewState.pos);
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller);
            }
            is ListViewStates.Saving -> {
                // Kept in progressDialog so FinishedSavingSingle, FinishedSavingBulk and Error can
                // dismiss it.
                progressDialog =
                    ProgressDialog.show(context, "Saving", "Saving Career Field");
                progressDialog!!.show()
            }
            is ListViewStates.FinishedSavingSingle -> {
                // Single and bulk saves are handled the same way: the row is marked saved,
                // collapsed and the dialog is dismissed.
                context.sendAccessibilityAnnoucement("Save was successful")
                adapter.setSaved(viewState.pos)
                adapter.setCollapsed(viewState.pos)
                progressDialog?.dismiss()
            }
            is ListViewStates.FinishedSavingBulk -> {
                context.sendAccessibilityAnnoucement("Save was successful")
                adapter.setSaved(viewState.pos)
                adapter.setCollapsed(viewState.pos)
                progressDialog?.dismiss()
            }
            is ListViewStates.FileDownloadUpdate -> {
                // Switches to a determinate bar out of 100; a progress of 40 draws it two fifths
                // full.
                notificationBuilder.setProgress(100, viewState.progress, false)
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
            is ListViewStates.FileDownloadSuccess -> {
                // The PDF is looked for under the fixed name career_action_plan.pdf in the public
                // Downloads directory.
                val file =
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        File.separator + "career_action_plan.pdf"
                    )

                val intent = Intent(Intent.ACTION_VIEW)
                // The authority is the package name plus .fileprovider; FileProvider throws from
                // getUriForFile unless a provider with that authority is declared and its paths
                // cover this file.
                intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file), "application/pdf")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // Tapping the notification views the PDF through the app's FileProvider, which lets
                // the viewer read it. The finished notification drops the progress bar.
                val pIntent = PendingIntent.getActivity(context, 0, intent, 0)
                notificationBuilder.setContentIntent(pIntent)
                notificationBuilder.setProgress(0, 0, false)
                notificationBuilder.setContentTitle("Career Action PDF")
                notificationBuilder.setContentText("Open File")
                notificationManager.notify(notificationId, notificationBuilder.build())


            }

            else -> {
            }
        }
    }


    private fun goToAbout() {
        val intent = Intent(context, AboutActivity::class.java)
        context.startActivity(intent)
    }

    private fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private fun View.setVisible(value: Boolean) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun openCareerZoneSection(url: String) {
        // Casting context to AppCompatActivity means this delegate must be built with an activity
        // context for the dialog fragment to show.
        FragmentWeb.createInstance(url)
            .show((context as AppCompatActivity).supportFragmentManager, "web_fragment")
    }

    private fun preview() {
        FragmentPreview()
            .show((context as AppCompatActivity).supportFragmentManager, "preview_fragment")
    }

    private fun goToManageAccount() {
        val intent = Intent(context, ManageAccountActivity::class.java)
        context.startActivity(intent)
    }

    private fun logout() {
        // Nothing happens until the user confirms; No closes the dialog with no action.
        AlertDialog.Builder(context)
            .setTitle("Sign Out")
            .setMessage("Are you sure you would like to sign out?")
            .setPositiveButton("Yes") { _, _ ->
                context.clearCredentials()
                context.clearToken()
                // Credentials and token are cleared first; NEW_TASK with CLEAR_TASK then drops the
                // current task, so Back cannot return to this signed-in screen.
                val intent = Intent(context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)

                context.sendAccessibilityAnnoucement("Signing you out")
            }
            .setNegativeButton("No", null)
            .setIcon(R.drawable.logo)
            .show()
    }

    companion object {

        val MY_PERMISSIONS_REQUEST_WRITE_STORAGE: Int = 10

    }
}
