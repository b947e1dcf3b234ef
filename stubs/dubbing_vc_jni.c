/*
 * STAND-IN for the vendor's native voice engine, libdubbing_vc_jni.so, which can't be had here.
 * It is not the real engine: it implements only the functions SpeechTranscriberRequest calls,
 * and its "voice change" is plain: every 16-bit sample is halved, so changed audio can be told
 * from the input. The build compiles it with gcc into target/native/; tests and the example
 * load it through java.library.path.
 *
 * The licence stays in force: loginResult, checkVersionResult, voiceListResult, checkLicense and
 * setSpeaker with a server reply always refuse, and nothing is decoded.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 10000       /* EngineCode.SUCCESS */
#define UNPREPARED (-10000) /* EngineCode.UNPREPARED */
#define REFUSED (-10001)    /* the licence check refuses */
#define INVALID (-10002)    /* an unknown voice or mode */

#define MAX_VOICES 256

static int prepared;
static int rate;
static int voices[MAX_VOICES];
static int voiceCount;

/* what startProCalibration has been fed since */
static int calibrating;
static long fedSamples;
static long crossings;
static double sumSquares;
static int lastNegative;

#define FN(name) Java_com_torrino_dubbing_sdk_SpeechTranscriberRequest_##name

/* The voice list is the JSON array that DubbingEngine.createVoiceListJson writes:
 * [{"id":300,"binFileIds":[400],"localPath":"..."},...]. Each "id" is remembered. */
JNIEXPORT jint JNICALL FN(initEngineData)(JNIEnv *env, jobject thiz, jstring models, jstring voiceJson,
                                          jint inputRate, jint outputRate) {
    voiceCount = 0;
    prepared = 0;
    if (voiceJson != NULL) {
        const char *json = (*env)->GetStringUTFChars(env, voiceJson, NULL);
        const char *p = json;
        while ((p = strstr(p, "\"id\":")) != NULL && voiceCount < MAX_VOICES) {
            char *end;
            p += 5;
            long id = strtol(p, &end, 10);
            if (end != p) {
                voices[voiceCount++] = (int) id;
            }
        }
        (*env)->ReleaseStringUTFChars(env, voiceJson, json);
    }
    if (voiceCount == 0) {
        return UNPREPARED;
    }
    rate = inputRate;
    prepared = 1;
    return SUCCESS;
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject thiz) {
    prepared = 0;
    voiceCount = 0;
    calibrating = 0;
}

JNIEXPORT jbyteArray JNICALL FN(transfer)(JNIEnv *env, jobject thiz, jbyteArray bufferIn) {
    if (!prepared || bufferIn == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, bufferIn);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *in = (*env)->GetByteArrayElements(env, bufferIn, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    memcpy(out, in, length);
    for (jsize i = 0; i + 1 < length; i += 2) {
        short sample = (short) ((in[i] & 0xFF) | (in[i + 1] << 8));
        if (calibrating) {
            int negative = sample < 0;
            if (fedSamples > 0 && negative != lastNegative) {
                crossings++;
            }
            lastNegative = negative;
            sumSquares += (double) sample * sample;
            fedSamples++;
        }
        short halved = (short) (sample / 2);
        out[i] = (jbyte) (halved & 0xFF);
        out[i + 1] = (jbyte) ((halved >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, bufferIn, in, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL FN(reset)(JNIEnv *env, jobject thiz) {
    return prepared ? SUCCESS : UNPREPARED;
}

JNIEXPORT jint JNICALL FN(setMode)(JNIEnv *env, jobject thiz, jint mode, jfloat intonation, jfloat pitch) {
    if (!prepared) {
        return UNPREPARED;
    }
    return mode == 0 || mode == 1 ? SUCCESS : INVALID;
}

/* An empty reply is the local selection; any other is the licence server's answer. */
JNIEXPORT jint JNICALL FN(setSpeaker)(JNIEnv *env, jobject thiz, jstring reply, jint speakerId) {
    if ((*env)->GetStringLength(env, reply) > 0) {
        return REFUSED;
    }
    if (!prepared) {
        return UNPREPARED;
    }
    for (int i = 0; i < voiceCount; i++) {
        if (voices[i] == speakerId) {
            return SUCCESS;
        }
    }
    return INVALID;
}

JNIEXPORT jstring JNICALL FN(requestParam)(JNIEnv *env, jobject thiz, jstring id) {
    const char *value = (*env)->GetStringUTFChars(env, id, NULL);
    char body[128];
    snprintf(body, sizeof body, "speakerId=%s", value);
    (*env)->ReleaseStringUTFChars(env, id, value);
    return (*env)->NewStringUTF(env, body);
}

JNIEXPORT jint JNICALL FN(loginResult)(JNIEnv *env, jobject thiz, jstring encrypt) {
    return REFUSED;
}

JNIEXPORT jint JNICALL FN(checkVersionResult)(JNIEnv *env, jobject thiz, jstring encrypt) {
    return REFUSED;
}

JNIEXPORT jstring JNICALL FN(voiceListResult)(JNIEnv *env, jobject thiz, jstring encrypt) {
    return NULL;
}

JNIEXPORT jstring JNICALL FN(checkLicense)(JNIEnv *env, jobject thiz, jstring encrypt, jstring pkgName) {
    return NULL;
}

JNIEXPORT void JNICALL FN(startProCalibration)(JNIEnv *env, jobject thiz) {
    calibrating = 1;
    fedSamples = 0;
    crossings = 0;
    sumSquares = 0;
}

static float clamp(double value, double low, double high) {
    return (float) (value < low ? low : value > high ? high : value);
}

/* {seconds fed, intonation, pitch}: pitch from the zero-crossing frequency less 200 Hz, intonation
 * from the RMS level in dBFS plus 30, each clamped to the range DubbingEngine reports. */
JNIEXPORT jfloatArray JNICALL FN(stopProCalibration)(JNIEnv *env, jobject thiz) {
    calibrating = 0;
    if (fedSamples == 0 || rate <= 0) {
        return NULL;
    }
    double frequency = (double) crossings * rate / (2.0 * fedSamples);
    double rms = sqrt(sumSquares / fedSamples);
    double level = rms > 0 ? 20 * log10(rms / 32768.0) : -INFINITY;
    jfloat values[3] = {
        (jfloat) ((double) fedSamples / rate),
        clamp(level + 30, -30, 30),
        clamp(frequency - 200, -200, 200)
    };
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, result, 0, 3, values);
    return result;
}
