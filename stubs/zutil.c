/*
 * Stand-in for the z/OS native library jzos50: the natives of com.evtenia.jzos.ZUtil.
 * z/OS is not here; the user, job, console, security file and operator commands are this
 * machine's, as ../shared/zos-standin.md says.
 */
#include <ctype.h>
#include <errno.h>
#include <pwd.h>
#include <stdarg.h>
#include <stdio.h>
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
