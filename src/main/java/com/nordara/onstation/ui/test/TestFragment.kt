/*
 * Inflates fragment_test as this fragment's view without attaching it to the container, and
 * obtains a TestViewModel once the host activity has been created.
 */
package com.nordara.onstation.ui.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.nordara.onstation.R

/**
 * The debug test screen (fragment_test in the projects graph); it shows only its title.
 */
class TestFragment : Fragment() {

    private var viewModel: TestViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_test, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the TestViewModel to this fragment, so the same instance
        // is returned across configuration changes.
        viewModel = ViewModelProvider(this).get(TestViewModel::class.java)
    }
}
