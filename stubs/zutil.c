/*
 * Stand-in for the z/OS native library jzos50: the natives of com.evtenia.jzos.ZUtil.
 * z/OS is not here; the user, job, console, security file and operator commands are this
 * machine's, as ../shared/zos-standin.md says.
 */
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pwd.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "jzos.h"

int jzos_log_level = 3; /* LOG_INFO */

void jzos_throw(JNIEnv *env, const char *cls, const char *fmt, ...)
{
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

int jzos_username(char *buf, size_t size)
{
    struct passwd *pw = getpwuid(geteuid());
    if (pw == NULL || strlen(pw->pw_name) >= size)
        return -1;
    for (size_t i = 0; (buf[i] = toupper((unsigned char)pw->pw_name[i])) != 0; i++)
        ;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZUtil_getUsername(JNIEnv *env, jclass cls)
{
    char name[256];
    errno = 0;
    if (jzos_username(name, sizeof name) != 0) {
        jzos_throw(env, "com/evtenia/jzos/RcException", "getUsername: rc=%d, no login name for uid %d: %s",
                   errno ? errno : 8, (int)geteuid(), errno ? strerror(errno) : "not in the user database");
        return NULL;
    }
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZUtil_setLoggingLevel(JNIEnv *env, jclass cls, jint level)
{
    jzos_log_level = level;
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZUtil_getEnv(JNIEnv *env, jclass cls, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *value = getenv(name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZUtil_getJobname(JNIEnv *env, jclass cls)
{
    const char *job = getenv("_BPX_JOBNAME");
    char user[256] = "";
    if (job == NULL || *job == 0)
        jzos_username(user, sizeof user);
    return (*env)->NewStringUTF(env, job != NULL && *job ? job : user);
}

/* ---- console ---- */

static void console(const char *line)
{
    const char *path = getenv("JZOS_CONSOLE");
    FILE *out = path != NULL && *path ? fopen(path, "a") : stderr;
    if (out == NULL)
        out = stderr;
    fprintf(out, "%s\n", line);
    if (out != stderr)
        fclose(out);
    else
        fflush(out);
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZUtil_WTO(JNIEnv *env, jclass cls, jstring jmsg, jint route, jint desc, jstring enc)
{
    const char *msg = (*env)->GetStringUTFChars(env, jmsg, NULL);
    console(msg);
    (*env)->ReleaseStringUTFChars(env, jmsg, msg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZUtil_MLWTO(JNIEnv *env, jclass cls, jobjectArray lines, jint route, jint desc, jstring enc)
{
    jsize n = (*env)->GetArrayLength(env, lines);
    for (jsize i = 0; i < n; i++) {
        jstring jline = (*env)->GetObjectArrayElement(env, lines, i);
        const char *line = (*env)->GetStringUTFChars(env, jline, NULL);
        console(line);
        (*env)->ReleaseStringUTFChars(env, jline, line);
        (*env)->DeleteLocalRef(env, jline);
    }
    return 0;
}

/* ---- security: the JZOS_SAF file ---- */

static const char *levels[] = { "", "READ", "UPDATE", "CONTROL", "ALTER" };

/* Looks for a line of the SAF file: USER id password, or PERMIT class profile id level. */
static int saf(JNIEnv *env, const char *what, const char *a, const char *b, const char *c, int level)
{
    const char *path = getenv("JZOS_SAF");
    FILE *in = path != NULL && *path ? fopen(path, "r") : NULL;
    char line[1024], w[5][256];
    int found = 0;
    if (in == NULL) {
        jzos_throw(env, "com/evtenia/jzos/ErrnoException", "%s %s: the security file JZOS_SAF %s",
                   what, a, path == NULL || !*path ? "is not set" : strerror(errno));
        return -1;
    }
    while (!found && fgets(line, sizeof line, in) != NULL) {
        int n = sscanf(line, "%255s %255s %255s %255s %255s", w[0], w[1], w[2], w[3], w[4]);
        if (n < 3 || w[0][0] == '#')
            continue;
        if (c == NULL)
            found = n == 3 && strcasecmp(w[0], "USER") == 0 && strcasecmp(w[1], a) == 0 && strcmp(w[2], b) == 0;
        else if (n == 5 && strcasecmp(w[0], "PERMIT") == 0 && strcasecmp(w[1], c) == 0
                 && strcasecmp(w[2], b) == 0 && strcasecmp(w[3], a) == 0)
            for (int l = level; l <= 4 && !found; l++)
                found = l > 0 && strcasecmp(w[4], levels[l]) == 0;
    }
    fclose(in);
    if (found)
        return 0;
    if (c == NULL)
        jzos_throw(env, "com/evtenia/jzos/ErrnoException", "%s %s: errno=%d, user id or password not valid",
                   what, a, EACCES);
    else
        jzos_throw(env, "com/evtenia/jzos/ErrnoException", "%s %s: errno=%d, no %s access to %s %s",
                   what, a, EACCES, level >= 1 && level <= 4 ? levels[level] : "such", c, b);
    return -1;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZUtil_authenticate(JNIEnv *env, jclass cls, jstring juser, jstring jpw)
{
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    const char *pw = (*env)->GetStringUTFChars(env, jpw, NULL);
    saf(env, "authenticate", user, pw, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    (*env)->ReleaseStringUTFChars(env, jpw, pw);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZUtil_hasPermission(JNIEnv *env, jclass cls, jstring juser, jstring jprofile,
                                                              jstring jclass_, jint level)
{
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    const char *profile = (*env)->GetStringUTFChars(env, jprofile, NULL);
    const char *rclass = (*env)->GetStringUTFChars(env, jclass_, NULL);
    saf(env, "hasPermission", user, profile, rclass, level);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    (*env)->ReleaseStringUTFChars(env, jprofile, profile);
    (*env)->ReleaseStringUTFChars(env, jclass_, rclass);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZUtil_setObjectField(JNIEnv *env, jclass cls, jobject obj, jobject value,
                                                               jstring jname, jstring jsig)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *sig = (*env)->GetStringUTFChars(env, jsig, NULL);
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (id != NULL)
        (*env)->SetObjectField(env, obj, id, value);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jsig, sig);
}

/* ---- operator commands: lines on the JZOS_COMMANDS FIFO ---- */

static struct {
    int cancel[2];              /* a byte written to cancel[1] ends the wait */
    int fifo;
    char buf[4096];
    size_t len;
} waiter = { { -1, -1 }, -1 };

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZUtil_waitForMvsCommand(JNIEnv *env, jclass cls, jobject thread)
{
    const char *path = getenv("JZOS_COMMANDS");
    jfieldID ecb = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thread), "hCancellationECB", "J");
    if (ecb == NULL)
        return NULL;
    if (waiter.cancel[0] < 0 && pipe(waiter.cancel) != 0) {
        jzos_throw(env, "java/lang/IllegalStateException", "waitForMvsCommand: %s", strerror(errno));
        return NULL;
    }
    if (waiter.fifo < 0 && path != NULL && *path)
        waiter.fifo = open(path, O_RDWR);
    (*env)->SetLongField(env, thread, ecb, (jlong)(intptr_t)&waiter);
    for (;;) {
        char *nl = memchr(waiter.buf, '\n', waiter.len), cmd[sizeof waiter.buf + 1];
        if (nl != NULL) {
            size_t n = nl - waiter.buf;
            char *text = memchr(waiter.buf, ' ', n);
            if (n > 0 && waiter.buf[n - 1] == '\r')
                n--;
            cmd[0] = waiter.buf[0];
            snprintf(cmd + 1, sizeof cmd - 1, "%.*s", text ? (int)(waiter.buf + n - text - 1) : 0, text ? text + 1 : "");
            waiter.len -= nl + 1 - waiter.buf;
            memmove(waiter.buf, nl + 1, waiter.len);
            if (n == 0)
                continue;
            return (*env)->NewStringUTF(env, cmd);
        }
        struct pollfd fds[2] = { { waiter.cancel[0], POLLIN, 0 }, { waiter.fifo, POLLIN, 0 } };
        if (poll(fds, waiter.fifo < 0 ? 1 : 2, -1) < 0 && errno != EINTR)
            return NULL;
        if (fds[0].revents)
            return NULL;
        if (fds[1].revents & POLLIN) {
            if (waiter.len == sizeof waiter.buf)
                waiter.len = 0;
            ssize_t r = read(waiter.fifo, waiter.buf + waiter.len, sizeof waiter.buf - waiter.len);
            if (r > 0)
                waiter.len += r;
        }
    }
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZUtil_cancelWaitForMvsCommand(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle == (jlong)(intptr_t)&waiter && waiter.cancel[1] >= 0 && write(waiter.cancel[1], "c", 1) < 0)
        jzos_throw(env, "java/lang/IllegalStateException", "cancelWaitForMvsCommand: %s", strerror(errno));
}
