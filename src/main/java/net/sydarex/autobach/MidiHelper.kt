/*
 * Connects Android's MIDI service to a native library, which is loaded when this object is first
 * used. It watches for MIDI devices being added or removed. On every change it clears all native
 * ports and closes every open device. It then reopens each device that has input ports and
 * registers the device and each of its input ports with native code. startMonitoring must run
 * first to set the manager; before that and after stopMonitoring, device events and USB intents do
 * nothing.
 */
package net.sydarex.autobach

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log

object MidiHelper {

    init {
        System.loadLibrary("autobach_android")
    }

    private const val TAG = "AutoBachMidi"
    private var midiManager: MidiManager? = null
    /**
     * Keyed by name plus id, so two devices with the same name stay separate; devices are kept
     * here only so closeAllDevices can close them.
     */
    private val openDevices = mutableMapOf<String, MidiDevice>()
    private val handler = Handler(Looper.getMainLooper())
    /** Raised by closeAllDevices; an open that ends after it is closed, not kept. */
    private var generation = 0

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(deviceInfo: MidiDeviceInfo) {
            val deviceName = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            Log.i(TAG, "Device added: $deviceName")
            // Any change triggers a full rediscovery, not an incremental update.
            midiManager?.let { discoverAllPorts(it) }
        }

        override fun onDeviceRemoved(deviceInfo: MidiDeviceInfo) {
            val deviceName = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            Log.i(TAG, "Device removed: $deviceName")
            midiManager?.let { discoverAllPorts(it) }
        }
    }

    fun startMonitoring(activity: Activity) {
        val manager = activity.getSystemService(Context.MIDI_SERVICE) as? MidiManager
        if (manager == null) {
            Log.e(TAG, "MidiManager not available")
            return
        }

        midiManager = manager
        // Device events are delivered through the main-looper handler.
        manager.registerDeviceCallback(deviceCallback, handler)
        Log.i(TAG, "MIDI monitoring started")

        // Initial discovery
        discoverAllPorts(manager)
    }

    fun stopMonitoring() {
        // The callback is unregistered before teardown, so later device events no longer trigger a
        // rediscovery.
        midiManager?.unregisterDeviceCallback(deviceCallback)
        closeAllDevices()
        midiManager = null
        Log.i(TAG, "MIDI monitoring stopped")
    }

    private fun discoverAllPorts(manager: MidiManager) {
        // A device present before and after a change is closed and then opened again.
        closeAllDevices()
        val openGeneration = generation

        val devices = manager.devices
        Log.i(TAG, "Found ${devices.size} MIDI devices")

        for (deviceInfo in devices) {
            val deviceName = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "MIDI Device"
            Log.i(TAG, "Device: $deviceName")
            Log.i(TAG, "  Input ports: ${deviceInfo.inputPortCount}")
            Log.i(TAG, "  Output ports: ${deviceInfo.outputPortCount}")
            Log.i(TAG, "  ID: ${deviceInfo.id}")

            // Only care about devices with input ports
            if (deviceInfo.inputPortCount == 0) {
                Log.w(TAG, "  Skipping (no input ports)")
                continue
            }

            // Open the device; its result comes on the main thread
            manager.openDevice(deviceInfo, { device ->
                if (openGeneration != generation) device?.close() else if (device != null) {
                    // Register with native code
                    registerMidiDevice(device, deviceInfo.id)

                    // Register each input port
                    for (i in 0 until deviceInfo.inputPortCount) {
                        // Opening is asynchronous, so registration happens after this method
                        // returns, and a device that failed to open is skipped. A device named
                        // "Keys" with two input ports gets "Keys - Port 0" and "Keys - Port 1"; an
                        // unnamed one uses "MIDI Device".
                        val portId = "$deviceName - Port $i"
                        registerMidiDevicePort(deviceInfo.id, i, portId)
                        Log.i(TAG, "  Registered: $portId")
                    }

                    // Keep the device so it can be closed in closeAllDevices
                    openDevices["${deviceName}_${deviceInfo.id}"] = device
                }
            }, handler)
        }
    }

    fun handleUsbIntent(intent: Intent) {
        // USB MIDI device attached via USB port
        val usbDevice = intent.getParcelableExtra<UsbDevice>("device")
        // Rediscovery happens only when the intent carries a UsbDevice and monitoring has started.
        if (usbDevice != null) {
            Log.i(TAG, "USB intent received for device: ${usbDevice.deviceName}")
            midiManager?.let { discoverAllPorts(it) }
        }
    }

    private fun closeAllDevices() {
        // Native ports are cleared before the Android devices are closed.
        clearAllPorts()
        generation++
        for (device in openDevices.values) {
            device.close()
        }
        openDevices.clear()
    }

    // Native methods
    @JvmStatic
    private external fun registerMidiDevice(device: MidiDevice, deviceId: Int)

    @JvmStatic
    private external fun registerMidiDevicePort(deviceId: Int, portNumber: Int, portId: String)

    /**
     * Drops every port registered through registerMidiDevicePort.
     */
    @JvmStatic
    private external fun clearAllPorts()
}
