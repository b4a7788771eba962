package com.ixvavo.orchestratus

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** The application: the root of the Hilt graph. */
@HiltAndroidApp(Application::class)
class OrchestratusApp : Hilt_OrchestratusApp()
