/*
 * An injectable ViewModel with no state or behaviour of its own.
 */
package com.example.furumi_android.ui.profile

import androidx.lifecycle.ViewModel
import javax.inject.Inject

class ProfileViewModel @Inject constructor() : ViewModel()
