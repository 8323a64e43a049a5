/*
 * Stand-in for the maker's native library behind com.hikvision.hik.crypt.IdentifyLibrary, which
 * can't be had: the JNI natives that IIIAESUtils calls, with OpenSSL's libcrypto doing the
 * cryptography. State lives in the process:
 *  - a system AK (16 hex characters) and SK (32 hex characters), made at random by identifyInit
 *    or set by storeAKSK; the user SK of an AK is the first 32 hex characters of
 *    HMAC-SHA256(system SK, AK);
 *  - tokens "HIK <AK>:<sig>", sig the hex HMAC-SHA256 of the input under the SK, and Ex tokens
 *    "HIK <AK>:<time>:<sig>", sig over "<time>:<input>", time the issue time in seconds;
 *  - EncryptData/DecryptData: AES-256-GCM under a key derived from the system SK, the random IV
 *    before the ciphertext and the tag after it; EncryptByApp/DecryptByApp the same under a key
 *    derived from the system SK and the appId;
 *  - environments, each with a random SK: tokens with the envId in place of the AK, and
 *    exportSKByAKByEnv, the first 32 hex characters of HMAC-SHA256(environment SK, AK);
 *  - HS256 JWTs whose header's "kid" names an AK, and picture URLs signed with HMAC-SHA256.
 * Results are 0 or a length on success, one of the negative numbers below on error.
 */
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#include "jni_bytes.h"

#define FN(name) Java_com_hikvision_hik_crypt_IdentifyLibrary_##name

#define ERR_TOKEN (-3)   /* the token is malformed */
#define ERR_SIGN (-4)    /* the signature does not match */
#define ERR_EXPIRED (-5) /* the token is older than expireTime seconds */
#define ERR_CRYPTO (-6)  /* libcrypto failed */
#define ERR_DECRYPT (-7) /* the ciphertext was changed or sealed under another key */
#define ERR_ENV (-8)     /* unknown environment */
#define ERR_HANDLE (-9)  /* unknown app handle */

#define AK_LEN 16
#define SK_LEN 32
#define SIG_LEN 64
#define TOKEN_EXTRA 96 /* a token's length beyond its id: "HIK ", ":<time>:" and the signature */
#define GCM_IV 12
#define GCM_TAG 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int have_keys;
static char sys_ak[AK_LEN + 1], sys_sk[SK_LEN + 1];

/* An environment with its SK (hex text), or an appId with its AES key; the tables grow only under lock. */
struct entry {
    unsigned char *id;
    int len;
    unsigned char key[SK_LEN + 1];
};
static struct entry *envs, *apps;
static int env_count, app_count;

static void to_hex(const unsigned char *p, int n, char *out)
{
    static const char digits[] = "0123456789abcdef";
    int i;

    for (i = 0; i < n; i++) {
        out[2 * i] = digits[p[i] >> 4];
        out[2 * i + 1] = digits[p[i] & 15];
    }
    out[2 * n] = 0;
}

/* The hex HMAC-SHA256 of msg under key: 64 characters and a NUL. */
static void hmac_hex(const char *key, int keyLen, const unsigned char *msg, size_t msgLen, char *hex)
{
    unsigned char mac[32];

    HMAC(EVP_sha256(), key, keyLen, msg, msgLen, mac, NULL);
    to_hex(mac, 32, hex);
}

/* Copies the system AK and SK, each with a NUL. */
static void sys_keys(char *ak, char *sk)
{
    pthread_mutex_lock(&lock);
    memcpy(ak, sys_ak, AK_LEN + 1);
    memcpy(sk, sys_sk, SK_LEN + 1);
    pthread_mutex_unlock(&lock);
}

/*
 * The SK of an AK under a key, and a NUL: the first 32 hex characters of HMAC-SHA256(key, AK). The
 * user SK is this under the system SK, an environment's under the environment's SK.
 */
static void sk_under(const char *key, const unsigned char *ak, char *sk)
{
    char hex[SIG_LEN + 1];

    hmac_hex(key, SK_LEN, ak, AK_LEN, hex);
    memcpy(sk, hex, SK_LEN);
    sk[SK_LEN] = 0;
}

/* The SK that an AK token is checked with: the system SK for the system AK, else the user SK. */
static int sk_of_ak(const unsigned char *ak, int akLen, char *sk)
{
    char sysAk[AK_LEN + 1], sysSk[SK_LEN + 1];

    if (akLen != AK_LEN)
        return ERR_TOKEN;
    sys_keys(sysAk, sysSk);
    if (memcmp(ak, sysAk, AK_LEN) == 0)
        memcpy(sk, sysSk, SK_LEN + 1);
    else
        sk_under(sysSk, ak, sk);
    return 0;
}

