/*
 * Stand-in for the z/OS native library jzos50 (libjzos50.so): shared declarations.
 * z/OS is not here; this library works on this machine's files and processes instead.
 */
#ifndef JZOS_H
#define JZOS_H

#include <jni.h>
#include <stddef.h>

/* ZUtil.LOG_*: at LOG_DEBUG (4) and above, opens and closes are traced on standard error. */
extern int jzos_log_level;

/* Throws a new exception of class cls (e.g. "com/evtenia/jzos/ZFileException"). */
void jzos_throw(JNIEnv *env, const char *cls, const char *fmt, ...);

/* The effective user's login name, upper-cased; -1 when it cannot be had. */
int jzos_username(char *buf, size_t size);

#endif
