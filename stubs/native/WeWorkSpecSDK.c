/*
 * Stand-in for the platform's native Spec SDK library (libWeWorkSpecSDK.so), which cannot be had
 * here. It implements only the natives that com.tencent.wework.SpecUtil declares: log lines on
 * stdout, a debug sign-in that only checks that both tokens are given, and random notify ids.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/time.h>
#include <time.h>

/* Writes one log line: time, level, optional [reqId], file:line and message. */
static void write_log(JNIEnv *env, jstring reqId, jchar level, jstring fileName, jint lineNum, jstring message)
{
    const char *req = reqId ? (*env)->GetStringUTFChars(env, reqId, NULL) : NULL;
    const char *file = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
    const char *msg = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    struct timeval tv;
    struct tm tm;
    char stamp[32];

    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    printf("%s.%03ld %c %s%s%s%s:%d %s\n", stamp, (long)(tv.tv_usec / 1000), (char)level,
           req ? "[" : "", req ? req : "", req ? "] " : "", file ? file : "?", (int)lineNum, msg ? msg : "");
    fflush(stdout);

    if (req) (*env)->ReleaseStringUTFChars(env, reqId, req);
    if (file) (*env)->ReleaseStringUTFChars(env, fileName, file);
    if (msg) (*env)->ReleaseStringUTFChars(env, message, msg);
}

JNIEXPORT void JNICALL Java_com_tencent_wework_SpecUtil_SpecLogNative(
    JNIEnv *env, jclass cls, jchar logLevel, jstring fileName, jint lineNum, jstring message)
{
    write_log(env, NULL, logLevel, fileName, lineNum, message);
}

JNIEXPORT void JNICALL Java_com_tencent_wework_SpecUtil_SpecLogNativeWithReqId(
    JNIEnv *env, jclass cls, jstring reqId, jchar logLevel, jstring fileName, jint lineNum, jstring message)
{
    write_log(env, reqId, logLevel, fileName, lineNum, message);
}

/* The platform signs in to its debug service here; the stand-in only checks both tokens are given. */
JNIEXPORT jboolean JNICALL Java_com_tencent_wework_SpecUtil_SpecOpenDebugModeNative(
    JNIEnv *env, jclass cls, jstring debugToken, jstring accessToken)
{
    return debugToken && accessToken
        && (*env)->GetStringUTFLength(env, debugToken) > 0
        && (*env)->GetStringUTFLength(env, accessToken) > 0;
}

/* A new id of 32 hex characters from 16 random bytes. */
JNIEXPORT jstring JNICALL Java_com_tencent_wework_SpecUtil_GenerateNotifyIdNative(JNIEnv *env, jclass cls)
{
    unsigned char bytes[16];
    char hex[33];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = f ? fread(bytes, 1, sizeof(bytes), f) : 0;

    if (f) fclose(f);
    if (got != sizeof(bytes)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "cannot read /dev/urandom");
        return NULL;
    }
    for (int i = 0; i < 16; i++) {
        sprintf(hex + 2 * i, "%02x", bytes[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}