/*
 * A 32-byte key HMAC-SHA256(HMAC-SHA256(system SK, label), data). No label is 16 bytes long, so
 * none is an AK whose user SK would come from the same HMAC.
 */
static void derive(const char *label, const unsigned char *data, int n, unsigned char *key)
{
    char sysAk[AK_LEN + 1], sysSk[SK_LEN + 1];
    unsigned char labelKey[32];

    sys_keys(sysAk, sysSk);
    HMAC(EVP_sha256(), sysSk, SK_LEN, (const unsigned char *) label, strlen(label), labelKey, NULL);
    HMAC(EVP_sha256(), labelKey, sizeof labelKey, data, n, key, NULL);
}

/*
 * Writes "HIK <id>:<sig>", or with issued >= 0 "HIK <id>:<issued>:<sig>", into out, which holds
 * idLen + TOKEN_EXTRA bytes; returns its length.
 */
static int make_token(const unsigned char *id, int idLen, const char *sk, int skLen,
                      const unsigned char *in, int inLen, long long issued, char *out)
{
    char prefix[24] = "", sig[SIG_LEN + 1];
    size_t prefixLen;
    unsigned char *msg;

    if (issued >= 0)
        snprintf(prefix, sizeof prefix, "%lld:", issued);
    prefixLen = strlen(prefix);
    msg = malloc(prefixLen + inLen + 1);
    if (msg == NULL)
        return ERR_CRYPTO;
    memcpy(msg, prefix, prefixLen);
    memcpy(msg + prefixLen, in, inLen);
    hmac_hex(sk, skLen, msg, prefixLen + inLen, sig);
    free(msg);
    memcpy(out, "HIK ", 4);
    memcpy(out + 4, id, idLen);
    return 4 + idLen + sprintf(out + 4 + idLen, ":%s%s", prefix, sig);
}

/* Signs the Java input under id and sk into out: a plain token, or with ex one that carries now. */
static int apply(JNIEnv *env, const unsigned char *id, int idLen, const char *sk, int skLen,
                 jbyteArray in, jint inLen, int ex, jbyteArray out, jint outLen)
{
    unsigned char *input = take(env, in, inLen);
    char *token = malloc(idLen + TOKEN_EXTRA);
    int n = ERR_PARAM;

    if (input != NULL && token != NULL)
        n = give(env, out, outLen, token,
                 make_token(id, idLen, sk, skLen, input, inLen, ex ? (long long) time(NULL) : -1, token));
    free(input);
    free(token);
    return n;
}

/* The index in [from, to) of the last ':' in p, or -1. */
static int last_colon(const unsigned char *p, int from, int to)
{
    while (--to >= from)
        if (p[to] == ':')
            return to;
    return -1;
}

/*
 * Checks a token against the input under the SK that sk_of finds for its id: the signature, and
 * with ex an age of at most expire seconds. The id may hold colons: the signature and the time
 * are cut off at the last ones. Returns the id's length; the id starts at token + 4.
 */
static int verify(const unsigned char *tok, int tokLen, const unsigned char *in, int inLen, int ex,
                  long long expire, int (*sk_of)(const unsigned char *, int, char *))
{
    int sigAt = last_colon(tok, 4, tokLen), idEnd = sigAt, idLen, n;
    long long issued = -1;
    char sk[SK_LEN + 1], *expect;

    if (tokLen < 4 || memcmp(tok, "HIK ", 4) != 0 || sigAt < 0 || tokLen - sigAt - 1 != SIG_LEN)
        return ERR_TOKEN;
    if (ex) {
        idEnd = last_colon(tok, 4, sigAt);
        if (idEnd < 0)
            return ERR_TOKEN;
        issued = atoll((const char *) tok + idEnd + 1);
    }
    idLen = idEnd - 4;
    if (idLen <= 0)
        return ERR_TOKEN;
    n = sk_of(tok + 4, idLen, sk);
    if (n < 0)
        return n;
    expect = malloc(idLen + TOKEN_EXTRA);
    if (expect == NULL)
        return ERR_CRYPTO;
    n = make_token(tok + 4, idLen, sk, SK_LEN, in, inLen, issued, expect);
    n = n == tokLen && CRYPTO_memcmp(expect, tok, n) == 0 ? idLen : ERR_SIGN;
    free(expect);
    if (n >= 0 && ex && (long long) time(NULL) - issued > expire)
        return ERR_EXPIRED;
    return n;
}

/*
 * The Java side of verify: 0 for a valid token, or with idOut the id written there and its
 * length.
 */
