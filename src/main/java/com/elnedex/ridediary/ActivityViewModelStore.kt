/*
 * Returns the activity's viewModelStore at each call, for use wherever a () -> ViewModelStore is
 * expected.
 */
package com.elnedex.ridediary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(
  private val activity: ComponentActivity,
) : () -> ViewModelStore {


  override fun invoke(): ViewModelStore = activity.viewModelStore
}
