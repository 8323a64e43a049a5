/*
 * Static front end for Diffie-Hellman key generation, key agreement and symmetric encryption,
 * whose actual work is done by a class held in CloaderDHI.dcuClass. Every public operation first
 * calls validateInitialization. It then looks up a public static method with the same name and
 * parameter types on that class by reflection, invokes it with a null receiver and casts the
 * result. Any failure in lookup, invocation or cast is wrapped in CryptErrorException, so callers
 * handle one checked type. A separate reflective routine lifts the JCE key-size policy when the
 * runtime name matches the restricted one.
 */
package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.DHCryptErrorCode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Diffie-Hellman util class
 *
 */
public final class DHCryptUtils {

    /**
     * Used only by removeCryptographyRestrictions for its debug messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DHCryptUtils.class);

    /**
     * 根据指定素数大小生成随机素数
     * 
     * @param primeSize
     * @return
     * @throws CryptErrorException
     */
    public static String randomPrime(Integer primeSize) throws CryptErrorException {
        // Fails fast with the not-initialized error, so a null dcuClass never reaches getMethod.
        validateInitialization();
        try {
            // The lookup is repeated on every call rather than cached. getMethod matches declared
            // parameter types exactly, so the target must declare an Integer parameter; an
            // int-only overload would not be found.
            Method method = CloaderDHI.dcuClass.getMethod("randomPrime", new Class[] { Integer.class });
            // A null receiver works only because the target is static. An exception thrown inside
            // the target arrives as InvocationTargetException and is wrapped below with it as the
            // cause.
            return (String) method.invoke(null, new Object[] { primeSize });
        } catch (Exception e) {
            // NoSuchMethodException, IllegalAccessException, InvocationTargetException and
            // ClassCastException are all wrapped alike, with the original kept as the cause.
            throw new CryptErrorException(e);
        }
    }

