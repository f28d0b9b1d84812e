/*
 * Reads the activity's default ViewModel factory at each call, so it can be passed wherever a ()
 * -> ViewModelProvider.Factory is expected.
 */
package com.elnedex.ridediary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory(
  private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {


  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
