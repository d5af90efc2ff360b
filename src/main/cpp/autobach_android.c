/* Native side of MidiHelper: holds the registered MIDI devices and their input ports. */
#include <jni.h>
#include <stdio.h>

#define MAX_DEVICES 16
#define MAX_PORTS 64

static struct { jint id; jobject device; } devices[MAX_DEVICES];
static struct { jint deviceId, portNumber; char name[128]; } ports[MAX_PORTS];
static int deviceCount, portCount;

/* Logs through android.util.Log. */
static void logInfo(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, "AutoBachNative"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_net_sydarex_autobach_MidiHelper_registerMidiDevice(
        JNIEnv *env, jclass cls, jobject device, jint deviceId) {
    if (deviceCount == MAX_DEVICES) return;
    devices[deviceCount].id = deviceId;
    devices[deviceCount++].device = (*env)->NewGlobalRef(env, device);
}

JNIEXPORT void JNICALL Java_net_sydarex_autobach_MidiHelper_registerMidiDevicePort(
        JNIEnv *env, jclass cls, jint deviceId, jint portNumber, jstring portId) {
    if (portCount == MAX_PORTS) return;
    const char *name = (*env)->GetStringUTFChars(env, portId, NULL);
    ports[portCount].deviceId = deviceId;
    ports[portCount].portNumber = portNumber;
    snprintf(ports[portCount].name, sizeof ports[0].name, "%s", name);
    (*env)->ReleaseStringUTFChars(env, portId, name);
    char message[160];
    snprintf(message, sizeof message, "Port %d: %s", portCount, ports[portCount].name);
    portCount++;
    logInfo(env, message);
}

JNIEXPORT void JNICALL Java_net_sydarex_autobach_MidiHelper_clearAllPorts(JNIEnv *env, jclass cls) {
    char message[32];
    snprintf(message, sizeof message, "Cleared %d ports", portCount);
    portCount = 0;
    while (deviceCount > 0) (*env)->DeleteGlobalRef(env, devices[--deviceCount].device);
    logInfo(env, message);
}
