/*
 * Symmetric encryption of secrets kept in settings and session rows (API keys, access key
 * secrets), using only javax.crypto: AES-256 in GCM mode with a random 12-byte IV per value. The
 * cipher text is the Base64 text of IV followed by the encrypted bytes and the 16-byte tag, so the
 * same plain text gives a different cipher text each time and any change to it fails decryption.
 * The AES key is the SHA-256 digest of a secret read from the system property pqt.encrypt.key or,
 * when that is blank, the environment variable PQT_ENCRYPT_KEY; no secret is held in the code.
 * With neither set, a random key is made once per JVM and a warning is logged: values then
 * round-trip only within that process. decrypt and decryptToBytes return null on any failure and
 * never log the values themselves.
 */
package kd.qmc.pqt.new8d.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 加解密工具类
 * <p>
 * 用于系统参数、会话记录中敏感信息（API Key 等）的加密存储与解密读取。
 * 算法：AES/GCM/NoPadding（256 位密钥，12 字节随机 IV，128 位认证标签），
 * 密文格式：Base64(IV + 密文 + 认证标签)。
 * 密钥来源：系统属性 {@value #KEY_PROPERTY}，其次环境变量 {@value #KEY_ENV}，取其 SHA-256 摘要作为 AES 密钥。
 * </p>
 */
public final class EncryptUtils {

    private static final Log logger = LogFactory.getLog(EncryptUtils.class);

    /**
     * 密钥系统属性名
     */
    private static final String KEY_PROPERTY = "pqt.encrypt.key";

    /**
     * 密钥环境变量名
     */
    private static final String KEY_ENV = "PQT_ENCRYPT_KEY";

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    // 私有构造函数，防止实例化
    private EncryptUtils() {
    }

    /**
     * 加密
     *
     * @param plainText 明文
     * @return 密文（Base64），明文为 null 时返回 null
     * @throws IllegalStateException 加密失败时
     */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        byte[] plainBytes = plainText.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, resolveKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainBytes);
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed: " + e.getClass().getSimpleName(), e);
        } finally {
            Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * 解密
     *
     * @param cipherText 密文（Base64）
     * @return 明文；密文为空、格式不正确、密钥不匹配或被篡改时返回 null
     */
    public static String decrypt(String cipherText) {
        byte[] plainBytes = decryptToBytes(cipherText);
        if (plainBytes == null) {
            return null;
        }
        try {
            return new String(plainBytes, StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * 解密为字节数组（调用方用完后应自行清零）
     *
     * @param cipherText 密文（Base64）
     * @return 明文字节（UTF-8）；密文为空、格式不正确、密钥不匹配或被篡改时返回 null
     */
    public static byte[] decryptToBytes(String cipherText) {
        if (cipherText == null || cipherText.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            // IV plus at least the authentication tag; anything shorter cannot be a cipher text.
            if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
                logger.warn("Decryption failed: cipher text too short");
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, resolveKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Only the kind of failure is logged, never the cipher text or any key material.
            logger.warn("Decryption failed: {}", e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * 获取 AES 密钥：配置的密钥取 SHA-256 摘要；未配置时使用本进程内的随机密钥
     */
    private static SecretKey resolveKey() throws GeneralSecurityException {
        String secret = System.getProperty(KEY_PROPERTY);
        if (secret == null || secret.trim().isEmpty()) {
            secret = System.getenv(KEY_ENV);
        }
        if (secret == null || secret.trim().isEmpty()) {
            return ProcessKeyHolder.KEY;
        }
        byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretBytes);
        try {
            return new SecretKeySpec(digest, ALGORITHM);
        } finally {
            Arrays.fill(secretBytes, (byte) 0);
            Arrays.fill(digest, (byte) 0);
        }
    }

    /**
     * 未配置密钥时的进程内随机密钥（首次使用时生成）
     */
    private static final class ProcessKeyHolder {
        private static final SecretKey KEY = generate();

        private static SecretKey generate() {
            logger.warn("No encryption key configured (system property " + KEY_PROPERTY + " or environment variable "
                    + KEY_ENV + "); using a random key valid for this process only.");
            try {
                KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
                generator.init(256, RANDOM);
                return generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot create an AES key", e);
            }
        }
    }
}
