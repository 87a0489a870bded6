/*
 * Stand-in for the native game engine (libkopengine.so). The real engine (renderer, game logic)
 * is not part of this project; this small JNI library takes every native call of the Java side so
 * that its jobs run. It keeps the package dir and the relay port it is given and returns them,
 * reports no game socket connected, and keeps a text field: committed text is appended, the
 * backspace key code removes the last character. Each call prints one line on stderr, or appends
 * it to the file named by KOP_ENGINE_LOG when that is set, with the text field where it changed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEYCODE_DEL 67

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char pkg_dir[4096];
static int relay_port;
static char text_field[4096];

static void log_line(const char *fmt, ...) {
    const char *path = getenv("KOP_ENGINE_LOG");
    FILE *out = (path && *path) ? fopen(path, "a") : NULL;
    FILE *dst = out ? out : stderr;
    va_list ap;
    va_start(ap, fmt);
    fprintf(dst, "[engine] ");
    vfprintf(dst, fmt, ap);
    fprintf(dst, "\n");
    va_end(ap);
    if (out) fclose(out); else fflush(stderr);
}

/* Copies a Java string as UTF-8 into buf; "" for null. */
static void utf(JNIEnv *env, jstring s, char *buf, size_t cap) {
    buf[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(buf, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void append_text(const char *s) {
    size_t len = strlen(text_field);
    snprintf(text_field + len, sizeof(text_field) - len, "%s", s);
}

static size_t last_char_start(size_t len) {
    while (len > 0) {
        len--;
        if (((unsigned char) text_field[len] & 0xC0) != 0x80) break;
    }
    return len;
}

/* Removes the last character of the text field. JNI hands over modified UTF-8, where a character
 * outside the BMP is a surrogate pair of two 3-byte sequences (ED A0-AF .., ED B0-BF ..). */
static void backspace(void) {
    size_t start = last_char_start(strlen(text_field));
    unsigned char *t = (unsigned char *) text_field;
    if (start >= 3 && t[start] == 0xED && (t[start + 1] & 0xF0) == 0xB0
            && t[start - 3] == 0xED && (t[start - 2] & 0xF0) == 0xA0) {
        start -= 3;
    }
    text_field[start] = 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    log_line("engine stand-in loaded");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_SDLActivity_nativeStartEngine(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    log_line("start engine pkg_dir=%s relay_port=%d", pkg_dir, relay_port);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint key) {
    pthread_mutex_lock(&lock);
    if (key == KEYCODE_DEL) {
        backspace();
        log_line("key down %d text=%s", key, text_field);
    } else {
        log_line("key down %d", key);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint key) {
    pthread_mutex_lock(&lock);
    log_line("key up %d", key);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_SDLInputConnection_nativeCommitText(JNIEnv *env, jobject self, jstring text, jint pos) {
    char buf[1024];
    utf(env, text, buf, sizeof(buf));
    pthread_mutex_lock(&lock);
    append_text(buf);
    log_line("commit text \"%s\" text=%s", buf, text_field);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_SDLInputConnection_nativeSetComposingText(JNIEnv *env, jobject self, jstring text, jint pos) {
    char buf[1024];
    utf(env, text, buf, sizeof(buf));
    pthread_mutex_lock(&lock);
    log_line("composing text \"%s\"", buf);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_GroundSkillAimOverlay_nativeOnOverlayAction(JNIEnv *env, jclass cls, jint action) {
    pthread_mutex_lock(&lock);
    log_line("overlay action %d", action);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_HkRelayTunnel_nativeSetHkRelayPort(JNIEnv *env, jclass cls, jint port) {
    pthread_mutex_lock(&lock);
    relay_port = port;
    log_line("relay port %d", port);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_dornetra_talesofpirates_HkRelayTunnel_nativeGetHkRelayPort(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int port = relay_port;
    log_line("get relay port %d", port);
    pthread_mutex_unlock(&lock);
    return port;
}

JNIEXPORT jboolean JNICALL Java_com_dornetra_talesofpirates_HkRelayTunnel_nativeIsGameSocketConnected(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    log_line("game socket connected? no");
    pthread_mutex_unlock(&lock);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dornetra_talesofpirates_ResourceBootstrapper_nativeSetPkgDir(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&lock);
    utf(env, path, pkg_dir, sizeof(pkg_dir));
    log_line("package dir %s", pkg_dir);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_dornetra_talesofpirates_ResourceBootstrapper_nativeGetPkgDir(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    log_line("get package dir %s", pkg_dir);
    jstring s = (*env)->NewStringUTF(env, pkg_dir);
    pthread_mutex_unlock(&lock);
    return s;
}
