/*
 * Stand-in for the maker's libXAS_jni.so, which can't be had. It implements the natives that
 * XecureAppShield calls: the check looks for an su binary, then sends the app, its signing digest
 * and the settings to the XAS server over plain HTTP and hands the server's answer back to the Java
 * side; SOUpdate downloads a newer library into the temp folder beside the loaded one.
 * Request and answer bodies are lines of key=value.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define SO_VERSION "1.0"

#define ROOTED_KERNEL_STATUS 1
#define SERVER_UNREACHABLE (-10)
#define BAD_ANSWER (-11)
#define WRITE_FAILED (-12)

static const char *const SU_PATHS[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                                       "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", NULL};

static int rooted(void) {
    for (int i = 0; SU_PATHS[i] != NULL; i++) {
        if (access(SU_PATHS[i], F_OK) == 0)
            return 1;
    }
    return 0;
}

/* Sends a request to http://host[:port]/path, a POST of body or a GET when body is NULL. On a 200
 * answer returns its body's length and the body, NUL-terminated, in *out (to be freed); else a
 * negative code. */
static long http(const char *url, const char *body, char **out) {
    char host[256], port[8] = "80";
    if (sscanf(url, "http://%255[^:/]:%7[0-9]", host, port) < 1)
        return SERVER_UNREACHABLE;
    const char *path = strchr(url + 7, '/');

    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *address;
    if (getaddrinfo(host, port, &hints, &address) != 0)
        return SERVER_UNREACHABLE;
    int fd = socket(address->ai_family, SOCK_STREAM, 0);
    struct timeval timeout = {.tv_sec = 10};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    int connected = fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0;
    freeaddrinfo(address);
    if (!connected) {
        close(fd);
        return SERVER_UNREACHABLE;
    }

    char *request;
    int requestLength = asprintf(&request, "%s %s HTTP/1.0\r\nHost: %s\r\nContent-Length: %zu\r\n\r\n%s",
                                 body ? "POST" : "GET", path ? path : "/", host, body ? strlen(body) : 0, body ? body : "");
    int sent = requestLength > 0 && write(fd, request, requestLength) == requestLength;
    free(request);

    size_t length = 0, capacity = 4096;
    char *answer = malloc(capacity);
    ssize_t n;
    while (sent && (n = read(fd, answer + length, capacity - length - 1)) > 0) {
        length += n;
        if (capacity - length < 2)
            answer = realloc(answer, capacity *= 2);
    }
    close(fd);
    answer[length] = '\0';

    char *start = strstr(answer, "\r\n\r\n");
    if (!sent || strncmp(answer, "HTTP/1.", 7) != 0 || start == NULL) {
        free(answer);
        return SERVER_UNREACHABLE;
    }
    if (strncmp(answer + 8, " 200", 4) != 0) {
        free(answer);
        return BAD_ANSWER;
    }
    start += 4;
    length -= start - answer;
    memmove(answer, start, length + 1);
    *out = answer;
    return (long) length;
}

/* Copies the value of the line "key=value" of an answer into value; 0 when there is no such line. */
static int field(const char *answer, const char *key, char *value, size_t size) {
    size_t keyLength = strlen(key);
    for (const char *line = answer; line != NULL && *line; line = strchr(line, '\n'), line = line ? line + 1 : NULL) {
        if (strncmp(line, key, keyLength) == 0 && line[keyLength] == '=') {
            snprintf(value, size, "%.*s", (int) strcspn(line + keyLength + 1, "\r\n"), line + keyLength + 1);
            return 1;
        }
    }
    return 0;
}

static void encode(const unsigned char *data, int length, jboolean base64, char *out) {
    static const char HEX[] = "0123456789abcdef";
    static const char BASE64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    if (!base64) {
        for (int i = 0; i < length; i++) {
            *out++ = HEX[data[i] >> 4];
            *out++ = HEX[data[i] & 15];
        }
    }
    for (int i = 0; base64 && i < length; i += 3) {
        unsigned long bits = (unsigned long) data[i] << 16 | (i + 1 < length ? data[i + 1] << 8 : 0) | (i + 2 < length ? data[i + 2] : 0);
        *out++ = BASE64[bits >> 18 & 63];
        *out++ = BASE64[bits >> 12 & 63];
        *out++ = i + 1 < length ? BASE64[bits >> 6 & 63] : '=';
        *out++ = i + 2 < length ? BASE64[bits & 63] : '=';
    }
    *out = '\0';
}

