/*
 * Registers an app-level Glide module, and applyOptions leaves every builder default unchanged.
 */
package com.garvavia.lovequotes.util

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide Module
 */
@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }
}
