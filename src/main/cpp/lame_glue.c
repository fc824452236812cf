/* JNI glue of com.tortezo.hyydy.media.utils.Mp3Encoder over libmp3lame: mono 16-bit PCM in, MP3 out. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <lame/lame.h>

#define ENCODER(name) JNICALL Java_com_tortezo_hyydy_media_utils_Mp3Encoder_##name

JNIEXPORT jstring ENCODER(version)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, get_lame_version());
}

JNIEXPORT jlong ENCODER(init)(JNIEnv *env, jclass cls, jint inSampleRate, jint outSampleRate, jint quality) {
    lame_t lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_num_channels(lame, 1);
    lame_set_mode(lame, MONO);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
    return (jlong) (intptr_t) lame;
}

JNIEXPORT jint ENCODER(encode)(JNIEnv *env, jclass cls, jlong ptr, jshortArray buffer, jint samples, jbyteArray mp3buf) {
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int size = lame_encode_buffer((lame_t) (intptr_t) ptr, pcm, NULL, samples, (unsigned char *) out,
                                  (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return size;
}

JNIEXPORT jint ENCODER(flush)(JNIEnv *env, jclass cls, jlong ptr, jbyteArray mp3buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int size = lame_encode_flush((lame_t) (intptr_t) ptr, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return size;
}

JNIEXPORT void ENCODER(close)(JNIEnv *env, jclass cls, jlong ptr) {
    lame_close((lame_t) (intptr_t) ptr);
}

/* Rewrites the first frame of the finished file with the Xing/Info tag (length, seek table). */
JNIEXPORT void ENCODER(writeVbrTag)(JNIEnv *env, jclass cls, jlong ptr, jstring file) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *fp = fopen(path, "r+b");
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (fp == NULL) return;
    lame_mp3_tags_fid((lame_t) (intptr_t) ptr, fp);
    fclose(fp);
}