static void setString(JNIEnv *env, jobject self, const char *name, const char *value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, self, id, (*env)->NewStringUTF(env, value));
}

static jint check(JNIEnv *env, jobject self, jstring authUrl, jstring app, jint hashId, jboolean base64,
                  jbyteArray signature, jint signatureLength, jint sslType, jint sslVersion, jboolean onlyRootingCheck) {
    if (rooted())
        return ROOTED_KERNEL_STATUS;
    if (onlyRootingCheck)
        return 0;

    jbyte *digest = (*env)->GetByteArrayElements(env, signature, NULL);
    char *encoded = malloc(2 * (size_t) signatureLength + 4);
    encode((unsigned char *) digest, signatureLength, base64, encoded);
    (*env)->ReleaseByteArrayElements(env, signature, digest, JNI_ABORT);
    const char *url = (*env)->GetStringUTFChars(env, authUrl, NULL);
    const char *appValue = (*env)->GetStringUTFChars(env, app, NULL);
    char *request, *answer;
    asprintf(&request, "app=%s\ndigest=%s\nencoding=%s\nhash=%d\nssltype=%d\nsslversion=%d\nsoversion=%s\n",
             appValue, encoded, base64 ? "base64" : "hex", hashId, sslType, sslVersion, SO_VERSION);
    long length = http(url, request, &answer);
    (*env)->ReleaseStringUTFChars(env, authUrl, url);
    (*env)->ReleaseStringUTFChars(env, app, appValue);
    free(request);
    free(encoded);
    if (length < 0)
        return (jint) length;

    char value[1024];
    jint code = BAD_ANSWER;
    if (field(answer, "code", value, sizeof value)) {
        code = atoi(value);
        if (code == 0 && field(answer, "sid", value, sizeof value)) {
            jclass type = (*env)->GetObjectClass(env, self);
            (*env)->SetIntField(env, self, (*env)->GetFieldID(env, type, "nSID", "I"), (jint) strtol(value, NULL, 10));
            if (field(answer, "token", value, sizeof value))
                setString(env, self, "strToken", value);
        } else if (code == -1 && field(answer, "update", value, sizeof value)) {
            setString(env, self, "soUpdateUrl", value);
        } else if (code >= 0) {
            code = BAD_ANSWER;
        }
    }
    free(answer);
    return code;
}

static jint JNICALL checkApp(JNIEnv *env, jobject self, jstring authUrl, jstring app, jstring apkPath, jstring soPath,
                             jstring cmvpPath, jint hashId, jboolean base64, jbyteArray signature, jint signatureLength,
                             jint sslType, jint sslVersion) {
    return check(env, self, authUrl, app, hashId, base64, signature, signatureLength, sslType, sslVersion, JNI_FALSE);
}

static jint JNICALL checkAppBelowApi9(JNIEnv *env, jobject self, jstring authUrl, jstring app, jstring apkPath,
                                      jint hashId, jboolean base64, jbyteArray signature, jint signatureLength,
                                      jint sslType, jint sslVersion) {
    return check(env, self, authUrl, app, hashId, base64, signature, signatureLength, sslType, sslVersion, JNI_FALSE);
}

static jint JNICALL checkAppSkip(JNIEnv *env, jobject self, jstring authUrl, jstring app, jstring apkPath, jstring soPath,
                                 jstring cmvpPath, jint hashId, jboolean base64, jbyteArray signature,
                                 jint signatureLength, jboolean onlyRootingCheck) {
    return check(env, self, authUrl, app, hashId, base64, signature, signatureLength, 0, 0, onlyRootingCheck);
}

