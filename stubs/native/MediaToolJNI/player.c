/*
 * Stand-in for the native media player behind com.media.tool.GLMediaPlayer (the player part of
 * libMediaToolJNI). It accepts a source, tracks play/pause/stop and renders nothing. While it
 * plays it reads its source (http/file URLs through java.net.URL, plain paths as files) and
 * reports each "ISPG" GPS record found there to the player as MEDIA_INFO / MEDIA_INFO_GPS_DATA,
 * the way the camera's streams carry their GPS track. Only the calls the app makes are here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MEDIA_PREPARED 1
#define MEDIA_PLAYBACK_COMPLETE 2
#define MEDIA_ERROR 100
#define MEDIA_INFO 200
#define MEDIA_INFO_GPS_DATA 4
#define ERROR_CODE_OPEN_FILE_FAILED (-4)
#define RECORD_SIZE 20

typedef struct Player {
    struct Player *next;
    jweak owner;
    char *source;
    int playing, paused, stopped, reading;
    jobject stream;
    unsigned int magic;
    unsigned char record[RECORD_SIZE];
    int recordLen;
} Player;

/* One per GLMediaPlayer; a player whose owner was collected is reused. */
static Player *players;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static JavaVM *vm;

static Player *find(JNIEnv *env, jobject obj) {
    Player *freeSlot = NULL;
    for (Player *p = players; p != NULL; p = p->next) {
        if (p->owner && (*env)->IsSameObject(env, p->owner, obj)) return p;
        if (!p->reading && (!p->owner || (*env)->IsSameObject(env, p->owner, NULL))) freeSlot = freeSlot ? freeSlot : p;
    }
    if (freeSlot) {
        if (freeSlot->owner) (*env)->DeleteWeakGlobalRef(env, freeSlot->owner);
        free(freeSlot->source);
        Player *next = freeSlot->next;
        memset(freeSlot, 0, sizeof(Player));
        freeSlot->next = next;
    } else if ((freeSlot = calloc(1, sizeof(Player))) != NULL) {
        freeSlot->next = players;
        players = freeSlot;
    }
    if (freeSlot) freeSlot->owner = (*env)->NewWeakGlobalRef(env, obj);
    return freeSlot;
}

static void event(JNIEnv *env, jobject obj, int type, int p0, int p1, jbyteArray data) {
    jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onEvent", "(III[B)V");
    (*env)->CallVoidMethod(env, obj, onEvent, type, p0, p1, data);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Finds "ISPG" records across calls and reports each one whole: the tag and 16 bytes. */
static void scan(JNIEnv *env, jobject obj, Player *p, const unsigned char *buf, int n) {
    for (int i = 0; i < n; i++) {
        if (p->recordLen > 0) {
            p->record[p->recordLen++] = buf[i];
            if (p->recordLen == RECORD_SIZE) {
                jbyteArray data = (*env)->NewByteArray(env, RECORD_SIZE);
                (*env)->SetByteArrayRegion(env, data, 0, RECORD_SIZE, (jbyte *) p->record);
                p->recordLen = 0;
                event(env, obj, MEDIA_INFO, MEDIA_INFO_GPS_DATA, 0, data);
                (*env)->DeleteLocalRef(env, data);
            }
            continue;
        }
        p->magic = (p->magic << 8) | buf[i];
        if (p->magic == 0x49535047) {
            memcpy(p->record, "ISPG", 4);
            p->recordLen = 4;
            p->magic = 0;
        }
    }
}

static jobject openSource(JNIEnv *env, const char *source) {
    jstring path = (*env)->NewStringUTF(env, source);
    jobject stream = NULL;
    if (strstr(source, "://") == NULL) {
        jclass cls = (*env)->FindClass(env, "java/io/FileInputStream");
        stream = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), path);
    } else if (strncmp(source, "http", 4) == 0 || strncmp(source, "file:", 5) == 0) {
        jclass cls = (*env)->FindClass(env, "java/net/URL");
        jobject url = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), path);
        if (url) stream = (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, cls, "openStream", "()Ljava/io/InputStream;"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        stream = NULL;
    }
    return stream;
}

