/*
 * Stand-in for the maker's native library behind com.hikvision.hik.crypt.IdentifyLib and EcdhLib,
 * which can't be had: AES for DHIAESUtils and P-256 ECDH for ECDHCryptUtils, with OpenSSL's
 * libcrypto. Keys are DER: the public key as SubjectPublicKeyInfo, the private key as OpenSSL
 * writes an EC key. Results are what the Java side reads: 0 or a length on success, one of the
 * negative numbers below on error.
 */
#include <stdio.h>
#include <string.h>

#include <openssl/evp.h>
#include <openssl/x509.h>

#include "jni_bytes.h"

#define ERR_MODE (-3)    /* unknown mode or padding */
#define ERR_KEY (-4)     /* a key or IV of the wrong length, or a key that can't be read */
#define ERR_PADDING (-5) /* wrong padding on decrypt, or a partial block without padding */
#define ERR_CRYPTO (-6)  /* libcrypto failed */

/*
 * AES of n bytes of in into out, which holds n + 16 bytes; with pad, PKCS#7 padding is added on
 * encrypt and checked and cut on decrypt, in every mode as javax.crypto does. Returns the length.
 */
static int aes(int enc, const EVP_CIPHER *cipher, int pad, const unsigned char *key, const unsigned char *iv,
               const unsigned char *in, int n, unsigned char *out)
{
    unsigned char *buf = malloc(n + 16);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = n, done = 0, last = 0, ok, p, i, allocated = buf != NULL && ctx != NULL;

    if (buf != NULL) {
        memcpy(buf, in, n);
        if (enc && pad) {
            p = 16 - n % 16;
            memset(buf + n, p, p);
            len = n + p;
        }
    }
    ok = allocated
        && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc) == 1
        && EVP_CIPHER_CTX_set_padding(ctx, 0) == 1
        && EVP_CipherUpdate(ctx, out, &done, buf, len) == 1
        && EVP_CipherFinal_ex(ctx, out + done, &last) == 1;
    free(buf);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok)
        return allocated ? ERR_PADDING : ERR_CRYPTO;
    len = done + last;
    if (!enc && pad) {
        p = len > 0 ? out[len - 1] : 0;
        if (p < 1 || p > 16 || p > len)
            return ERR_PADDING;
        for (i = len - p; i < len; i++)
            if (out[i] != p)
                return ERR_PADDING;
        len -= p;
    }
    return len;
}

