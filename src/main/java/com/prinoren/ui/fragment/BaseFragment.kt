/*
 * Gives every SDK page a reflective factory, the view model shared through the host activity, and
 * view lookups that return null until the view exists; the typed variants only cast.
 */
package com.prinoren.ui.fragment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.ui.SdkUiViewModel

/**
 * Base of every SDK page. Pages are built with their no-arg constructor and looked up by the
 * presenters through the view helpers below, either by R.id or by id name.
 */
abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * Needs a reachable no-argument constructor, or reflection throws instead of returning a
         * page.
         */
        fun <T : BaseFragment> newInstance(clazz: Class<T>): T {
            return clazz.getDeclaredConstructor().newInstance()
        }
    }

    /**
     * The view model of the hosting SdkUiActivity, shared by all pages.
     */
    val sdkUiViewModel: SdkUiViewModel
        get() = ViewModelProvider(requireActivity()).get(SdkUiViewModel::class.java)

    /**
     * Null until the page view is created, or when the page has no such view.
     */
    fun findView(id: Int): View? {
        return view?.findViewById(id)
    }

    /**
     * JvmName avoids a clash with findView(Int), which erases to the same JVM signature.
     */
    @JvmName("findViewTyped")
    fun <T : View?> findView(id: Int): T? {
        // Unchecked: a wrong T fails where the view is used, not here.
        @Suppress("UNCHECKED_CAST")
        return findView(id) as T?
    }

    fun findView(name: String): View? {
        return findView(ResourceUtil.findViewIdByName(name))
    }

    fun <T : View?> findViewById(id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        return findView(id) as T?
    }

    fun <T : View?> findViewById(name: String): T? {
        @Suppress("UNCHECKED_CAST")
        return findView(name) as T?
    }
}
