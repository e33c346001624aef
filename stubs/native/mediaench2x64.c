/*
 * Stand-in for the native media engine that Mediaench loads as "mediaench2x64" (a sound device,
 * not rebuilt here). Recording reads 16-bit PCM from the file named by MEDIAENCH_REC_FILE (silence
 * when unset or at its end), playback appends to MEDIAENCH_PLAY_FILE, the device lists name one
 * stand-in device, echo cancellation is handed on to Debian's libspeexdsp, and UPnP finds no router.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>

#define FN(name) Java_quarivia_Mediaench_##name

static FILE *rec_file = NULL;
static FILE *play_file = NULL;
static SpeexEchoState *echo = NULL;
static int echo_frame = 0;

static jint close_file(FILE **file) {
    if (*file) fclose(*file);
    *file = NULL;
    return 1;
}

/* opens the file named by the environment variable; with none set, the device reads silence or drops what it plays */
static jint open_file(FILE **file, const char *variable, const char *mode) {
    close_file(file);
    const char *path = getenv(variable);
    if (path && *path) *file = fopen(path, mode);
    return (path && *path && !*file) ? 0 : 1;
}

JNIEXPORT jint JNICALL FN(GInit)(JNIEnv *env, jclass c, jint priv, jint loglevel) { return 1; }

JNIEXPORT jint JNICALL FN(GDestroy)(JNIEnv *env, jclass c, jint priv) {
    close_file(&rec_file);
    close_file(&play_file);
    if (echo) speex_echo_state_destroy(echo);
    echo = NULL;
    return 1;
}

JNIEXPORT jint JNICALL FN(GetVersion)(JNIEnv *env, jclass c, jint priv) { return 8; }
JNIEXPORT jint JNICALL FN(GDisableCommDevice)(JNIEnv *env, jclass c, jint priv) { return 1; }
JNIEXPORT jint JNICALL FN(GSetLoglevel)(JNIEnv *env, jclass c, jint priv, jint loglevel) { return 1; }

/* no router answers on this machine: no port is mapped and no external address is known */
JNIEXPORT jint JNICALL FN(GUPNP)(JNIEnv *env, jclass c, jint priv, jint port, jint force) { return 0; }
JNIEXPORT jint JNICALL FN(GGetUPNPExtIp)(JNIEnv *env, jclass c, jint priv, jbyteArray info) { return 0; }

/* n1 is the frame size and n2 the filter length, both in samples; n3 the sampling rate */
JNIEXPORT jint JNICALL FN(GMizuSpeexInit)(JNIEnv *env, jclass c, jint priv, jint n1, jint n2, jint n3, jint n4, jint n5, jfloat f1, jint n6, jint n7) {
    if (echo) speex_echo_state_destroy(echo);
    echo = NULL;
    if (n1 < 1 || n2 < 1) return 0;
    echo = speex_echo_state_init(n1, n2);
    if (!echo) return 0;
    echo_frame = n1;
    if (n3 > 0) speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &n3);
    return 1;
}

JNIEXPORT jint JNICALL FN(GMizuSpeexDestroy)(JNIEnv *env, jclass c, jint priv) {
    if (echo) speex_echo_state_destroy(echo);
    echo = NULL;
    return 1;
}

/* cancels the echo of the played frame p3 in the recorded frame p1, in place */
JNIEXPORT jint JNICALL FN(GMizuSpeexProcess)(JNIEnv *env, jclass c, jint priv, jbyteArray p1, jint p2, jbyteArray p3, jint p4) {
    if (!echo || !p1 || !p3) return 0;
    int bytes = echo_frame * 2;
    if (p2 < bytes || p4 < bytes || (*env)->GetArrayLength(env, p1) < bytes || (*env)->GetArrayLength(env, p3) < bytes) return 0;
    jbyte *rec = (*env)->GetByteArrayElements(env, p1, NULL);
    jbyte *play = (*env)->GetByteArrayElements(env, p3, NULL);
    spx_int16_t *out = malloc(bytes);
    speex_echo_cancellation(echo, (spx_int16_t *)rec, (spx_int16_t *)play, out);
    memcpy(rec, out, bytes);
    free(out);
    (*env)->ReleaseByteArrayElements(env, p3, play, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, p1, rec, 0);
    return bytes;
}

