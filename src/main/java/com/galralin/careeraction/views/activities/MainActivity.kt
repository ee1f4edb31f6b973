/*
 * Builds the plan screen from a delegate whose rows are CareerRecyclerItems inflated from
 * item_field_one. The download button goes through the write-storage permission: if it is already
 * granted, downloadPDF runs at once. Otherwise the system prompt is shown, and
 * onRequestPermissionsResult starts the download when the first result is a grant. The shared
 * request code ties the request to its callback.
 */
package com.galralin.careeraction.views.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galralin.careeraction.R
import com.galralin.careeraction.data.repositories.CareerRepository
import com.galralin.careeraction.presenters.FieldListPresenter
import com.galralin.careeraction.views.delegates.FieldListViewDelegate
import com.galralin.careeraction.views.recycleritems.CareerRecyclerItem

/**
 * The career action plan. The presenter runs on this activity's lifecycle and loads the plan on
 * ON_CREATE; the download control fetches the plan's PDF once storage may be written.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Held as a field so the click listener and the permission callback reach the same presenter.
     */
    private val presenter = FieldListPresenter(CareerRepository())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes a factory that builds each row as a CareerRecyclerItem from item_field_one.
        val delegate = FieldListViewDelegate(layoutInflater, { inflater, parent ->
            CareerRecyclerItem(R.layout.item_field_one, inflater, parent)
        })
        setContentView(delegate.view)
        presenter.attachDelegate(this, delegate)

        delegate.view.findViewById<View>(R.id.btnDownload).setOnClickListener {
            val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                presenter.downloadPDF()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission),
                    FieldListViewDelegate.MY_PERMISSIONS_REQUEST_WRITE_STORAGE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or cancelled request gives a denied or empty grantResults, and firstOrNull
        // makes both cases do nothing.
        if (requestCode == FieldListViewDelegate.MY_PERMISSIONS_REQUEST_WRITE_STORAGE &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            presenter.downloadPDF()
        }
    }
}
