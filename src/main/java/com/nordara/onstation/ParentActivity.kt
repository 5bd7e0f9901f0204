/*
 * Subclasses supply a layout id. The crashlytics property calls getCrashlytics each time it is
 * read.
 */
package com.nordara.onstation

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Base activity: the content view comes from provideLayoutResourceId and is in place as soon as
 * onCreate of this class returns.
 */
abstract class ParentActivity : AppCompatActivity() {

    val crashlytics: FirebaseCrashlytics
        get() = getCrashlytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(provideLayoutResourceId())
    }

    @LayoutRes
    abstract fun provideLayoutResourceId(): Int

    /**
     * Shows the fragment over the content view; back takes it away again.
     */
    open fun addFragment(fragment: Fragment) {
        // android.R.id.content is the activity's root content frame, so the fragment's view is
        // drawn above the layout. commit takes effect on a later main-thread pass and throws
        // IllegalStateException once the state has been saved.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }
}