JNIEXPORT jint JNICALL FN(GAudioCheckVolume)(JNIEnv *env, jclass c, jint priv) { return 0; }

JNIEXPORT jint JNICALL FN(GAudioRecInit)(JNIEnv *env, jclass c, jint priv, jbyteArray name, jint len, jint rate, jint channels) {
    return open_file(&rec_file, "MEDIAENCH_REC_FILE", "rb");
}

JNIEXPORT jint JNICALL FN(GAudioRecOpen)(JNIEnv *env, jclass c, jint priv) { return 1; }

JNIEXPORT jint JNICALL FN(GAudioRecClose)(JNIEnv *env, jclass c, jint priv) { return close_file(&rec_file); }

JNIEXPORT jint JNICALL FN(GAudioRecRead)(JNIEnv *env, jclass c, jint priv, jbyteArray buff, jint size, jint timeout) {
    if (!buff || size < 1) return 0;
    if (size > (*env)->GetArrayLength(env, buff)) size = (*env)->GetArrayLength(env, buff);
    jbyte *data = (*env)->GetByteArrayElements(env, buff, NULL);
    size_t got = rec_file ? fread(data, 1, size, rec_file) : 0;
    if (got < (size_t)size) memset(data + got, 0, size - got);
    (*env)->ReleaseByteArrayElements(env, buff, data, 0);
    return size;
}

static jint dev_list(JNIEnv *env, jbyteArray info, jint max, const char *name) {
    jint len = (jint)strlen(name) + 1;
    if (!info || len > max || len > (*env)->GetArrayLength(env, info)) return 0;
    (*env)->SetByteArrayRegion(env, info, 0, len, (const jbyte *)name);
    return len;
}

JNIEXPORT jint JNICALL FN(GAudioRecDevList)(JNIEnv *env, jclass c, jint priv, jbyteArray info, jint max) {
    return dev_list(env, info, max, "Stand-in recording device");
}

JNIEXPORT jint JNICALL FN(GAudioPlayInit)(JNIEnv *env, jclass c, jint priv, jbyteArray name, jint len, jint rate, jint channels) {
    return open_file(&play_file, "MEDIAENCH_PLAY_FILE", "ab");
}

JNIEXPORT jint JNICALL FN(GAudioPlayOpen)(JNIEnv *env, jclass c, jint priv) { return 1; }

JNIEXPORT jint JNICALL FN(GAudioPlayClose)(JNIEnv *env, jclass c, jint priv) { return close_file(&play_file); }

JNIEXPORT jint JNICALL FN(GAudioPlayWrite)(JNIEnv *env, jclass c, jint priv, jbyteArray buff, jint size) {
    if (!buff || size < 1 || size > (*env)->GetArrayLength(env, buff)) return 0;
    if (!play_file) return size;
    jbyte *data = (*env)->GetByteArrayElements(env, buff, NULL);
    size_t put = fwrite(data, 1, size, play_file);
    fflush(play_file);
    (*env)->ReleaseByteArrayElements(env, buff, data, JNI_ABORT);
    return (jint)put;
}

JNIEXPORT jint JNICALL FN(GAudioPlayGetQueue)(JNIEnv *env, jclass c, jint priv) { return 0; }

JNIEXPORT jint JNICALL FN(GAudioPlayDevList)(JNIEnv *env, jclass c, jint priv, jbyteArray info, jint max) {
    return dev_list(env, info, max, "Stand-in playback device");
}

JNIEXPORT jint JNICALL FN(GDefDevIsHeadset)(JNIEnv *env, jclass c, jint priv) { return 0; }
JNIEXPORT jint JNICALL FN(GGetIfIdle)(JNIEnv *env, jclass c, jint priv, jint ms) { return 0; }