static void *reader(void *arg) {
    jobject obj = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    char *source = strdup(p->source);
    pthread_mutex_unlock(&lock);

    jobject stream = openSource(env, source);
    int isStream = strstr(source, "://") == NULL || strncmp(source, "http", 4) == 0 || strncmp(source, "file:", 5) == 0;
    if (isStream && stream == NULL) {
        event(env, obj, MEDIA_ERROR, ERROR_CODE_OPEN_FILE_FAILED, 0, NULL);
    } else {
        event(env, obj, MEDIA_PREPARED, 0, 0, NULL);
    }
    if (stream != NULL) {
        pthread_mutex_lock(&lock);
        p->stream = (*env)->NewGlobalRef(env, stream);
        pthread_mutex_unlock(&lock);
        jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([B)I");
        jbyteArray buf = (*env)->NewByteArray(env, 4096);
        unsigned char bytes[4096];
        int complete = 0;
        for (;;) {
            pthread_mutex_lock(&lock);
            while (p->paused && !p->stopped) pthread_cond_wait(&changed, &lock);
            int stopped = p->stopped;
            pthread_mutex_unlock(&lock);
            if (stopped) break;
            int n = (*env)->CallIntMethod(env, stream, read, buf);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                break;
            }
            if (n < 0) {
                complete = 1;
                break;
            }
            (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) bytes);
            scan(env, obj, p, bytes, n);
        }
        (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "close", "()V"));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        pthread_mutex_lock(&lock);
        (*env)->DeleteGlobalRef(env, p->stream);
        p->stream = NULL;
        if (complete) p->playing = 0;
        pthread_mutex_unlock(&lock);
        if (complete) event(env, obj, MEDIA_PLAYBACK_COMPLETE, 0, 0, NULL);
    }
    pthread_mutex_lock(&lock);
    p->reading = 0;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    free(source);
    (*env)->DeleteGlobalRef(env, obj);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends the reader, if any, and waits for it. Called with lock held. */
static void stopLocked(JNIEnv *env, Player *p) {
    p->stopped = 1;
    p->playing = 0;
    p->paused = 0;
    pthread_cond_broadcast(&changed);
    if (p->stream) {
        jobject stream = (*env)->NewLocalRef(env, p->stream);
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "close", "()V"));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        pthread_mutex_lock(&lock);
    }
    while (p->reading) pthread_cond_wait(&changed, &lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_setDataSourceUrl(JNIEnv *env, jobject obj, jstring path, jboolean isFast) {
    if (path == NULL) return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    jboolean ok = p != NULL && chars[0] != 0;
    if (ok) {
        stopLocked(env, p);
        free(p->source);
        p->source = strdup(chars);
        p->recordLen = 0;
        p->magic = 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return ok;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_start(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    if (p != NULL && p->source != NULL) {
        p->playing = 1;
        p->paused = 0;
        pthread_cond_broadcast(&changed);
        if (!p->reading) {
            pthread_t thread;
            p->stopped = 0;
            p->reading = 1;
            if (pthread_create(&thread, NULL, reader, (*env)->NewGlobalRef(env, obj)) == 0) {
                pthread_detach(thread);
            } else {
                p->reading = 0;
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_pause(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    if (p != NULL && p->playing) {
        p->playing = 0;
        p->paused = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_stop(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    jboolean wasStarted = p != NULL && (p->playing || p->paused || p->reading);
    if (p != NULL) stopLocked(env, p);
    pthread_mutex_unlock(&lock);
    return wasStarted;
}

JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_isPlaying(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    Player *p = find(env, obj);
    jboolean playing = p != NULL && p->playing;
    pthread_mutex_unlock(&lock);
    return playing;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_setParameter(JNIEnv *env, jobject obj, jstring key, jstring value) {}
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_setWLOGLevel(JNIEnv *env, jobject obj, jstring level) {}
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_onDrawFrameNative(JNIEnv *env, jobject obj, jint texY, jint texU, jint texV) { return 0; }
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_onSurfaceChangedNative(JNIEnv *env, jobject obj, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_onSurfaceCreatedNative(JNIEnv *env, jobject obj) {}
