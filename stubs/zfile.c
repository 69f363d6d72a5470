/*
 * Stand-in for the z/OS native library jzos50: the natives of com.evtenia.jzos.ZFile.
 * z/OS is not here. Datasets are files in the store folder $JZOS_DATASETS (a PDS is a folder,
 * its members the files in it), with their attributes in a .dcb file beside them; any other
 * name is a file on this machine. ../shared/zos-standin.md is its contract.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <iconv.h>
#include <limits.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "jzos.h"

#define ZFE "com/evtenia/jzos/ZFileException"
#define EBCDIC_BLANK 0x40
#define EBCDIC_NL 0x15

typedef struct zf {
    char name[1024];            /* as given to fopen */
    char path[PATH_MAX];        /* the file (or PDS folder) on this machine */
    int hfs;                    /* a plain byte stream through fp */
    FILE *fp;
    const char *dsorg;          /* "PS", "PDSmem", "PDSdir" or "HFS" */
    int wr, bin, rec;           /* opened for writing; binary; type=record */
    char recfm[8], vsam[8];
    int lrecl, blksize;
    unsigned char *data;        /* a dataset's bytes, written out at flush and close */
    long len, cap;
    unsigned char *tv;          /* text mode: the records as text, made anew after a write */
    long tvlen;
    int tvok, dirty, col, bwd;  /* col: bytes in the record a text write is filling */
    long pos, last;             /* last: offset of the record last read, -1 none */
    long bytes, recs;
} zf;

static zf *handle(jlong h)
{
    return (zf *)(intptr_t)h;
}

static void upcase(char *s)
{
    for (; *s; s++)
        *s = toupper((unsigned char)*s);
}

/* Exactly two leading slashes make an MVS name. */
static int mvs_name(const char *name)
{
    return name[0] == '/' && name[1] == '/' && name[2] != '/';
}

/* The store folder, or NULL with ZFileException thrown. */
static const char *store(JNIEnv *env, const char *name)
{
    const char *s = getenv("JZOS_DATASETS");
    if (s == NULL || *s == 0)
        jzos_throw(env, ZFE, "%s: JZOS_DATASETS (the dataset store) is not set", name);
    return s;
}

/*
 * Paths of a fully qualified dataset name, "A.B" or "A.B(MEM)": path is the dataset (or member)
 * file, dcb its attribute file, pds the PDS folder when there is a member, else empty.
 */
static int ds_paths(JNIEnv *env, const char *dsn, char *path, char *dcb, char *pds)
{
    const char *st = store(env, dsn);
    char d[256], *mem;
    if (st == NULL)
        return -1;
    snprintf(d, sizeof d, "%s", dsn);
    upcase(d);
    mem = strchr(d, '(');
    if (mem != NULL) {
        *mem++ = 0;
        mem[strcspn(mem, ")")] = 0;
    }
    snprintf(dcb, PATH_MAX, "%s/%s.dcb", st, d);
    if (pds != NULL)
        snprintf(pds, PATH_MAX, mem ? "%s/%s" : "", st, d);
    if (mem)
        snprintf(path, PATH_MAX, "%s/%s/%s", st, d, mem);
    else
        snprintf(path, PATH_MAX, "%s/%s", st, d);
    return 0;
}

/* The dataset name of "//'A.B'" or "//A.B" (user id prefixed), without slashes and quotes. */
static int qualify(JNIEnv *env, const char *name, char *dsn, size_t size)
{
    const char *s = name + 2;
    if (*s == '\'') {
        snprintf(dsn, size, "%s", s + 1);
        dsn[strcspn(dsn, "'")] = 0;
    } else {
        char user[256];
        if (jzos_username(user, sizeof user) != 0) {
            jzos_throw(env, ZFE, "%s: the user id for the first qualifier is unknown", name);
            return -1;
        }
        snprintf(dsn, size, "%s.%s", user, s);
    }
    upcase(dsn);
    return 0;
}

