/* The app's screen: it runs MIDI monitoring while it lives and hands USB intents to MidiHelper. */
package net.sydarex.autobach

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MidiHelper.startMonitoring(this)
        // An app started by a USB attach gets the device in this intent.
        MidiHelper.handleUsbIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        MidiHelper.handleUsbIntent(intent)
    }

    override fun onDestroy() {
        MidiHelper.stopMonitoring()
        super.onDestroy()
    }
}
