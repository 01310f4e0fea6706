/*
 * Gives ViewModelProvider a LiveCartViewModel built with the stored context, whatever class is
 * requested.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.viewmodel.LiveCartViewModel

/** Builds the LiveCartViewModel with a context. */
class CartViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds only when T is LiveCartViewModel or one of its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LiveCartViewModel(context) as T
}
