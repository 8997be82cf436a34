/*
 * Empty Application subclass; it overrides nothing, so startup follows platform defaults.
 */
package com.obdetro.lordsnotifier

import android.app.Application

class LordsNotifierApp : Application()