/* The Java side of aes: checks mode, padding, key and IV, and writes the result into dest. */
static int aes_java(JNIEnv *env, int enc, jstring jmode, jstring jpadding, jbyteArray src, jint srcLen,
                    jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen, jbyteArray dest, jint destLen)
{
    static const char *modes[] = { "ECB", "CBC", "CFB", "OFB" };
    const char *mode = jmode == NULL ? NULL : (*env)->GetStringUTFChars(env, jmode, NULL);
    const char *padding = jpadding == NULL ? NULL : (*env)->GetStringUTFChars(env, jpadding, NULL);
    unsigned char *in = take(env, src, srcLen), *k = take(env, key, keyLen), *v = take(env, iv, ivLen);
    unsigned char *out = in == NULL ? NULL : malloc(srcLen + 16);
    const EVP_CIPHER *cipher = NULL;
    char name[16];
    int m = 4, pad = -1, n = ERR_PARAM;

    if (mode != NULL)
        for (m = 0; m < 4 && strcmp(mode, modes[m]) != 0; m++)
            ;
    if (padding != NULL)
        pad = strcmp(padding, "NoPadding") == 0 ? 0
            : strcmp(padding, "PKCS5Padding") == 0 || strcmp(padding, "PKCS7Padding") == 0 ? 1 : -1;
    if (m < 4 && (keyLen == 16 || keyLen == 24 || keyLen == 32)) {
        snprintf(name, sizeof name, "AES-%d-%s", keyLen * 8, modes[m]);
        cipher = EVP_get_cipherbyname(name);
    }
    if (m == 4 || pad < 0)
        n = ERR_MODE;
    else if (cipher == NULL || (m != 0 && ivLen != 16))
        n = ERR_KEY;
    else if (out != NULL && k != NULL && v != NULL)
        n = give(env, dest, destLen, out, aes(enc, cipher, pad, k, m == 0 ? NULL : v, in, srcLen, out));
    if (mode != NULL)
        (*env)->ReleaseStringUTFChars(env, jmode, mode);
    if (padding != NULL)
        (*env)->ReleaseStringUTFChars(env, jpadding, padding);
    free(in);
    free(k);
    free(v);
    free(out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_IdentifyLib_encrypt(JNIEnv *env, jclass cls, jstring mode,
        jstring padding, jbyteArray src, jint srcLen, jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen,
        jbyteArray dest, jint destLen)
{
    return aes_java(env, 1, mode, padding, src, srcLen, key, keyLen, iv, ivLen, dest, destLen);
}

JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_IdentifyLib_decrypt(JNIEnv *env, jclass cls, jstring mode,
        jstring padding, jbyteArray src, jint srcLen, jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen,
        jbyteArray dest, jint destLen)
{
    return aes_java(env, 0, mode, padding, src, srcLen, key, keyLen, iv, ivLen, dest, destLen);
}

/* Nothing to set up or release: every call stands alone. */
JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_EcdhLib_initializeEcdh(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_EcdhLib_deinitializeEcdh(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Writes der into a Java byte array and its length into element 0 of a Java int array. */
static int give_der(JNIEnv *env, jbyteArray a, jintArray lenOut, const unsigned char *der, int n)
{
    if (n <= 0)
        return ERR_CRYPTO;
    if (a == NULL || lenOut == NULL || (*env)->GetArrayLength(env, lenOut) < 1)
        return ERR_BUFFER;
    n = give(env, a, (*env)->GetArrayLength(env, a), der, n);
    if (n >= 0)
        (*env)->SetIntArrayRegion(env, lenOut, 0, 1, &n);
    return n < 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_EcdhLib_generatePublicKeyAndPrivateKey(JNIEnv *env, jclass cls,
        jbyteArray publicKey, jintArray publicKeyLen, jbyteArray privateKey, jintArray privateKeyLen)
{
    EVP_PKEY *key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
    unsigned char *pub = NULL, *priv = NULL;
    int pubLen = key == NULL ? -1 : i2d_PUBKEY(key, &pub);
    int privLen = key == NULL ? -1 : i2d_PrivateKey(key, &priv);
    int n = give_der(env, publicKey, publicKeyLen, pub, pubLen);

    if (n == 0)
        n = give_der(env, privateKey, privateKeyLen, priv, privLen);
    OPENSSL_free(pub);
    OPENSSL_free(priv);
    EVP_PKEY_free(key);
    return n;
}

JNIEXPORT jint JNICALL Java_com_hikvision_hik_crypt_EcdhLib_generateShareKey(JNIEnv *env, jclass cls,
        jbyteArray shareKey, jintArray shareKeyLen, jbyteArray publicKey, jint publicKeyLen, jbyteArray privateKey,
        jint privateKeyLen)
{
    unsigned char *pub = take(env, publicKey, publicKeyLen), *priv = take(env, privateKey, privateKeyLen);
    const unsigned char *p = pub, *q = priv;
    EVP_PKEY *peer = pub == NULL ? NULL : d2i_PUBKEY(NULL, &p, publicKeyLen);
    EVP_PKEY *own = priv == NULL ? NULL : d2i_AutoPrivateKey(NULL, &q, privateKeyLen);
    EVP_PKEY_CTX *ctx = own == NULL ? NULL : EVP_PKEY_CTX_new(own, NULL);
    unsigned char secret[66];
    size_t len = sizeof secret;
    int n = ERR_KEY;

    if (ctx != NULL && peer != NULL && EVP_PKEY_derive_init(ctx) == 1 && EVP_PKEY_derive_set_peer(ctx, peer) == 1
        && EVP_PKEY_derive(ctx, secret, &len) == 1)
        n = give_der(env, shareKey, shareKeyLen, secret, (int) len);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(own);
    EVP_PKEY_free(peer);
    free(pub);
    free(priv);
    return n;
}
