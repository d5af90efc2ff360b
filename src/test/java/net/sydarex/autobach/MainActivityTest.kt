/*
 * Robolectric tests that run MainActivity's lifecycle against MidiServiceStandIn and check the
 * lines native code logs under AutoBachNative and which devices stay open. Most tests start with
 * start(), which attaches devices before setup so the first discovery sees them. They read output
 * with log(), which drains the main looper and then clears the log, so each check covers only what
 * happened since the last one.
 */
package net.sydarex.autobach

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val midi = MidiServiceStandIn()
    // Ports are numbered across all devices before the colon and per device after the dash; the
    // unnamed device appears as MIDI Device, and Monitor adds no line.
    private val ports = listOf("Port 0: Keys - Port 0", "Port 1: Keys - Port 1", "Port 2: MIDI Device - Port 0")

    /** Starts the app with Keys (2 input ports), an unnamed device (1) and Monitor (none). */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        midi.attach("Keys", 2)
        midi.attach(null, 1)
        midi.attach("Monitor", 0)
        it.setup()
        // Nothing is registered before the first discovery, so it clears zero ports.
        assertEquals(listOf("Cleared 0 ports") + ports, log())
    }

    /** What native code logged since the last call. */
    private fun log(): List<String> {
        // Runs queued main-thread work first, so lines logged from callbacks such as device opens
        // are included.
        ShadowLooper.idleMainLooper()
        return ShadowLog.getLogsForTag("AutoBachNative").map { it.msg }.also { ShadowLog.clear() }
    }

    @Test
    fun startRegistersInputPortsAndSkipsDevicesWithoutThem() = start().use {
        assertEquals(listOf("Keys", null), midi.openDevices.values.map { it.properties.getString("name") })
    }

    @Test
    fun attachAndDetachRediscoverAllDevices() = start().use {
        val drums = midi.attach("Drums", 1)
        // An attach clears and re-registers every port rather than adding one, and Drums takes the
        // next index, 3.
        assertEquals(listOf("Cleared 3 ports") + ports + "Port 3: Drums - Port 0", log())
        assertEquals(3, midi.openDevices.size)
        midi.detach(drums)
        assertEquals(listOf("Cleared 4 ports") + ports, log())
        assertEquals(2, midi.openDevices.size)
    }

    @Test
    fun usbIntentRediscoversOnlyWithADevice() = start().use {
        val usb = Intent().putExtra("device", Shadow.newInstanceOf(UsbDevice::class.java))
        it.newIntent(usb)
        assertEquals(listOf("Cleared 3 ports") + ports, log())
        it.newIntent(Intent())
        assertEquals(listOf<String>(), log())
        // Opens done after a second rediscovery: only its own are kept.
        it.newIntent(usb).newIntent(usb)
        assertEquals(listOf("Cleared 3 ports", "Cleared 0 ports") + ports, log())
        assertEquals(2, midi.openDevices.size)
    }

    @Test
    fun destroyClearsPortsClosesDevicesAndStopsListening() {
        start().destroy()
        assertEquals(listOf("Cleared 3 ports"), log())
        // Both being zero means every device was closed and the listener unregistered.
        assertEquals(0, midi.openDevices.size + midi.listeners.size)
        midi.attach("Late", 1)
        // With no listener left, a later attach starts no discovery.
        assertEquals(listOf<String>(), log())
    }

    @Test
    fun startsWithoutMidiService() {
        ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false)
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals("MidiManager not available", ShadowLog.getLogsForTag("AutoBachMidi")[0].msg)
    }
}
