/*
 * A lifecycle template for PubNub screens: subclasses supply a layout, a SubscribeCallback, a
 * title and setup hooks, and this base calls them in lifecycle order. onAttach binds the host and
 * onViewCreated registers the listener. onViewCreated also tells the subclass whether the view is
 * reused. onStart pushes the title to the host, and onDestroyView unregisters the listener.
 */
package com.nordara.onstation.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.pubnub.api.callbacks.SubscribeCallback

/**
 * Base for fragments that talk to PubNub through their host activity. onReady runs in onCreate,
 * before the first provideListener call. The listener is added while the fragment has a view, so
 * callbacks that touch the view never arrive after it is gone.
 */
abstract class ParentFragment : Fragment() {

    lateinit var hostActivity: ParentActivityImpl

    /**
     * Compared by identity in onViewCreated. With the base onCreateView, which inflates a new view
     * every time, the comparison is false.
     */
    private var lastView: View? = null

    @LayoutRes
    abstract fun provideLayoutResourceId(): Int

    abstract fun provideListener(): SubscribeCallback

    abstract fun onReady()

    /**
     * viewFromCache is true when the view handed to onViewCreated is the one built before.
     */
    abstract fun setViewBehaviour(viewFromCache: Boolean)

    abstract fun setScreenTitle(): String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement ParentActivityImpl.
        // hostActivity is lateinit, so every later use depends on this having run.
        hostActivity = context as ParentActivityImpl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onReady()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(provideLayoutResourceId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity.pubNub.addListener(provideListener())
        val viewFromCache = view === lastView
        lastView = view
        setViewBehaviour(viewFromCache)
    }

    override fun onStart() {
        super.onStart()
        hostActivity.setTitle(setScreenTitle())
    }

    override fun onDestroyView() {
        // provideListener is called again here, so removal matches the listener added in
        // onViewCreated only when it returns the same instance each time.
        hostActivity.pubNub.removeListener(provideListener())
        super.onDestroyView()
    }
}
