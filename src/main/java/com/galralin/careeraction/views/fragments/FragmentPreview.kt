/*
 * Shows a preview dialog with the stored user name and a list supplied by a presenter.
 * onCreateView reads the first and last name from shared preferences, wires the close button,
 * makes accessibility announcements, and attaches a PreviewAdapter to the RecyclerView. It
 * subscribes to the presenter's completion stream before starting the load, then hides the loader
 * and hands the list to the adapter. onCreateDialog drops the title, onActivityCreated sets the
 * window animations, and onStart sizes the window to 90% of the screen with a transparent
 * background.
 */
package com.galralin.careeraction.views.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galralin.careeraction.R
import com.galralin.careeraction.data.adapters.PreviewAdapter
import com.galralin.careeraction.data.repositories.CareerRepository
import com.galralin.careeraction.presenters.FieldListPresenter
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.sendAccessibilityAnnoucement

import kotlinx.android.synthetic.main.fragment_preview.view.*

class FragmentPreview : DialogFragment() {

    // These fields are assigned in onCreateView; reading them before that throws.
    private lateinit var presenter: FieldListPresenter
    private lateinit var viewAdapter: PreviewAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    @SuppressLint("AutoDispose", "CheckResult")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_preview, container, false)

        val prefs = CareerActionApplication.applicationContext()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // If a key is missing, the given default is used in the formatted name.
        val firstName = prefs.getString("firstname", "")
        val lastName = prefs.getString("lastname", "")
        view.txtUsername.text =
                getString(R.string.name_placement_holder, firstName, lastName)

        view.btnClose.setOnClickListener {
            // The announcement is sent before dismiss, while the dialog is still showing.
            context?.sendAccessibilityAnnoucement("Preview closed")
            dismiss()
        }

        context?.sendAccessibilityAnnoucement("Career action preview")

        viewAdapter = PreviewAdapter()
        viewManager = LinearLayoutManager(context)

        view.recycler_view.apply {
            // This tells the RecyclerView that content changes never alter its own size, so it
            // skips relayout requests.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        presenter = FieldListPresenter(CareerRepository())
        // The handler is attached before loadData is called, so it is in place before loading
        // starts.
        presenter.loadDataCompleteObs()
                .subscribe { list ->
                    view.loader.visibility = View.GONE
                    viewAdapter.setItems(list)
                }

        presenter.loadData()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The animation style is set here, once the dialog's window exists.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before any content is set, which the new dialog does
        // not have yet.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // For example, a 1080x2160 display gives a 972x1944 window.
        val width = (dm.widthPixels) * 0.90f
        val height = (dm.heightPixels) * 0.90f
        dialog?.window?.setLayout(width.toInt(), height.toInt())
        // This replaces the default window background, so only the layout's own drawing shows
        // around its edges.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
