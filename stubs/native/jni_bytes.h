/*
 * JNI byte array helpers shared by the native stand-ins in this folder.
 */
#ifndef JNI_BYTES_H
#define JNI_BYTES_H

#include <jni.h>
#include <stdlib.h>

#define ERR_PARAM (-1)  /* an argument is missing, of the wrong length or longer than its array */
#define ERR_BUFFER (-2) /* the result does not fit the output buffer */

/*
 * A NUL-terminated copy of the first len bytes of a Java array, to be freed with free(); NULL when
 * len is negative or longer than the array. A NULL array passes with len 0.
 */
static unsigned char *take(JNIEnv *env, jbyteArray a, jint len)
{
    unsigned char *p;

    if (len < 0 || (len > 0 && (a == NULL || (*env)->GetArrayLength(env, a) < len)))
        return NULL;
    p = malloc((size_t) len + 1);
    if (p == NULL)
        return NULL;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) p);
    p[len] = 0;
    return p;
}

/*
 * Writes n bytes into a Java array that offers cap bytes; returns n, ERR_BUFFER when they don't
 * fit, or n itself when it is already an error.
 */
static int give(JNIEnv *env, jbyteArray a, jint cap, const void *p, int n)
{
    if (n < 0)
        return n;
    if (a == NULL || cap < n || (*env)->GetArrayLength(env, a) < n)
        return ERR_BUFFER;
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return n;
}

#endif
