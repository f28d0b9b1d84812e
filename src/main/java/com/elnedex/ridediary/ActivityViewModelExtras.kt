package com.elnedex.ridediary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The producer is consulted first on every call; its result replaces the defaults instead of
 * merging.
 */
class ActivityViewModelExtras(
  private val extrasProducer: (() -> CreationExtras)?,
  private val activity: ComponentActivity,
) : () -> CreationExtras {


  // Falls back to the activity's default extras when no producer is given or it yields none
  override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
