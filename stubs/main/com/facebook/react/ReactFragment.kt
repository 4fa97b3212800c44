// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// The surface is an empty view: no JS runs. When the fragment resumes, the application's ReactHost
// is resumed with the activity, which starts the instance (native modules of every package).
package com.facebook.react

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

open class ReactFragment : Fragment() {
    companion object {
        const val ARG_COMPONENT_NAME = "arg_component_name"
        const val ARG_LAUNCH_OPTIONS = "arg_launch_options"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onResume() {
        super.onResume()
        val activity = requireActivity()
        (activity.application as ReactApplication).reactHost
            .onHostResume(activity, activity as? DefaultHardwareBackBtnHandler)
    }

    class Builder {
        private var componentName: String? = null
        private var launchOptions: Bundle? = null

        fun setComponentName(componentName: String): Builder = apply { this.componentName = componentName }

        fun setLaunchOptions(launchOptions: Bundle): Builder = apply { this.launchOptions = launchOptions }

        fun build(): ReactFragment = ReactFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COMPONENT_NAME, componentName)
                putBundle(ARG_LAUNCH_OPTIONS, launchOptions)
            }
        }
    }
}
