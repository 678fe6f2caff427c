/*
 * Loads the image at the "url" extra into the full-screen ImageView with Glide.
 */
package com.telmeza.office.Manager

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class ViewFullImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_full_image)
        Glide.with(this).load(intent.getStringExtra("url")).into(findViewById<ImageView>(R.id.fullimage))
    }
}