static int check(JNIEnv *env, jbyteArray in, jint inLen, jbyteArray tok, jint tokLen, int ex, jint expire,
                 int (*sk_of)(const unsigned char *, int, char *), jbyteArray idOut, jint idOutLen)
{
    unsigned char *input = take(env, in, inLen), *token = take(env, tok, tokLen);
    int n = ERR_PARAM;

    if (input != NULL && token != NULL) {
        n = verify(token, tokLen, input, inLen, ex, expire, sk_of);
        if (idOut != NULL)
            n = give(env, idOut, idOutLen, token + 4, n);
        else if (n > 0)
            n = 0;
    }
    free(input);
    free(token);
    return n;
}

/*
 * AES-256-GCM: seals in into IV | ciphertext | tag, or opens such a message; returns the length
 * written into out, which holds cap bytes.
 */
static int gcm(int seal, const unsigned char *key, const unsigned char *in, int n, unsigned char *out, int cap)
{
    int body = seal ? n : n - GCM_IV - GCM_TAG, len, ok;
    const unsigned char *iv = seal ? out : in, *src = seal ? in : in + GCM_IV;
    unsigned char *dst = seal ? out + GCM_IV : out;
    unsigned char *tag = seal ? out + GCM_IV + n : (unsigned char *) in + GCM_IV + body;
    EVP_CIPHER_CTX *ctx;

    if (body < 0)
        return ERR_DECRYPT;
    if (cap < (seal ? n + GCM_IV + GCM_TAG : body))
        return ERR_BUFFER;
    if (seal && RAND_bytes(out, GCM_IV) != 1)
        return ERR_CRYPTO;
    ctx = EVP_CIPHER_CTX_new();
    ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv, seal) == 1
        && EVP_CipherUpdate(ctx, dst, &len, src, body) == 1
        && (seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, GCM_TAG, tag) == 1)
        && EVP_CipherFinal_ex(ctx, dst + len, &len) == 1
        && (!seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, GCM_TAG, tag) == 1);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok)
        return seal ? ERR_CRYPTO : ERR_DECRYPT;
    return seal ? n + GCM_IV + GCM_TAG : body;
}

/* The Java side of gcm. */
static int crypt_data(JNIEnv *env, int seal, const unsigned char *key, jbyteArray in, jint inLen,
                      jbyteArray out, jint outLen)
{
    unsigned char *input = take(env, in, inLen), *output = malloc(outLen > 0 ? outLen : 1);
    int n = ERR_PARAM;

    if (input != NULL && output != NULL && outLen >= 0)
        n = give(env, out, outLen, output, gcm(seal, key, input, inLen, output, outLen));
    free(input);
    free(output);
    return n;
}

JNIEXPORT jint JNICALL FN(identifyInit)(JNIEnv *env, jclass cls)
{
    unsigned char r[(AK_LEN + SK_LEN) / 2];
    int n = 0;

    pthread_mutex_lock(&lock);
    if (!have_keys) {
        if (RAND_bytes(r, sizeof r) == 1) {
            to_hex(r, AK_LEN / 2, sys_ak);
            to_hex(r + AK_LEN / 2, SK_LEN / 2, sys_sk);
            have_keys = 1;
        } else {
            n = ERR_CRYPTO;
        }
    }
    pthread_mutex_unlock(&lock);
    return n;
}

/* Nothing to release: the keys stay for a later identifyInit in the same process. */
JNIEXPORT jint JNICALL FN(identifyFini)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL FN(exportAKSK)(JNIEnv *env, jclass cls, jbyteArray akData, jint akLen,
                                      jbyteArray skData, jint skLen)
{
    char ak[AK_LEN + 1], sk[SK_LEN + 1];
    int n;

    sys_keys(ak, sk);
    n = give(env, akData, akLen, ak, AK_LEN);
    if (n >= 0)
        n = give(env, skData, skLen, sk, SK_LEN);
    return n < 0 ? n : 0;
}

JNIEXPORT jint JNICALL FN(storeAKSK)(JNIEnv *env, jclass cls, jbyteArray akData, jint akLen,
                                     jbyteArray skData, jint skLen)
{
    unsigned char *ak = take(env, akData, akLen), *sk = take(env, skData, skLen);
    int n = ERR_PARAM;

    if (ak != NULL && sk != NULL && akLen == AK_LEN && skLen == SK_LEN) {
        pthread_mutex_lock(&lock);
        memcpy(sys_ak, ak, AK_LEN);
        memcpy(sys_sk, sk, SK_LEN);
        have_keys = 1;
        pthread_mutex_unlock(&lock);
        n = 0;
    }
    free(ak);
    free(sk);
    return n;
}