/* Resolves an MVS name ("//...") to its paths. */
static int mvs_paths(JNIEnv *env, const char *name, char *path, char *dcb, char *pds)
{
    char dsn[512];
    if (qualify(env, name, dsn, sizeof dsn) != 0)
        return -1;
    return ds_paths(env, dsn, path, dcb, pds);
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int exists(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0;
}

/* Reads keyword=value items of the fopen form into the attributes. */
static void attributes(zf *f, const char *items)
{
    const char *p = items;
    while (p != NULL && *p) {
        char item[128], *v;
        size_t n = strcspn(p, ", \n");
        snprintf(item, sizeof item, "%.*s", (int)n, p);
        p += n;
        p += strspn(p, ", \n");
        v = strchr(item, '=');
        if (v == NULL)
            continue;
        *v++ = 0;
        if (strcasecmp(item, "recfm") == 0) {
            snprintf(f->recfm, sizeof f->recfm, "%s", v);
            upcase(f->recfm);
        } else if (strcasecmp(item, "lrecl") == 0)
            f->lrecl = atoi(v);
        else if (strcasecmp(item, "blksize") == 0)
            f->blksize = atoi(v);
        else if (strcasecmp(item, "vsam") == 0) {
            snprintf(f->vsam, sizeof f->vsam, "%s", v);
            upcase(f->vsam);
        } else if (strcasecmp(item, "type") == 0)
            f->rec = strcasecmp(v, "record") == 0;
    }
}

static void ensure(zf *f, long size)
{
    if (size > f->cap) {
        f->cap = size * 2 + 256;
        f->data = realloc(f->data, f->cap);
    }
}

/* Puts n bytes at offset at, growing the data. */
static void put(zf *f, long at, const void *src, long n)
{
    ensure(f, at + n);
    if (at > f->len)
        memset(f->data + f->len, 0, at - f->len);
    memcpy(f->data + at, src, n);
    if (at + n > f->len)
        f->len = at + n;
    f->dirty = 1;
    f->tvok = 0;
}

static int record_length(zf *f)
{
    return f->lrecl > 0 ? f->lrecl : (f->blksize > 0 ? f->blksize : 1);
}

/* Makes the text view: each record without its trailing blanks, then a newline. */
static void text_view(zf *f)
{
    long r, n, reclen = record_length(f);
    if (f->tvok)
        return;
    f->tv = realloc(f->tv, f->len + f->len / reclen + 2);
    f->tvlen = 0;
    for (r = 0; r < f->len; r += reclen) {
        n = f->len - r < reclen ? f->len - r : reclen;
        while (n > 0 && f->data[r + n - 1] == EBCDIC_BLANK)
            n--;
        memcpy(f->tv + f->tvlen, f->data + r, n);
        f->tvlen += n;
        f->tv[f->tvlen++] = EBCDIC_NL;
    }
    f->tvok = 1;
}

static int load(JNIEnv *env, zf *f)
{
    FILE *in = fopen(f->path, "rb");
    long n;
    if (in == NULL) {
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        return -1;
    }
    while (ensure(f, f->len + 65536), (n = fread(f->data + f->len, 1, 65536, in)) > 0)
        f->len += n;
    fclose(in);
    return 0;
}

/* Writes a dataset's data out; final pads a record that a text write left open. */
static int write_out(JNIEnv *env, zf *f, int final)
{
    FILE *out;
    long pad = f->col > 0 ? record_length(f) - f->col : 0;
    int ok;
    if (f->hfs) {
        if (f->fp != NULL && fflush(f->fp) != 0) {
            jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
            return -1;
        }
        return 0;
    }
    if (!f->dirty)
        return 0;
    if (final && pad > 0) {
        unsigned char blanks[pad];
        memset(blanks, EBCDIC_BLANK, pad);
        put(f, f->len, blanks, pad);
        f->col = 0;
        pad = 0;
    }
    out = fopen(f->path, "wb");
    if (out == NULL) {
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        return -1;
    }
    ok = fwrite(f->data, 1, f->len, out) == (size_t)f->len;
    while (ok && pad-- > 0)
        ok = fputc(EBCDIC_BLANK, out) != EOF;
    if (fclose(out) != 0 || !ok) {
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        return -1;
    }
    f->dirty = final ? 0 : f->dirty;
    return 0;
}

static void release(zf *f)
{
    if (f->fp != NULL)
        fclose(f->fp);
    free(f->data);
    free(f->tv);
    f->fp = NULL;
    f->data = f->tv = NULL;
    f->len = f->cap = f->tvlen = 0;
    f->tvok = f->dirty = f->col = 0;
}

static int pds_directory(JNIEnv *env, zf *f);
static int dd_target(JNIEnv *env, const char *dd, char *target, int *is_path);

/* Opens name with options, or throws ZFileException and returns NULL. */
static zf *zopen(JNIEnv *env, const char *name, const char *options)
{
    zf *f = calloc(1, sizeof *f);
    char mode[16], dcb[PATH_MAX], pds[PATH_MAX] = "", dd[PATH_MAX];
    const char *m, *keywords = strchr(options, ',');
    int rd, plus, app, made = 0, dd_path = 0, err = 0;

    if (jzos_log_level >= 4)
        fprintf(stderr, "JZOS: fopen %s %s\n", name, options);
    snprintf(f->name, sizeof f->name, "%s", name);
    snprintf(mode, sizeof mode, "%.*s", (int)(keywords ? keywords - options : strlen(options)), options);
    rd = strchr(mode, 'r') != NULL;
    f->wr = strchr(mode, 'w') != NULL;
    app = strchr(mode, 'a') != NULL;
    plus = strchr(mode, '+') != NULL;
    f->bin = strchr(mode, 'b') != NULL;
    if (rd + f->wr + app != 1) {
        jzos_throw(env, ZFE, "%s: the mode '%s' is not r, w or a", name, mode);
        free(f);
        return NULL;
    }
    f->wr |= app || plus;
    f->last = -1;
    strcpy(f->vsam, "NOTVSAM");

    m = name;
    if (mvs_name(name) && strncasecmp(name + 2, "DD:", 3) == 0) {
        if (dd_target(env, name + 5, dd, &dd_path) != 0) {
            free(f);
            return NULL;
        }
        m = dd;
    }
    if (dd_path || !mvs_name(m)) {
        char cmode[4] = { rd ? 'r' : (app ? 'a' : 'w'), 0, 0, 0 };
        if (plus)
            strcat(cmode, "+");
        snprintf(f->path, sizeof f->path, "%s", m);
        f->hfs = 1;
        f->fp = fopen(f->path, cmode);
        if (f->fp == NULL) {
            jzos_throw(env, ZFE, "%s: %s", name, strerror(errno));
            free(f);
            return NULL;
        }
        strcpy(f->recfm, "U");
        f->dsorg = "HFS";
        return f;
    }

    if (mvs_paths(env, m, f->path, dcb, pds) != 0) {
        free(f);
        return NULL;
    }
    strcpy(f->recfm, "FB");
    f->lrecl = 80;
    f->blksize = 3120;
    {
        FILE *d = fopen(dcb, "r");
        char line[256];
        if (d != NULL) {
            if (fgets(line, sizeof line, d) != NULL)
                attributes(f, line);
            fclose(d);
        }
    }
    f->rec = 0;
    f->dsorg = *pds ? "PDSmem" : "PS";
    if (*pds && !is_dir(pds))
        err = ENOENT;
    else if (!*pds && is_dir(f->path)) {
        if (f->wr)
            err = EISDIR;
        f->dsorg = "PDSdir";
    } else if (rd && !exists(f->path))
        err = ENOENT;
    if (err != 0) {
        jzos_throw(env, ZFE, "%s: %s", name, strerror(err));
        free(f);
        return NULL;
    }
    if (!rd && (!app || !exists(f->path))) {
        FILE *c;
        made = !exists(f->path);
        c = fopen(f->path, "wb");
        if (c == NULL) {
            jzos_throw(env, ZFE, "%s: %s", name, strerror(errno));
            free(f);
            return NULL;
        }
        fclose(c);
    }
    attributes(f, keywords);
    if (made && !*pds && keywords != NULL
        && (strcasestr(keywords, "recfm=") || strcasestr(keywords, "lrecl=") || strcasestr(keywords, "blksize="))) {
        FILE *d = fopen(dcb, "w");
        if (d != NULL) {
            fprintf(d, "recfm=%s,lrecl=%d,blksize=%d\n", f->recfm, f->lrecl, f->blksize);
            fclose(d);
        }
    }
    if (strcmp(f->dsorg, "PDSdir") == 0 ? pds_directory(env, f) != 0 : load(env, f) != 0) {
        release(f);
        free(f);
        return NULL;
    }
    if (app)
        f->pos = f->len;
    return f;
}

JNIEXPORT jlong JNICALL Java_com_evtenia_jzos_ZFile_fopen(JNIEnv *env, jobject self, jstring jname, jstring jopts)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *opts = (*env)->GetStringUTFChars(env, jopts, NULL);
    zf *f = zopen(env, name, opts);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jopts, opts);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fclose(JNIEnv *env, jobject self, jlong h)
{
    zf *f = handle(h);
    int rc = write_out(env, f, 1);
    if (jzos_log_level >= 4)
        fprintf(stderr, "JZOS: fclose %s\n", f->name);
    if (f->fp != NULL && fclose(f->fp) != 0 && rc == 0)
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
    f->fp = NULL;
    release(f);
    free(f);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fflush(JNIEnv *env, jobject self, jlong h)
{
    write_out(env, handle(h), 0);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_freopen(JNIEnv *env, jobject self, jlong h, jstring jopts)
{
    zf *f = handle(h), *n;
    const char *opts;
    if (write_out(env, f, 1) != 0)
        return;
    release(f);
    opts = (*env)->GetStringUTFChars(env, jopts, NULL);
    n = zopen(env, f->name, opts);
    (*env)->ReleaseStringUTFChars(env, jopts, opts);
    if (n != NULL) {
        *f = *n;
        free(n);
    }
}

/* The length of the stream in this open's mode. */
static long stream_length(zf *f)
{
    if (f->bin || f->rec)
        return f->len;
    text_view(f);
    return f->tvlen;
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZFile_fread(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint off, jint len)
{
    zf *f = handle(h);
    long n, size, at = f->pos;
    if (f->hfs) {
        jbyte *tmp = malloc(len > 0 ? len : 1);
        n = fread(tmp, 1, len, f->fp);
        if (n > 0)
            (*env)->SetByteArrayRegion(env, buf, off, n, tmp);
        free(tmp);
        if (n == 0 && ferror(f->fp))
            jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        if (n == 0 && len > 0)
            return -1;
        f->bytes += n;
        f->recs++;
        return n;
    }
    if (f->rec) {
        int block = f->recfm[0] == 'U';
        if (at < 0 || at >= f->len)
            return -1;
        size = block ? f->blksize : record_length(f);
        if (size > f->len - at)
            size = f->len - at;
        n = size < len ? size : len;
        (*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)f->data + at);
        f->last = at;
        f->pos = f->bwd ? at - size : at + size;
        f->recs++;
    } else {
        unsigned char *src = f->bin ? f->data : (text_view(f), f->tv);
        size = f->bin ? f->len : f->tvlen;
        if (at >= size)
            return -1;
        n = size - at < len ? size - at : len;
        (*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)src + at);
        f->pos += n;
        for (long i = 0; i < n; i++)
            f->recs += f->bin ? 0 : src[at + i] == EBCDIC_NL;
        f->recs += f->bin;
    }
    f->bytes += n;
    return n;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fwrite(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint off, jint len)
{
    zf *f = handle(h);
    unsigned char *b = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)b);
    if (!f->wr)
        jzos_throw(env, ZFE, "%s: not opened for writing", f->name);
    else if (f->hfs) {
        if (fwrite(b, 1, len, f->fp) != (size_t)len)
            jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        f->recs++;
    } else if (f->rec && f->recfm[0] != 'U') {
        int reclen = record_length(f);
        unsigned char *r = calloc(1, reclen);
        memcpy(r, b, len < reclen ? len : reclen);
        put(f, f->pos, r, reclen);
        free(r);
        f->pos += reclen;
        f->recs++;
    } else if (f->rec || f->bin) {
        put(f, f->pos, b, len);
        f->pos += len;
        f->recs++;
    } else {
        int reclen = record_length(f);
        for (int i = 0; i < len; i++) {
            if (b[i] == EBCDIC_NL || b[i] == '\n') {
                while (f->col < reclen) {
                    unsigned char blank = EBCDIC_BLANK;
                    put(f, f->len, &blank, 1);
                    f->col++;
                }
                f->col = 0;
                f->recs++;
                continue;
            }
            if (f->col == reclen)
                f->col = 0;
            put(f, f->len, b + i, 1);
            f->col++;
        }
        f->pos += len;
    }
    f->bytes += len;
    free(b);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fseeko(JNIEnv *env, jobject self, jlong h, jlong offset, jint origin)
{
    zf *f = handle(h);
    long base = origin == 1 ? f->pos : (origin == 2 ? -1 : 0);
    if (f->hfs) {
        if (fseeko(f->fp, offset, origin == 1 ? SEEK_CUR : (origin == 2 ? SEEK_END : SEEK_SET)) != 0)
            jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        return;
    }
    if (base < 0)
        base = stream_length(f);
    if (base + offset < 0) {
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(EINVAL));
        return;
    }
    f->pos = base + offset;
    f->bwd = 0;
}

