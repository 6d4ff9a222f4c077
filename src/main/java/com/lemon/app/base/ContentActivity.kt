package com.lemon.app.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Activity whose whole content is one layout: [layoutId] is inflated as the content view and
 * handed to [setupContentView] to bind its views.
 */
abstract class ContentActivity : Activity() {

    abstract val layoutId: Int

    abstract fun setupContentView(contentView: ViewGroup)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflating against the content frame without attaching gives the root its XML layout
        // params. The root must be a ViewGroup for the cast.
        val contentView = LayoutInflater.from(this)
                .inflate(layoutId, findViewById<ViewGroup>(android.R.id.content), false) as ViewGroup
        setContentView(contentView)
        // This runs after setContentView, so the activity's own findViewById already works here.
        setupContentView(contentView)
    }
}
