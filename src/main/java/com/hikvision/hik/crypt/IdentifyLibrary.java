/*
 * Declares the native entry points behind the crypto classes in this package: static methods
 * implemented outside Java and linked by the JVM at first call, throwing UnsatisfiedLinkError if
 * no loaded native library provides them. Nearly every method takes byte arrays with explicit
 * lengths and, where it produces data, a caller-supplied output buffer with its capacity,
 * returning an int. Being protected, they can be called only from this package or from subclasses.
 */
package com.hikvision.hik.crypt;

public class IdentifyLibrary {

	protected native static int identifyInit();

	protected native static int identifyFini();

	/**
	 * Input and output are passed as array plus length, so the caller sizes outData beforehand and
	 * passes its capacity as outLen.
	 */
	protected native static int identifyApply(byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int identifyCheck(byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int identifyApplyEx(byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int identifyCheckEx(byte[] identifyData, int identifyLen, int expireTime, byte[] outData, int outLen);

	protected native static int checkWithJWT(byte[] identifyData, int identifyLen, byte[] inputData, int inputLen, byte[] outData,
			int outLen);

	protected native static int checkWithJWTEnv(byte[] identifyData, int identifyLen, byte[] inputData, int inputLen, byte[] outData,
			int outLen);

	protected native static int identifyItem(byte[] data, int dataLen);

	protected native static int exportAKSK(byte[] akData, int akLen, byte[] skData, int skLen);

	protected native static int initSecretKeyByEnv(byte[] envId, int envIdLen);

	protected native static int applyTokenByEnv(byte[] envId, int envIdLen, byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int checkTokenReturnEnv(byte[] identifyData, int identifyLen, byte[] inputData, int inputLen, byte[] outData,
			int outLen);

	protected native static int applyTokenExByEnv(byte[] envId, int envIdLen, byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int checkTokenExReturnEnv(byte[] identifyData, int identifyLen, byte[] inputData, int inputLen, int expireTime,
			byte[] outData, int outLen);

	protected native static int deleteSecretKeyByEnv(byte[] envId, int envIdLen);

	protected native static int exportSKByAKByEnv(byte[] envId, int envIdLen, byte[] akData, int akLen, byte[] skData, int skLen);

	protected native static int applySKByAK(byte[] akData, int akLen, byte[] skData, int skLen);

	protected native static int EncryptData(byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int DecryptData(byte[] inputData, int inputLen, byte[] outData, int outLen);

	/**
	 * Unlike the overload below, this form takes a method code and no output buffer, so its int
	 * return is its only result.
	 */
	protected native static int ApplyByAKSK(byte[] akData, int akLen, byte[] skData, int skLen, byte[] inputData, int inputLen, int method);

	protected native static int ApplyExByAKSK(byte[] akData, int akLen, byte[] skData, int skLen, byte[] inputData, int inputLen,
			byte[] outData, int outLen);

	protected native static int ApplyByAKSK(byte[] akData, int akLen, byte[] skData, int skLen, byte[] inputData, int inputLen,
			byte[] outData, int outLen);

	protected native static int storeAKSK(byte[] akData, int akLen, byte[] skData, int skLen);

	/**
	 * Returns an int; EncryptByApp and DecryptByApp take an int handle as their first argument.
	 */
	protected native static int GenerateSKByApp(byte[] appId, int appIdLen);

	protected native static int EncryptByApp(int handle, byte[] inputData, int inputLen, byte[] outData, int outLen);

	protected native static int DecryptByApp(int handle, byte[] inputData, int inputLen, byte[] outData, int outLen);

	/**
	 * The three URL-signing calls share this layout: URL, one credential, a device ID, then an
	 * output buffer; applyWithUser adds a long expire.
	 */
	protected native static int applyWithCas(byte[] url, int urlLen, byte[] casTgc, int casTgcLen, byte[] deviceId, int deviceIdLen, byte[] outData, int outLen);

	protected native static int applyWithAK(byte[] url, int urlLen, byte[] ak, int akLen, byte[] deviceId, int deviceIdLen, byte[] outData, int outLen);

	protected native static int applyWithUser(byte[] url, int urlLen, byte[] userId, int userIdLen, long expire, byte[] deviceId, int deviceIdLen, byte[] outData, int outLen);
}
