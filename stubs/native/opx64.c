/*
 * Stand-in for the Opus native library that the Opus class loads as "opx64": every native method
 * of org.jitsi.impl.neomedia.codec.audio.opus.Opus, handed on to Debian's libopus.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <opus/opus.h>

#define FN(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
/* a handle keeps its codec's channel count, so no call reads or writes past a Java array */
typedef struct { void *st; int channels; } Codec;
#define CODEC(h) ((Codec *)(intptr_t)(h))
#define ENC(h) ((OpusEncoder *)CODEC(h)->st)
#define DEC(h) ((OpusDecoder *)CODEC(h)->st)

static jlong handle(void *st, int channels) {
    Codec *codec = malloc(sizeof(Codec));
    codec->st = st;
    codec->channels = channels;
    return (jlong)(intptr_t)codec;
}

static int ctl_set(jlong h, int request, jint value) {
    return h ? opus_encoder_ctl(ENC(h), request, (opus_int32)value) : OPUS_BAD_ARG;
}

static int ctl_get(jlong h, int request) {
    opus_int32 value = 0;
    if (!h) return OPUS_BAD_ARG;
    int ret = opus_encoder_ctl(ENC(h), request, &value);
    return ret == OPUS_OK ? value : ret;
}

JNIEXPORT jint JNICALL FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels) {
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(encoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels) {
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? handle(enc, channels) : 0;
}

JNIEXPORT void JNICALL FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    if (!h) return;
    opus_encoder_destroy(ENC(h));
    free(CODEC(h));
}

JNIEXPORT jint JNICALL FN(encoder_1set_1bitrate)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_BITRATE_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1get_1bitrate)(JNIEnv *env, jclass c, jlong h) { return ctl_get(h, OPUS_GET_BITRATE_REQUEST); }
JNIEXPORT jint JNICALL FN(encoder_1set_1bandwidth)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_BANDWIDTH_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1get_1bandwidth)(JNIEnv *env, jclass c, jlong h) { return ctl_get(h, OPUS_GET_BANDWIDTH_REQUEST); }
JNIEXPORT jint JNICALL FN(encoder_1set_1vbr)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_VBR_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1get_1vbr)(JNIEnv *env, jclass c, jlong h) { return ctl_get(h, OPUS_GET_VBR_REQUEST); }
JNIEXPORT jint JNICALL FN(encoder_1set_1vbr_1constraint)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_VBR_CONSTRAINT_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1get_1vbr_1constraint)(JNIEnv *env, jclass c, jlong h) { return ctl_get(h, OPUS_GET_VBR_CONSTRAINT_REQUEST); }
JNIEXPORT jint JNICALL FN(encoder_1set_1complexity)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_COMPLEXITY_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1set_1inband_1fec)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_INBAND_FEC_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1set_1force_1channels)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_FORCE_CHANNELS_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1set_1dtx)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_DTX_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1get_1dtx)(JNIEnv *env, jclass c, jlong h) { return ctl_get(h, OPUS_GET_DTX_REQUEST); }
JNIEXPORT jint JNICALL FN(encoder_1set_1packet_1loss_1perc)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_PACKET_LOSS_PERC_REQUEST, v); }
JNIEXPORT jint JNICALL FN(encoder_1set_1max_1bandwidth)(JNIEnv *env, jclass c, jlong h, jint v) { return ctl_set(h, OPUS_SET_MAX_BANDWIDTH_REQUEST, v); }

JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray in, jint inOffset, jint frameSize, jbyteArray out, jint maxBytes) {
    if (!h || !in || !out || frameSize < 1) return OPUS_BAD_ARG;
    jsize inLen = (*env)->GetArrayLength(env, in);
    jsize outLen = (*env)->GetArrayLength(env, out);
    if (inOffset < 0 || inOffset + (jlong)frameSize * 2 * CODEC(h)->channels > inLen) return OPUS_BAD_ARG;
    if (maxBytes > outLen) maxBytes = outLen;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
    int ret = opus_encode(ENC(h), (const opus_int16 *)(pcm + inOffset), frameSize, (unsigned char *)data, maxBytes);
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, data, 0);
    return ret;
}

JNIEXPORT jint JNICALL FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels) {
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(decoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels) {
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(rate, channels, &err);
    return err == OPUS_OK ? handle(dec, channels) : 0;
}

JNIEXPORT void JNICALL FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    if (!h) return;
    opus_decoder_destroy(DEC(h));
    free(CODEC(h));
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray in, jint inOffset, jint inLen, jbyteArray out, jint frameSize, jint fec) {
    if (!h || !out || frameSize < 1) return OPUS_BAD_ARG;
    jsize outLen = (*env)->GetArrayLength(env, out);
    int maxFrame = outLen / (2 * CODEC(h)->channels);
    if (frameSize > maxFrame) frameSize = maxFrame;
    jbyte *data = NULL;
    if (in) {
        if (inOffset < 0 || inLen < 0 || inOffset + inLen > (*env)->GetArrayLength(env, in)) return OPUS_BAD_ARG;
        data = (*env)->GetByteArrayElements(env, in, NULL);
    }
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    int ret = opus_decode(DEC(h), data ? (const unsigned char *)(data + inOffset) : NULL, data ? inLen : 0, (opus_int16 *)pcm, frameSize, fec);
    if (data) (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return ret;
}

static jbyte *packet(JNIEnv *env, jbyteArray in, jint offset, jint len) {
    if (!in || offset < 0 || len < 1 || offset + len > (*env)->GetArrayLength(env, in)) return NULL;
    return (*env)->GetByteArrayElements(env, in, NULL);
}

JNIEXPORT jint JNICALL FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray in, jint offset) {
    jbyte *data = packet(env, in, offset, 1);
    if (!data) return OPUS_BAD_ARG;
    int ret = opus_packet_get_bandwidth((const unsigned char *)(data + offset));
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray in, jint offset) {
    jbyte *data = packet(env, in, offset, 1);
    if (!data) return OPUS_BAD_ARG;
    int ret = opus_packet_get_nb_channels((const unsigned char *)(data + offset));
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray in, jint offset, jint len) {
    jbyte *data = packet(env, in, offset, len);
    if (!data) return OPUS_BAD_ARG;
    int ret = opus_packet_get_nb_frames((const unsigned char *)(data + offset), len);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray in, jint offset, jint len) {
    if (!h) return OPUS_BAD_ARG;
    jbyte *data = packet(env, in, offset, len);
    if (!data) return OPUS_BAD_ARG;
    int ret = opus_decoder_get_nb_samples(DEC(h), (const unsigned char *)(data + offset), len);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return ret;
}

/* "libopus 1.3.1" gives 10301 */
JNIEXPORT jint JNICALL FN(get_1version)(JNIEnv *env, jclass c) {
    int major = 0, minor = 0, patch = 0;
    sscanf(opus_get_version_string(), "libopus %d.%d.%d", &major, &minor, &patch);
    return major * 10000 + minor * 100 + patch;
}
