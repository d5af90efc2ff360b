/*
 * Stand-in for Android's MIDI service and its devices, which Robolectric lacks; not the real service.
 * Made, it installs itself as the "midi" binder service, so that the real MidiManager runs on it.
 */
package net.sydarex.autobach

import android.content.Context
import android.media.midi.*
import android.os.*
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

class MidiServiceStandIn {
    val devices = mutableListOf<MidiDeviceInfo>()
    val listeners = mutableListOf<IMidiDeviceListener>()
    /** Open devices, by device token. */
    val openDevices = mutableMapOf<IBinder, MidiDeviceInfo>()
    private var nextId = 1
    /**
     * Every call on this device server returns null, so opening a port gets no descriptor back,
     * unlike the real MIDI service, whose server opens the port.
     */
    private val server = proxy(IMidiDeviceServer::class.java) { _, _ -> null }

    init {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java,
            proxy(IMidiManager::class.java) { name, args ->
                when (name) {
                    "getDevices" -> devices.toTypedArray()
                    "registerListener" -> listeners.add(args[1] as IMidiDeviceListener)
                    "unregisterListener" -> listeners.remove(args[1])
                    "openDevice" -> Binder().let {
                        openDevices[it] = args[1] as MidiDeviceInfo
                        (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server, it)
                    }
                    "closeDevice" -> openDevices.remove(args[1])
                    else -> null
                }
            })
    }

    fun attach(name: String?, inputPorts: Int) = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++,
        inputPorts, 0, arrayOfNulls(inputPorts), arrayOf(), Bundle().apply { putString("name", name) },
        false, MidiDeviceInfo.PROTOCOL_UNKNOWN).also { info ->
        devices += info
        listeners.forEach { it.onDeviceAdded(info) }
    }

    fun detach(info: MidiDeviceInfo) {
        devices -= info
        listeners.forEach { it.onDeviceRemoved(info) }
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "asBinder") Binder() else answer(method.name, args ?: arrayOf())
        })
}