JNIEXPORT jint JNICALL FN(applySKByAK)(JNIEnv *env, jclass cls, jbyteArray akData, jint akLen,
                                       jbyteArray skData, jint skLen)
{
    unsigned char *ak = take(env, akData, akLen);
    char sysAk[AK_LEN + 1], sysSk[SK_LEN + 1], sk[SK_LEN + 1];
    int n = ERR_PARAM;

    if (ak != NULL && akLen == AK_LEN) {
        sys_keys(sysAk, sysSk);
        sk_under(sysSk, ak, sk);
        n = give(env, skData, skLen, sk, SK_LEN);
    }
    free(ak);
    return n < 0 ? n : 0;
}

/* A token under the system AK and SK. */
static int apply_sys(JNIEnv *env, jbyteArray in, jint inLen, int ex, jbyteArray out, jint outLen)
{
    char ak[AK_LEN + 1], sk[SK_LEN + 1];

    sys_keys(ak, sk);
    return apply(env, (unsigned char *) ak, AK_LEN, sk, SK_LEN, in, inLen, ex, out, outLen);
}

JNIEXPORT jint JNICALL FN(identifyApply)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
                                         jbyteArray out, jint outLen)
{
    return apply_sys(env, in, inLen, 0, out, outLen);
}

JNIEXPORT jint JNICALL FN(identifyApplyEx)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
                                           jbyteArray out, jint outLen)
{
    return apply_sys(env, in, inLen, 1, out, outLen);
}

/* A token under the AK given and the SK from Java, which must not be empty. */
static int apply_sk(JNIEnv *env, const unsigned char *ak, jbyteArray skData, jint skLen,
                    jbyteArray in, jint inLen, int ex, jbyteArray out, jint outLen)
{
    unsigned char *sk = take(env, skData, skLen);
    int n = ERR_PARAM;

    if (sk != NULL && skLen > 0)
        n = apply(env, ak, AK_LEN, (char *) sk, skLen, in, inLen, ex, out, outLen);
    free(sk);
    return n;
}

/* A token under the AK and SK given; the AK must be 16 bytes, the SK not empty. */
static int apply_aksk(JNIEnv *env, jbyteArray akData, jint akLen, jbyteArray skData, jint skLen,
                      jbyteArray in, jint inLen, int ex, jbyteArray out, jint outLen)
{
    unsigned char *ak = take(env, akData, akLen);
    int n = ERR_PARAM;

    if (ak != NULL && akLen == AK_LEN)
        n = apply_sk(env, ak, skData, skLen, in, inLen, ex, out, outLen);
    free(ak);
    return n;
}

/* IdentifyLibrary overloads ApplyByAKSK: this is the one with an output buffer, by its long name. */
JNIEXPORT jint JNICALL FN(ApplyByAKSK___3BI_3BI_3BI_3BI)(JNIEnv *env, jclass cls, jbyteArray akData, jint akLen,
                                                          jbyteArray skData, jint skLen, jbyteArray in, jint inLen,
                                                          jbyteArray out, jint outLen)
{
    return apply_aksk(env, akData, akLen, skData, skLen, in, inLen, 0, out, outLen);
}

/* The other overload, as IIIAESUtils calls it: SK, input, output buffer, method; a token under
   the system AK signed with that SK, method 0 the plain form, 1 the Ex form. */
JNIEXPORT jint JNICALL FN(ApplyByAKSK___3BI_3BI_3BII)(JNIEnv *env, jclass cls, jbyteArray skData, jint skLen,
                                                       jbyteArray in, jint inLen, jbyteArray out, jint outLen,
                                                       jint method)
{
    char ak[AK_LEN + 1], sysSk[SK_LEN + 1];

    sys_keys(ak, sysSk);
    return apply_sk(env, (unsigned char *) ak, skData, skLen, in, inLen, method != 0, out, outLen);
}

JNIEXPORT jint JNICALL FN(ApplyExByAKSK)(JNIEnv *env, jclass cls, jbyteArray akData, jint akLen,
                                         jbyteArray skData, jint skLen, jbyteArray in, jint inLen,
                                         jbyteArray out, jint outLen)
{
    return apply_aksk(env, akData, akLen, skData, skLen, in, inLen, 1, out, outLen);
}

JNIEXPORT jint JNICALL FN(identifyCheck)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
                                         jbyteArray tok, jint tokLen)
{
    return check(env, in, inLen, tok, tokLen, 0, 0, sk_of_ak, NULL, 0);
}

JNIEXPORT jint JNICALL FN(identifyCheckEx)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jint expireTime,
                                           jbyteArray tok, jint tokLen)
{
    return check(env, in, inLen, tok, tokLen, 1, expireTime, sk_of_ak, NULL, 0);
}

