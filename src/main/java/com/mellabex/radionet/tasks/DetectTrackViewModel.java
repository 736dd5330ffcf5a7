/*
 * An empty ViewModel subclass with no state or behaviour.
 */
package com.mellabex.radionet.tasks;

import androidx.lifecycle.ViewModel;

public class DetectTrackViewModel extends ViewModel {
}