static jlong tell(zf *f)
{
    return f->hfs ? ftello(f->fp) : f->pos;
}

JNIEXPORT jlong JNICALL Java_com_evtenia_jzos_ZFile_ftello(JNIEnv *env, jobject self, jlong h)
{
    return tell(handle(h));
}

JNIEXPORT jbyteArray JNICALL Java_com_evtenia_jzos_ZFile_fgetpos(JNIEnv *env, jobject self, jlong h)
{
    jlong at = tell(handle(h));
    jbyte b[8];
    jbyteArray a = (*env)->NewByteArray(env, 8);
    for (int i = 0; i < 8; i++)
        b[i] = (jbyte)(at >> (56 - 8 * i));
    (*env)->SetByteArrayRegion(env, a, 0, 8, b);
    return a;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fsetpos(JNIEnv *env, jobject self, jlong h, jbyteArray pos)
{
    jbyte b[8];
    jlong at = 0;
    if ((*env)->GetArrayLength(env, pos) != 8) {
        jzos_throw(env, ZFE, "%s: a position is 8 bytes", handle(h)->name);
        return;
    }
    (*env)->GetByteArrayRegion(env, pos, 0, 8, b);
    for (int i = 0; i < 8; i++)
        at = (at << 8) | (b[i] & 0xff);
    Java_com_evtenia_jzos_ZFile_fseeko(env, self, h, at, 0);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_rewind(JNIEnv *env, jobject self, jlong h)
{
    zf *f = handle(h);
    if (f->hfs)
        rewind(f->fp);
    f->pos = f->bytes = f->recs = 0;
    f->bwd = 0;
    f->last = -1;
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZFile_getRecfm(JNIEnv *env, jobject self, jlong h)
{
    return (*env)->NewStringUTF(env, handle(h)->recfm);
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZFile_getLrecl(JNIEnv *env, jobject self, jlong h)
{
    return handle(h)->lrecl;
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZFile_getBlksize(JNIEnv *env, jobject self, jlong h)
{
    return handle(h)->blksize;
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZFile_getDsorg(JNIEnv *env, jobject self, jlong h)
{
    return (*env)->NewStringUTF(env, handle(h)->dsorg);
}

JNIEXPORT jstring JNICALL Java_com_evtenia_jzos_ZFile_getVsamType(JNIEnv *env, jobject self, jlong h)
{
    return (*env)->NewStringUTF(env, handle(h)->vsam);
}

JNIEXPORT jlong JNICALL Java_com_evtenia_jzos_ZFile_getByteCount(JNIEnv *env, jobject self, jlong h)
{
    return handle(h)->bytes;
}

JNIEXPORT jlong JNICALL Java_com_evtenia_jzos_ZFile_getRecordCount(JNIEnv *env, jobject self, jlong h)
{
    return handle(h)->recs;
}

/* ---- catalog ---- */

/* The store's volume serial: its folder's name, upper-cased, cut or blank-padded to 6. */
static void volume_serial(const char *st, char *ser)
{
    char d[PATH_MAX];
    size_t n;
    snprintf(d, sizeof d, "%s", st);
    for (n = strlen(d); n > 1 && d[n - 1] == '/'; n--)
        d[n - 1] = 0;
    const char *b = strrchr(d, '/') ? strrchr(d, '/') + 1 : d;
    snprintf(ser, 7, "%-6.6s", b);
    upcase(ser);
}

/* Whether the dataset (or member) dsn exists; if so ser gets the store's volume serial. */
static int catalogued(JNIEnv *env, jstring jdsn, char *ser)
{
    const char *dsn = (*env)->GetStringUTFChars(env, jdsn, NULL);
    char path[PATH_MAX], dcb[PATH_MAX];
    int found = ds_paths(env, dsn, path, dcb, NULL) == 0 && exists(path);
    (*env)->ReleaseStringUTFChars(env, jdsn, dsn);
    if (found)
        volume_serial(getenv("JZOS_DATASETS"), ser);
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_evtenia_jzos_ZFile_locateDSN(JNIEnv *env, jclass cls, jstring jdsn, jbyteArray buf)
{
    char ser[8], ebc[8];
    int found = catalogued(env, jdsn, ser);
    if (found) {
        jbyte entry[14] = { 0, 1 };
        char *in = ser, *out = ebc;
        size_t inl = 6, outl = 6;
        iconv_t cd = iconv_open("IBM1047", "ISO-8859-1");
        iconv(cd, &in, &inl, &out, &outl);
        iconv_close(cd);
        memcpy(entry + 6, ebc, 6);
        (*env)->SetByteArrayRegion(env, buf, 0, 14, entry);
    }
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_evtenia_jzos_ZFile_readDSCB(JNIEnv *env, jclass cls, jstring jdsn, jstring jvol, jbyteArray buf)
{
    char ser[8];
    int found = catalogued(env, jdsn, ser);
    if (found) {
        const char *vol = (*env)->GetStringUTFChars(env, jvol, NULL);
        ser[strcspn(ser, " ")] = 0;
        found = strcmp(ser, vol) == 0;
        (*env)->ReleaseStringUTFChars(env, jvol, vol);
    }
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_evtenia_jzos_ZFile_hfsExists(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int found = exists(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return found;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fremove(JNIEnv *env, jclass cls, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    char path[PATH_MAX], dcb[PATH_MAX], pds[PATH_MAX];
    if (mvs_paths(env, name, path, dcb, pds) == 0) {
        DIR *d = opendir(path);
        struct dirent *e;
        int rc;
        while (d != NULL && (e = readdir(d)) != NULL) {
            char mem[PATH_MAX + 256];
            snprintf(mem, sizeof mem, "%s/%s", path, e->d_name);
            if (*e->d_name != '.')
                unlink(mem);
        }
        if (d != NULL)
            closedir(d);
        rc = d != NULL ? rmdir(path) : unlink(path);
        if (rc != 0)
            jzos_throw(env, ZFE, "%s: %s", name, strerror(errno));
        else if (!*pds)
            unlink(dcb);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_frename(JNIEnv *env, jclass cls, jstring jold, jstring jnew)
{
    const char *from = (*env)->GetStringUTFChars(env, jold, NULL);
    const char *to = (*env)->GetStringUTFChars(env, jnew, NULL);
    char p1[PATH_MAX], d1[PATH_MAX], s1[PATH_MAX], p2[PATH_MAX], d2[PATH_MAX], s2[PATH_MAX];
    if (mvs_paths(env, from, p1, d1, s1) == 0 && mvs_paths(env, to, p2, d2, s2) == 0) {
        if (!exists(p1))
            jzos_throw(env, ZFE, "%s: %s", from, strerror(ENOENT));
        else if (exists(p2))
            jzos_throw(env, ZFE, "%s: %s", to, strerror(EEXIST));
        else if (rename(p1, p2) != 0)
            jzos_throw(env, ZFE, "%s: %s", from, strerror(errno));
        else if (!*s1 && exists(d1))
            rename(d1, d2);
    }
    (*env)->ReleaseStringUTFChars(env, jold, from);
    (*env)->ReleaseStringUTFChars(env, jnew, to);
}

/* ---- PDS directory ---- */

static unsigned char packed(int v)
{
    return (unsigned char)(((v / 10 % 10) << 4) | (v % 10));
}

/* Century byte, packed yy, then the day of year ddd with sign nibble F. */
static void packed_date(unsigned char *p, const struct tm *t)
{
    int ddd = t->tm_yday + 1;
    p[0] = t->tm_year >= 100;
    p[1] = packed(t->tm_year % 100);
    p[2] = packed(ddd / 10);
    p[3] = (unsigned char)(((ddd % 10) << 4) | 0x0f);
}

static int not_hidden(const struct dirent *e)
{
    return e->d_name[0] != '.';
}

/* The directory of the PDS folder f->path as 256-byte blocks, ended by eight 0xFF bytes. */
static int pds_directory(JNIEnv *env, zf *f)
{
    struct dirent **names;
    int n = scandir(f->path, &names, not_hidden, alphasort);
    unsigned char block[256];
    int used = 2;
    if (n < 0) {
        jzos_throw(env, ZFE, "%s: %s", f->name, strerror(errno));
        return -1;
    }
    for (int i = 0; i <= n; i++) {
        unsigned char e[42];
        int size = i < n ? 42 : 12;
        memset(e, 0, sizeof e);
        if (i < n) {
            char mem[PATH_MAX + 256], owner[64];
            struct stat st;
            struct tm t;
            struct passwd *pw;
            snprintf(mem, sizeof mem, "%s/%s", f->path, names[i]->d_name);
            lstat(mem, &st);
            int alias = S_ISLNK(st.st_mode);
            stat(mem, &st);
            localtime_r(&st.st_mtime, &t);
            long lines = (st.st_size + record_length(f) - 1) / record_length(f);
            memset(e, ' ', 8);
            memcpy(e, names[i]->d_name, strlen(names[i]->d_name) < 8 ? strlen(names[i]->d_name) : 8);
            e[10] = (unsigned char)(i + 1);
            e[11] = 15 | (alias ? 0x80 : 0);
            e[12] = 1;
            e[15] = packed(t.tm_sec);
            packed_date(e + 16, &t);
            packed_date(e + 20, &t);
            e[24] = packed(t.tm_hour);
            e[25] = packed(t.tm_min);
            e[26] = e[28] = (unsigned char)(lines >> 8);
            e[27] = e[29] = (unsigned char)lines;
            pw = getpwuid(st.st_uid);
            if (pw != NULL)
                snprintf(owner, sizeof owner, "%s", pw->pw_name);
            else
                snprintf(owner, sizeof owner, "%d", (int)st.st_uid);
            upcase(owner);
            snprintf((char *)e + 32, 9, "%-7.7s ", owner);
            free(names[i]);
        } else
            memset(e, 0xff, 8);
        if (used + size > 256) {
            block[0] = used >> 8;
            block[1] = used;
            put(f, f->len, block, 256);
            used = 2;
        }
        memcpy(block + used, e, size);
        used += size;
    }
    free(names);
    memset(block + used, 0, 256 - used);
    block[0] = used >> 8;
    block[1] = used;
    put(f, f->len, block, 256);
    f->dirty = 0;
    return 0;
}

/* ---- DD allocation ---- */

static struct dd {
    char name[9];
    char target[PATH_MAX];      /* "//'DSN'", or the path */
    int is_path;
} dds[64];

static struct dd *dd_find(const char *name)
{
    char n[16];
    snprintf(n, sizeof n, "%.*s", (int)strcspn(name, " "), name + strspn(name, " "));
    upcase(n);
    for (int i = 0; i < 64; i++)
        if (dds[i].name[0] && strcmp(dds[i].name, n) == 0)
            return &dds[i];
    return NULL;
}

static int dd_target(JNIEnv *env, const char *dd, char *target, int *is_path)
{
    struct dd *d = dd_find(dd);
    if (d == NULL) {
        jzos_throw(env, ZFE, "//DD:%s: DD not allocated", dd);
        return -1;
    }
    strcpy(target, d->target);
    *is_path = d->is_path;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_evtenia_jzos_ZFile_ddExists(JNIEnv *env, jclass cls, jstring jdd)
{
    const char *dd = (*env)->GetStringUTFChars(env, jdd, NULL);
    int found = dd_find(dd) != NULL;
    (*env)->ReleaseStringUTFChars(env, jdd, dd);
    return found;
}

/* The value of keyword(value) in text, without quotes; empty when absent. */
static void keyword(const char *text, const char *key, char *value, size_t size)
{
    size_t k = strlen(key);
    *value = 0;
    for (const char *p = text; (p = strcasestr(p, key)) != NULL; p += k)
        if ((p == text || p[-1] == ' ') && p[k] == '(') {
            const char *v = p + k + 1;
            v += *v == '\'';
            snprintf(value, size, "%.*s", (int)strcspn(v, "')"), v);
            return;
        }
}

static void bpxwdyn(JNIEnv *env, const char *text)
{
    char verb[16], dd[64], dsn[512], path[PATH_MAX], p[PATH_MAX], dcb[PATH_MAX], pds[PATH_MAX];
    struct dd *d;
    int is_new = 0;
    sscanf(text, "%15s", verb);
    keyword(text, "fi", dd, sizeof dd);
    if (!*dd)
        keyword(text, "dd", dd, sizeof dd);
    keyword(text, "da", dsn, sizeof dsn);
    if (!*dsn)
        keyword(text, "dsn", dsn, sizeof dsn);
    keyword(text, "path", path, sizeof path);
    upcase(dd);
    upcase(dsn);
    d = dd_find(dd);
    if (strcasecmp(verb, "free") == 0 && *dd) {
        if (d == NULL)
            jzos_throw(env, "com/evtenia/jzos/RcException", "bpxwdyn rc=%d: %s: DD %s is not allocated",
                       0x0438, text, dd);
        else
            d->name[0] = 0;
        return;
    }
    if (strcasecmp(verb, "alloc") != 0 || !*dd || strlen(dd) > 8 || !*dsn == !*path) {
        jzos_throw(env, "com/evtenia/jzos/RcException", "bpxwdyn rc=%d: %s: not a command it takes", 0x035c, text);
        return;
    }
    if (*dsn) {
        for (const char *w = text; (w = strpbrk(w, " ")) != NULL; w++)
            is_new |= strncasecmp(w + 1, "new", 3) == 0 && (w[4] == 0 || w[4] == ' ');
        if (ds_paths(env, dsn, p, dcb, pds) != 0)
            return;
        if (is_new ? exists(p) || (*pds && !is_dir(pds)) : !exists(p)) {
            jzos_throw(env, "com/evtenia/jzos/RcException", "bpxwdyn rc=%d: %s: %s", is_new ? 0x0410 : 0x1708,
                       dsn, strerror(is_new && exists(p) ? EEXIST : ENOENT));
            return;
        }
        if (is_new) {
            FILE *c = fopen(p, "wb");
            if (c == NULL) {
                jzos_throw(env, "com/evtenia/jzos/RcException", "bpxwdyn rc=%d: %s: %s", 0x0410, dsn, strerror(errno));
                return;
            }
            fclose(c);
        }
    }
    for (int i = 0; d == NULL && i < 64; i++)
        if (!dds[i].name[0])
            d = &dds[i];
    if (d == NULL) {
        jzos_throw(env, "com/evtenia/jzos/RcException", "bpxwdyn rc=%d: %s: no room for DD %s", 0x0420, text, dd);
        return;
    }
    strcpy(d->name, dd);
    d->is_path = *path != 0;
    if (*path)
        snprintf(d->target, sizeof d->target, "%s", path);
    else
        snprintf(d->target, sizeof d->target, "//'%s'", dsn);
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_bpxwdyn(JNIEnv *env, jclass cls, jstring jtext)
{
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    bpxwdyn(env, text);
    (*env)->ReleaseStringUTFChars(env, jtext, text);
}

/* ---- keyed record access ---- */

enum { RBA_EQ, KEY_FIRST, KEY_LAST, KEY_EQ, KEY_EQ_BWD, KEY_GE, RBA_EQ_BWD };

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_flocate(JNIEnv *env, jobject self, jlong h, jbyteArray jkey, jint option)
{
    zf *f = handle(h);
    long reclen = record_length(f), at = -1, r;
    int klen = (*env)->GetArrayLength(env, jkey);
    unsigned char key[klen > 0 ? klen : 1];
    long number = 0;
    (*env)->GetByteArrayRegion(env, jkey, 0, klen, (jbyte *)key);
    for (int i = 0; i < klen && i < 4; i++)
        number = (number << 8) | key[i];
    if (option == KEY_FIRST && f->len > 0)
        at = 0;
    else if (option == KEY_LAST && f->len > 0)
        at = (f->len - 1) / reclen * reclen;
    else if (option == RBA_EQ || option == RBA_EQ_BWD)
        at = number % reclen == 0 && number < f->len ? number : -1;
    else if ((option == KEY_EQ || option == KEY_EQ_BWD) && strcmp(f->vsam, "RRDS") == 0)
        at = number >= 1 && (number - 1) * reclen < f->len ? (number - 1) * reclen : -1;
    else if (option == KEY_EQ || option == KEY_EQ_BWD || option == KEY_GE)
        for (r = 0; at < 0 && r < f->len && klen <= f->len - r; r += reclen) {
            int c = memcmp(f->data + r, key, klen);
            if (c == 0 || (c > 0 && option == KEY_GE))
                at = r;
        }
    if (at < 0) {
        jzos_throw(env, ZFE, "%s: no record found for locate option %d", f->name, option);
        return;
    }
    f->pos = at;
    f->bwd = option == KEY_EQ_BWD || option == RBA_EQ_BWD;
    f->last = -1;
}

static int last_record(JNIEnv *env, zf *f)
{
    if (f->last < 0 || f->hfs)
        jzos_throw(env, ZFE, "%s: no record was just read", f->name);
    else if (!f->wr)
        jzos_throw(env, ZFE, "%s: not opened for update", f->name);
    else
        return 0;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_evtenia_jzos_ZFile_fupdate(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint size)
{
    zf *f = handle(h);
    long reclen = record_length(f);
    if (last_record(env, f) != 0)
        return 0;
    unsigned char *r = calloc(1, reclen);
    (*env)->GetByteArrayRegion(env, buf, 0, size < reclen ? size : reclen, (jbyte *)r);
    put(f, f->last, r, reclen);
    free(r);
    return size;
}

JNIEXPORT void JNICALL Java_com_evtenia_jzos_ZFile_fdelrec(JNIEnv *env, jobject self, jlong h)
{
    zf *f = handle(h);
    long reclen = record_length(f), end;
    if (last_record(env, f) != 0)
        return;
    end = f->last + reclen < f->len ? f->last + reclen : f->len;
    memmove(f->data + f->last, f->data + end, f->len - end);
    f->len -= end - f->last;
    if (f->pos > f->last)
        f->pos -= end - f->last;
    f->last = -1;
    f->dirty = 1;
    f->tvok = 0;
}