JNIEXPORT jint JNICALL FN(EncryptData)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
                                       jbyteArray out, jint outLen)
{
    unsigned char key[32];

    derive("transdata aes key", (const unsigned char *) "", 0, key);
    return crypt_data(env, 1, key, in, inLen, out, outLen);
}

JNIEXPORT jint JNICALL FN(DecryptData)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen,
                                       jbyteArray out, jint outLen)
{
    unsigned char key[32];

    derive("transdata aes key", (const unsigned char *) "", 0, key);
    return crypt_data(env, 0, key, in, inLen, out, outLen);
}

/* The index of id in a table, or -1; called under lock. */
static int find(const struct entry *t, int count, const unsigned char *id, int len)
{
    int i;

    for (i = 0; i < count; i++)
        if (t[i].len == len && memcmp(t[i].id, id, len) == 0)
            return i;
    return -1;
}

/* Adds id with key (SK_LEN + 1 bytes) to a table unless it holds id; returns id's index. */
static int add(struct entry **t, int *count, const unsigned char *id, int len, const unsigned char *key)
{
    struct entry *grown;
    int i;

    pthread_mutex_lock(&lock);
    i = find(*t, *count, id, len);
    if (i < 0) {
        grown = realloc(*t, (*count + 1) * sizeof **t);
        if (grown != NULL)
            *t = grown;
        if (grown == NULL || (grown[*count].id = malloc(len)) == NULL) {
            i = ERR_CRYPTO;
        } else {
            memcpy(grown[*count].id, id, len);
            grown[*count].len = len;
            memcpy(grown[*count].key, key, SK_LEN + 1);
            i = (*count)++;
        }
    }
    pthread_mutex_unlock(&lock);
    return i;
}

/* Copies the SK of an environment; 0, or ERR_ENV for an unknown one. */
static int env_sk(const unsigned char *id, int len, char *sk)
{
    int i;

    pthread_mutex_lock(&lock);
    i = find(envs, env_count, id, len);
    if (i >= 0)
        memcpy(sk, envs[i].key, SK_LEN + 1);
    pthread_mutex_unlock(&lock);
    return i < 0 ? ERR_ENV : 0;
}

JNIEXPORT jint JNICALL FN(initSecretKeyByEnv)(JNIEnv *env, jclass cls, jbyteArray envId, jint envIdLen)
{
    unsigned char *id = take(env, envId, envIdLen), r[SK_LEN / 2];
    char sk[SK_LEN + 1];
    int n = ERR_PARAM;

    if (id != NULL && envIdLen > 0) {
        n = ERR_CRYPTO;
        if (RAND_bytes(r, sizeof r) == 1) {
            to_hex(r, sizeof r, sk);
            n = add(&envs, &env_count, id, envIdLen, (unsigned char *) sk);
        }
    }
    free(id);
    return n < 0 ? n : 0;
}

JNIEXPORT jint JNICALL FN(deleteSecretKeyByEnv)(JNIEnv *env, jclass cls, jbyteArray envId, jint envIdLen)
{
    unsigned char *id = take(env, envId, envIdLen);
    int n = ERR_PARAM, i;

    if (id != NULL) {
        pthread_mutex_lock(&lock);
        i = find(envs, env_count, id, envIdLen);
        if (i >= 0) {
            free(envs[i].id);
            envs[i] = envs[--env_count];
        }
        pthread_mutex_unlock(&lock);
        n = i < 0 ? ERR_ENV : 0;
    }
    free(id);
    return n;
}

JNIEXPORT jint JNICALL FN(exportSKByAKByEnv)(JNIEnv *env, jclass cls, jbyteArray envId, jint envIdLen,
                                             jbyteArray akData, jint akLen, jbyteArray skData, jint skLen)
{
    unsigned char *id = take(env, envId, envIdLen), *ak = take(env, akData, akLen);
    char envSk[SK_LEN + 1], sk[SK_LEN + 1];
    int n = ERR_PARAM;

    if (id != NULL && ak != NULL && akLen == AK_LEN && (n = env_sk(id, envIdLen, envSk)) == 0) {
        sk_under(envSk, ak, sk);
        n = give(env, skData, skLen, sk, SK_LEN);
    }
    free(id);
    free(ak);
    return n;
}

/* A token with the envId in place of the AK, under the environment's SK. */
static int apply_env(JNIEnv *env, jbyteArray envId, jint envIdLen, jbyteArray in, jint inLen, int ex,
                     jbyteArray out, jint outLen)
{
    unsigned char *id = take(env, envId, envIdLen);
    char sk[SK_LEN + 1];
    int n = ERR_PARAM;

    if (id != NULL && (n = env_sk(id, envIdLen, sk)) == 0)
        n = apply(env, id, envIdLen, sk, SK_LEN, in, inLen, ex, out, outLen);
    free(id);
    return n;
}

