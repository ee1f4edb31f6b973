/*
 * Shows the static about screen from its layout, with no presenter or delegate behind it.
 */
package com.galralin.careeraction.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