static jint JNICALL checkAppSkipBelowApi9(JNIEnv *env, jobject self, jstring authUrl, jstring app, jstring apkPath,
                                          jint hashId, jboolean base64, jbyteArray signature, jint signatureLength,
                                          jboolean onlyRootingCheck) {
    return check(env, self, authUrl, app, hashId, base64, signature, signatureLength, 0, 0, onlyRootingCheck);
}

/* Downloads the library at url into <folder of mSOPath>/temp/libXAS_jni.so. */
static jint JNICALL soUpdate(JNIEnv *env, jobject self, jstring updateUrl) {
    jclass type = (*env)->GetObjectClass(env, self);
    jstring soPath = (jstring) (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, type, "mSOPath", "Ljava/lang/String;"));
    (*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, type, "UPDATE_RESULT", "Z"), JNI_FALSE);
    if (soPath == NULL || updateUrl == NULL)
        return WRITE_FAILED;

    const char *url = (*env)->GetStringUTFChars(env, updateUrl, NULL);
    char *library;
    long length = http(url, NULL, &library);
    (*env)->ReleaseStringUTFChars(env, updateUrl, url);
    if (length < 0)
        return (jint) length;

    const char *so = (*env)->GetStringUTFChars(env, soPath, NULL);
    char folder[4096], target[4200];
    snprintf(folder, sizeof folder - 5, "%s", so);
    (*env)->ReleaseStringUTFChars(env, soPath, so);
    char *slash = strrchr(folder, '/');
    strcpy(slash ? slash + 1 : folder, "temp");
    snprintf(target, sizeof target, "%s/libXAS_jni.so", folder);
    mkdir(folder, 0755);
    FILE *file = fopen(target, "wb");
    int written = file != NULL && fwrite(library, 1, length, file) == (size_t) length;
    if (file != NULL && fclose(file) != 0)
        written = 0;
    free(library);
    if (!written)
        return WRITE_FAILED;
    (*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, type, "UPDATE_RESULT", "Z"), JNI_TRUE);
    return 0;
}

static jstring JNICALL getErrorMsg(JNIEnv *env, jobject self, jint code) {
    const char *message;
    switch (code) {
    case 0: message = "success: the app is genuine"; break;
    case -1: message = "a newer XAS library is available: update it with SOUpdate"; break;
    case ROOTED_KERNEL_STATUS: message = "the device is rooted: an su binary was found"; break;
    case -2: message = "the app id and version are not registered with the XAS server"; break;
    case -3: message = "the app's signature is not the registered one"; break;
    case -4: message = "the XAS server refused a malformed request"; break;
    case SERVER_UNREACHABLE: message = "the XAS server could not be reached"; break;
    case BAD_ANSWER: message = "the XAS server gave an answer that could not be read"; break;
    case WRITE_FAILED: message = "the library update could not be stored"; break;
    case -100: message = "the check failed on the Java side: library, APK or signing digest missing"; break;
    default: message = "unknown error code"; break;
    }
    return (*env)->NewStringUTF(env, message);
}

#define STRING "Ljava/lang/String;"

static JNINativeMethod METHODS[] = {
    {"CheckApp", "(" STRING STRING STRING STRING STRING "IZ[BIII)I", (void *) checkApp},
    {"CheckApp", "(" STRING STRING STRING "IZ[BIII)I", (void *) checkAppBelowApi9},
    {"CheckApp", "(" STRING STRING STRING STRING STRING "IZ[BIZ)I", (void *) checkAppSkip},
    {"CheckApp", "(" STRING STRING STRING "IZ[BIZ)I", (void *) checkAppSkipBelowApi9},
    {"SOUpdate", "(" STRING ")I", (void *) soUpdate},
    {"GetErrorMsg", "(I)" STRING, (void *) getErrorMsg},
};

/* Registering here binds the natives to the library loaded last, so a private copy that live
 * update loads takes over from the bundled one. */
JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass type = (*env)->FindClass(env, "com/nortevia/xas/XecureAppShield");
    if (type == NULL || (*env)->RegisterNatives(env, type, METHODS, sizeof METHODS / sizeof METHODS[0]) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