JNIEXPORT jint JNICALL FN(applyTokenByEnv)(JNIEnv *env, jclass cls, jbyteArray envId, jint envIdLen,
                                           jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    return apply_env(env, envId, envIdLen, in, inLen, 0, out, outLen);
}

JNIEXPORT jint JNICALL FN(applyTokenExByEnv)(JNIEnv *env, jclass cls, jbyteArray envId, jint envIdLen,
                                             jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    return apply_env(env, envId, envIdLen, in, inLen, 1, out, outLen);
}

JNIEXPORT jint JNICALL FN(checkTokenReturnEnv)(JNIEnv *env, jclass cls, jbyteArray envIdOut, jint envIdOutLen,
                                               jbyteArray in, jint inLen, jbyteArray tok, jint tokLen)
{
    return check(env, in, inLen, tok, tokLen, 0, 0, env_sk, envIdOut, envIdOutLen);
}

JNIEXPORT jint JNICALL FN(checkTokenExReturnEnv)(JNIEnv *env, jclass cls, jbyteArray envIdOut, jint envIdOutLen,
                                                 jbyteArray in, jint inLen, jint expireTime, jbyteArray tok,
                                                 jint tokLen)
{
    return check(env, in, inLen, tok, tokLen, 1, expireTime, env_sk, envIdOut, envIdOutLen);
}

/* Decodes unpadded base64url into out, which holds n * 3 / 4 + 3 bytes; returns the length. */
static int b64url_decode(const unsigned char *in, int n, unsigned char *out)
{
    int i, len, pad = (4 - n % 4) % 4;
    unsigned char *b64 = malloc(n + 4);

    if (b64 == NULL || n % 4 == 1) {
        free(b64);
        return ERR_TOKEN;
    }
    for (i = 0; i < n; i++)
        b64[i] = in[i] == '-' ? '+' : in[i] == '_' ? '/' : in[i];
    memset(b64 + n, '=', pad);
    len = EVP_DecodeBlock(out, b64, n + pad);
    free(b64);
    return len < 0 ? ERR_TOKEN : len - pad;
}

/* The unpadded base64url HMAC-SHA256 of msg under sk: 43 characters and a NUL. */
static void b64url_hmac(const char *sk, const unsigned char *msg, int n, char *sig)
{
    unsigned char mac[32];
    int i;

    HMAC(EVP_sha256(), sk, SK_LEN, msg, n, mac, NULL);
    EVP_EncodeBlock((unsigned char *) sig, mac, sizeof mac);
    for (i = 0; i < 43; i++)
        sig[i] = sig[i] == '+' ? '-' : sig[i] == '/' ? '_' : sig[i];
    sig[43] = 0;
}

/* The string value of "kid" in a JSON text, or NULL; *len gets its length. */
static const char *json_kid(const char *json, int *len)
{
    const char *p = strstr(json, "\"kid\""), *end;

    if (p == NULL)
        return NULL;
    p += 5;
    p += strspn(p, " \t\r\n");
    if (*p++ != ':')
        return NULL;
    p += strspn(p, " \t\r\n");
    if (*p++ != '"' || (end = strchr(p, '"')) == NULL)
        return NULL;
    *len = end - p;
    return p;
}

/*
 * Checks a compact HS256 JWT "header.payload.signature" whose header's "kid" names an AK, against
 * each key that key_of gives for that AK in turn; decodes the payload into part, which holds
 * tokLen + 4 bytes, and returns its length.
 */
static int verify_jwt(const unsigned char *tok, int tokLen, int (*key_of)(const unsigned char *, int, char *),
                      unsigned char *part)
{
    const unsigned char *dot1 = memchr(tok, '.', tokLen), *dot2 = NULL;
    const char *kid;
    unsigned char ak[AK_LEN];
    char sk[SK_LEN + 1], sig[48];
    int n, i;

    if (dot1 != NULL)
        dot2 = memchr(dot1 + 1, '.', tok + tokLen - dot1 - 1);
    if (dot2 == NULL || memchr(dot2 + 1, '.', tok + tokLen - dot2 - 1) != NULL)
        return ERR_TOKEN;
    n = b64url_decode(tok, dot1 - tok, part);
    if (n < 0)
        return n;
    part[n] = 0;
    kid = json_kid((const char *) part, &n);
    if (kid == NULL || n != AK_LEN)
        return ERR_TOKEN;
    memcpy(ak, kid, AK_LEN);
    for (i = 0; key_of(ak, i, sk) == 0; i++) {
        b64url_hmac(sk, tok, dot2 - tok, sig);
        if (tok + tokLen - dot2 - 1 == 43 && CRYPTO_memcmp(sig, dot2 + 1, 43) == 0)
            return b64url_decode(dot1 + 1, dot2 - dot1 - 1, part);
    }
    return ERR_SIGN;
}