    /**
     * 随机指定素数p和底数g，生成DH密钥对
     * 
     * @param primeHex
     * @param generatorHex
     * @return
     * @throws CryptErrorException
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> initKey(String primeHex, String generatorHex) throws CryptErrorException {
        validateInitialization();
        try {
            // Its result has the same Map type that getPrivateKey, getPublicKey, getDHP, getDHG,
            // getLocalKey and getLocalIv accept.
            Method method = CloaderDHI.dcuClass.getMethod("initKey", new Class[] { String.class, String.class });
            // At runtime the cast checks only that the result is a Map; the String and Object type
            // arguments are unchecked, hence the suppression.
            return (Map<String, Object>) method.invoke(null, new Object[] { primeHex, generatorHex });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 生成公私钥对
     * 
     * @param primeHex
     * @param generatorHex
     * @param publicKeyC
     * @return
     * @throws CryptErrorException
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> initKey(String primeHex, String generatorHex, byte[] publicKeyC)
            throws CryptErrorException {
        validateInitialization();
        try {
            // The extra byte[].class parameter selects the three-argument overload on the target
            // instead of the two-argument initKey.
            Method method = CloaderDHI.dcuClass.getMethod("initKey", new Class[] { String.class, String.class,
                    byte[].class });
            // publicKeyC is forwarded as given, alongside the same prime and generator strings.
            return (Map<String, Object>) method.invoke(null, new Object[] { primeHex, generatorHex,
                    publicKeyC });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 根据密钥对AES生成本地密钥对AES加解密
     * 
     * @param data 需要加密的数据
     * @param key AES密钥
     * @param ivParameter IV
     * @param encName 加密算法
     * @return
     * @throws CryptErrorException
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] ivParameter, String encName)
            throws CryptErrorException {
        validateInitialization();
        try {
            // encName is forwarded untouched as the fourth argument.
            Method method = CloaderDHI.dcuClass.getMethod("encrypt", new Class[] { byte[].class, byte[].class,
                    byte[].class, String.class });
            // Returns whatever array the target produces; a null return stays null through the
            // cast.
            return (byte[]) method.invoke(null, new Object[] { data, key, ivParameter, encName });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 解密
     * 
     * @param data
     * @param key
     * @param ivParameter
     * @param encName
     * @return
     * @throws CryptErrorException
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] ivParameter, String encName)
            throws CryptErrorException {
        validateInitialization();
        try {
            // Same four-parameter signature as encrypt, resolved separately under the name
            // decrypt.
            Method method = CloaderDHI.dcuClass.getMethod("decrypt", new Class[] { byte[].class, byte[].class,
                    byte[].class, String.class });
            return (byte[]) method.invoke(null, new Object[] { data, key, ivParameter, encName });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 协商对称密钥
     * 
     * @param primeHex
     * @param generatorHex
     * @param publicKey
     * @param privateKey
     * @param encName
     * @return
     * @throws CryptErrorException
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSecretKey(String primeHex, String generatorHex, byte[] publicKey,
            byte[] privateKey, String encName) throws CryptErrorException {
        validateInitialization();
        try {
            // The parameter order must match the target's declaration exactly, with two strings,
            // two byte arrays and then a string.
            Method method = CloaderDHI.dcuClass.getMethod("getSecretKey", new Class[] { String.class, String.class,
                    byte[].class, byte[].class, String.class });
            return (Map<String, Object>) method.invoke(null, new Object[] { primeHex, generatorHex, publicKey,
                    privateKey, encName });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取私钥
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static byte[] getPrivateKey(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            // The lookup uses Map.class, so a target that declared HashMap instead would not be
            // found.
            Method method = CloaderDHI.dcuClass.getMethod("getPrivateKey", new Class[] { Map.class });
            return (byte[]) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取公钥
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static byte[] getPublicKey(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            // Same lookup shape as getPrivateKey; only the method name differs.
            Method method = CloaderDHI.dcuClass.getMethod("getPublicKey", new Class[] { Map.class });
            return (byte[]) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取离散对数p
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static BigInteger getDHP(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            Method method = CloaderDHI.dcuClass.getMethod("getDHP", new Class[] { Map.class });
            // The result is cast to BigInteger; any other return type causes a ClassCastException,
            // which is wrapped below.
            return (BigInteger) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取离散对数G
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static BigInteger getDHG(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            Method method = CloaderDHI.dcuClass.getMethod("getDHG", new Class[] { Map.class });
            // Same shape as getDHP, resolving getDHG instead.
            return (BigInteger) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取本地密钥
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static byte[] getLocalKey(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            // The returned array comes straight from the target, with no length check here.
            Method method = CloaderDHI.dcuClass.getMethod("getLocalKey", new Class[] { Map.class });
            return (byte[]) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 获取本地IV
     * 
     * @param keyMap
     * @return
     * @throws CryptErrorException
     */
    public static byte[] getLocalIv(Map<String, Object> keyMap) throws CryptErrorException {
        validateInitialization();
        try {
            // Like getLocalKey, it takes the key map and returns the target's array unchanged.
            Method method = CloaderDHI.dcuClass.getMethod("getLocalIv", new Class[] { Map.class });
            return (byte[]) method.invoke(null, new Object[] { keyMap });
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }

    /**
     * 校验CloaderDHI是否已经初始化
     * 
     * @throws CryptErrorException
     */
    private static void validateInitialization() throws CryptErrorException {
        // A null dcuClass is the only condition checked here; nothing else about the loaded class
        // is verified.
        if (CloaderDHI.dcuClass == null) {
            // Carries the CLOADER_NOT_INIT_EXCEPTION code, so callers can tell this case apart
            // from a wrapped reflection failure, which is built from the exception instead.
            throw new CryptErrorException("[CloaderDHI] is not init, plz init the [CloaderDHI]! "
                    + "For example: CloaderDHI.loaderInitlize(keyPart, salt, iteration, keysize, algorithm)",
                    DHCryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode());
        }
    }

    /**
     * Indicates whether the Java security policy is restricted. This will return <code>true</code> for the regular
     * Oracle SE Java Development Kit.
     * 
     * @return <code>true</code> if the policy is restricted, <code>false</code> otherwise
     */
    private static boolean isRestrictedCryptography() {

        // An exact string match. A missing property means equals(null), which is false, and any
        // other runtime name is also false, so the removal below is skipped.
        return "Java(TM) SE Runtime Environment".equals(System.getProperty("java.runtime.name"));
    }

    /**
     * Uses reflection to remove security restrictions from the runtime against
     * 
     * <pre>
     * NoSuchAlgorithmException: Illegal key size or default parameters
     * </pre>
     * 
     * This method simply represents this UNSAFE operation as a runtime exception. It should be called <em>before
     * any</em> calls which trigger it.
     * 
     * <p>
     * NOTE this can also be resolved by installation of the "unlimited cryptographic jurisdiction" file.</p>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Deprecated
    public static void removeCryptographyRestrictions() {

        // Returns early, leaving JCE state untouched, when the runtime name does not match.
        if (!isRestrictedCryptography()) {
            LOGGER.debug("- Cryptography restrictions removal not needed");
            return;
        }
        try {
            // All three are non-public javax.crypto classes, so they are reached by name. If one
            // is absent, ClassNotFoundException is rethrown unchecked below.
            final Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
            final Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
            final Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");

            final Field isRestrictedField = jceSecurity.getDeclaredField("isRestricted");
            isRestrictedField.setAccessible(true);
            final Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            // isRestricted is static final. Clearing FINAL in the Field object's own modifiers
            // lets the set call below succeed, where it would otherwise throw
            // IllegalAccessException.
            modifiersField.setInt(isRestrictedField, isRestrictedField.getModifiers() & ~Modifier.FINAL);
            // Writing false marks the JCE as unrestricted for the whole process.
            isRestrictedField.set(null, false);

            final Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
            defaultPolicyField.setAccessible(true);
            // perms.get below requires this object to be a CryptoPermissions instance, since the
            // field belongs to that class.
            final PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);

            // Clearing this map removes every per-algorithm limit the default policy held.
            final Field perms = cryptoPermissions.getDeclaredField("perms");
            perms.setAccessible(true);
            ((Map<String, Object>) perms.get(defaultPolicy)).clear();

            final Field instance = cryptoAllPermission.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            // After the clear, the shared CryptoAllPermission instance is the policy's only entry,
            // granting every algorithm and key size.
            defaultPolicy.add((Permission) instance.get(null));

            LOGGER.debug("- Successfully removed cryptography restrictions");
        } catch (final Exception e1) {
            // Earlier steps are not undone, so a failure partway through can leave the policy
            // partly changed; the cause is kept.
            throw new RuntimeException(e1);
        }
    }

}