/*
 * The Java side of verify_jwt: writes the payload when out holds it and returns its length either
 * way, so that the caller can ask again with a buffer of that size. The input plays no part.
 */
static int jwt(JNIEnv *env, jbyteArray tok, jint tokLen, int (*key_of)(const unsigned char *, int, char *),
               jbyteArray out, jint outLen)
{
    unsigned char *token = take(env, tok, tokLen), *payload = malloc(tokLen > 0 ? tokLen + 4 : 4);
    int n = ERR_PARAM;

    if (token != NULL && payload != NULL) {
        n = verify_jwt(token, tokLen, key_of, payload);
        if (n <= outLen)
            n = give(env, out, outLen, payload, n);
    }
    free(token);
    free(payload);
    return n;
}

/* The key of a JWT's AK: the one SK that identifyCheck takes for it. */
static int jwt_key(const unsigned char *ak, int i, char *sk)
{
    return i == 0 ? sk_of_ak(ak, AK_LEN, sk) : -1;
}

/* The i-th key of a JWT's AK: what exportSKByAKByEnv gives for it in the i-th environment. */
static int jwt_env_key(const unsigned char *ak, int i, char *sk)
{
    char envSk[SK_LEN + 1];
    int found;

    pthread_mutex_lock(&lock);
    found = i < env_count;
    if (found)
        memcpy(envSk, envs[i].key, SK_LEN + 1);
    pthread_mutex_unlock(&lock);
    if (found)
        sk_under(envSk, ak, sk);
    return found ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(checkWithJWT)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray tok,
                                        jint tokLen, jbyteArray out, jint outLen)
{
    return jwt(env, tok, tokLen, jwt_key, out, outLen);
}

JNIEXPORT jint JNICALL FN(checkWithJWTEnv)(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray tok,
                                           jint tokLen, jbyteArray out, jint outLen)
{
    return jwt(env, tok, tokLen, jwt_env_key, out, outLen);
}

JNIEXPORT jint JNICALL FN(GenerateSKByApp)(JNIEnv *env, jclass cls, jbyteArray appId, jint appIdLen)
{
    unsigned char *id = take(env, appId, appIdLen), key[SK_LEN + 1] = { 0 };
    int n = ERR_PARAM;

    if (id != NULL && appIdLen > 0) {
        derive("app aes key", id, appIdLen, key);
        n = add(&apps, &app_count, id, appIdLen, key);
    }
    free(id);
    return n;
}

/* The AES key behind an app handle; 0, or ERR_HANDLE for an unknown handle. */
static int app_key(int handle, unsigned char *key)
{
    int found;

    pthread_mutex_lock(&lock);
    found = handle >= 0 && handle < app_count;
    if (found)
        memcpy(key, apps[handle].key, 32);
    pthread_mutex_unlock(&lock);
    return found ? 0 : ERR_HANDLE;
}

JNIEXPORT jint JNICALL FN(EncryptByApp)(JNIEnv *env, jclass cls, jint handle, jbyteArray in, jint inLen,
                                        jbyteArray out, jint outLen)
{
    unsigned char key[32];
    int n = app_key(handle, key);

    return n < 0 ? n : crypt_data(env, 1, key, in, inLen, out, outLen);
}

JNIEXPORT jint JNICALL FN(DecryptByApp)(JNIEnv *env, jclass cls, jint handle, jbyteArray in, jint inLen,
                                        jbyteArray out, jint outLen)
{
    unsigned char key[32];
    int n = app_key(handle, key);

    return n < 0 ? n : crypt_data(env, 0, key, in, inLen, out, outLen);
}

/*
 * Writes the URL extended by '?' or '&' and query, then "&sign=" and the hex HMAC-SHA256 of all
 * that precedes it under sk, into out. An empty URL is an error.
 */
static int sign_url(JNIEnv *env, jbyteArray urlData, jint urlLen, const char *query, const char *sk,
                    jbyteArray out, jint outLen)
{
    unsigned char *url = take(env, urlData, urlLen);
    char *signedUrl = malloc(urlLen + strlen(query) + SIG_LEN + 16), sig[SIG_LEN + 1];
    int n = ERR_PARAM;

    if (url != NULL && urlLen > 0 && signedUrl != NULL) {
        memcpy(signedUrl, url, urlLen);
        n = urlLen + sprintf(signedUrl + urlLen, "%c%s", memchr(url, '?', urlLen) ? '&' : '?', query);
        hmac_hex(sk, SK_LEN, (unsigned char *) signedUrl, n, sig);
        n += sprintf(signedUrl + n, "&sign=%s", sig);
        n = give(env, out, outLen, signedUrl, n);
    }
    free(url);
    free(signedUrl);
    return n;
}

/* Signed under the system SK; the CAS ticket is not checked, as that needs the sign-in service. */
JNIEXPORT jint JNICALL FN(applyWithCas)(JNIEnv *env, jclass cls, jbyteArray url, jint urlLen, jbyteArray casTgc,
                                        jint casTgcLen, jbyteArray deviceId, jint deviceIdLen, jbyteArray out,
                                        jint outLen)
{
    unsigned char *dev = take(env, deviceId, deviceIdLen);
    char ak[AK_LEN + 1], sk[SK_LEN + 1], *query = malloc(deviceIdLen + 16);
    int n = ERR_PARAM;

    if (dev != NULL && query != NULL) {
        sys_keys(ak, sk);
        sprintf(query, "deviceId=%s", dev);
        n = sign_url(env, url, urlLen, query, sk, out, outLen);
    }
    free(dev);
    free(query);
    return n;
}

/* Signed under the SK that identifyCheck takes for the AK. */
JNIEXPORT jint JNICALL FN(applyWithAK)(JNIEnv *env, jclass cls, jbyteArray url, jint urlLen, jbyteArray akData,
                                       jint akLen, jbyteArray deviceId, jint deviceIdLen, jbyteArray out, jint outLen)
{
    unsigned char *ak = take(env, akData, akLen), *dev = take(env, deviceId, deviceIdLen);
    char sk[SK_LEN + 1], *query = malloc(deviceIdLen + akLen + 24);
    int n = ERR_PARAM;

    if (ak != NULL && dev != NULL && query != NULL && (n = sk_of_ak(ak, akLen, sk)) == 0) {
        sprintf(query, "deviceId=%s&ak=%s", dev, ak);
        n = sign_url(env, url, urlLen, query, sk, out, outLen);
    }
    free(ak);
    free(dev);
    free(query);
    return n;
}

/* Signed under the system SK. */
JNIEXPORT jint JNICALL FN(applyWithUser)(JNIEnv *env, jclass cls, jbyteArray url, jint urlLen, jbyteArray userId,
                                         jint userIdLen, jlong expire, jbyteArray deviceId, jint deviceIdLen,
                                         jbyteArray out, jint outLen)
{
    unsigned char *user = take(env, userId, userIdLen), *dev = take(env, deviceId, deviceIdLen);
    char ak[AK_LEN + 1], sk[SK_LEN + 1], *query = malloc(deviceIdLen + userIdLen + 64);
    int n = ERR_PARAM;

    if (user != NULL && dev != NULL && query != NULL) {
        sys_keys(ak, sk);
        sprintf(query, "deviceId=%s&userId=%s&expire=%lld", dev, user, (long long) expire);
        n = sign_url(env, url, urlLen, query, sk, out, outLen);
    }
    free(user);
    free(dev);
    free(query);
    return n;
}

/*
 * The registration as "key=value" lines: "ak=<system AK>", and for each environment
 * "<envId>.ak=<the first 16 hex characters of SHA-256 of its SK>".
 */
JNIEXPORT jint JNICALL FN(identifyItem)(JNIEnv *env, jclass cls, jbyteArray data, jint dataLen)
{
    char ak[AK_LEN + 1], sk[SK_LEN + 1], hex[SIG_LEN + 1], *text;
    unsigned char digest[SHA256_DIGEST_LENGTH];
    size_t size = AK_LEN + 8;
    int i, n = 0;

    sys_keys(ak, sk);
    pthread_mutex_lock(&lock);
    for (i = 0; i < env_count; i++)
        size += envs[i].len + AK_LEN + 8;
    text = malloc(size);
    if (text != NULL) {
        n = sprintf(text, "ak=%s\n", ak);
        for (i = 0; i < env_count; i++) {
            SHA256(envs[i].key, SK_LEN, digest);
            to_hex(digest, AK_LEN / 2, hex);
            memcpy(text + n, envs[i].id, envs[i].len);
            n += envs[i].len;
            n += sprintf(text + n, ".ak=%s\n", hex);
        }
    }
    pthread_mutex_unlock(&lock);
    n = text == NULL ? ERR_CRYPTO : give(env, data, dataLen, text, n);
    free(text);
    return n;
}
