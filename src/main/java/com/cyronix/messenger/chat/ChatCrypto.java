/*
 * Provides the chat's cryptography as static helpers plus an instance that holds this device's EC
 * key pair. Message and blob sealing go through gcmEncrypt and gcmDecrypt, whose output is a
 * random 12-byte nonce followed by the AES-GCM ciphertext and 16-byte tag, Base64-encoded without
 * line wraps. Pairwise wrapping derives one 32-byte key per peer by ECDH on P-256 followed by
 * HKDF-SHA256, and caches it under the peer's Base64 public-key string. Files use a separate
 * layout: 64 KiB chunks, each sealed on its own with a nonce built from a caller-supplied base and
 * the chunk index, so only ciphertext and tags are written.
 */
package com.cyronix.messenger.chat;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chat encryption: per-device EC keys, pairwise wrapping via ECDH, and
 * AES-GCM sealing of messages and files.
 */
public final class ChatCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * HKDF info input for every pairwise key; changing it changes all derived keys, so blobs
     * wrapped before the change no longer unwrap.
     */
    private static final byte[] INFO = "group-schedule-chat-v1".getBytes(StandardCharsets.UTF_8);
    /** PBKDF2 rounds for the sync password. */
    public static final int PBKDF2_ROUNDS = 150_000;
    /**
     * GCM tag length in bytes, matching the 128-bit tag given to every GCMParameterSpec; it drives
     * the file size math and the minimum length accepted by gcmDecrypt.
     */
    private static final int TAG = 16;

    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Derived pairwise keys keyed by the exact peer key string; the shown code never removes
     * entries, and it is only touched inside the synchronized pairKey.
     */
    private final Map<String, byte[]> pairs = new HashMap<>();

    public ChatCrypto(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    // === keys ===

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // P-256 curve; decodePublic and pairKey assume EC keys from this generator or a peer using
        // the same curve.
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    public static String encodePublic(PublicKey key) {
        // X.509 SubjectPublicKeyInfo bytes, the form decodePublic parses back.
        return b64(key.getEncoded());
    }

    public static PublicKey decodePublic(String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(encoded)));
    }

    public static PrivateKey decodePrivate(byte[] encoded) throws GeneralSecurityException {
        // Expects PKCS#8 bytes, the form privateKeyBytes returns.
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public String publicKeyString() {
        return encodePublic(publicKey);
    }

    public byte[] privateKeyBytes() {
        return privateKey.getEncoded();
    }

    public static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }

    // === the synchronisation password ===

    /** PBKDF2-HMAC-SHA256 output split into two 32-byte keys: [0..32) and [32..64). */
    public static byte[][] passwordKeys(String password, String saltB64) throws GeneralSecurityException {
        // 512 bits gives 64 derived bytes, split below into the auth key and the wrap key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), unb64(saltB64), PBKDF2_ROUNDS, 512);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // Clears only the spec's char copy; the caller's String is untouched.
        spec.clearPassword();
        byte[] authKey = new byte[32];
        byte[] wrapKey = new byte[32];
        System.arraycopy(derived, 0, authKey, 0, 32);
        System.arraycopy(derived, 32, wrapKey, 0, 32);
        return new byte[][]{authKey, wrapKey};
    }

    // === AES-GCM ===

    public static String seal(byte[] data, byte[] key) throws GeneralSecurityException {
        // The key must be a valid AES length (16, 24 or 32 bytes) or Cipher.init throws.
        return b64(gcmEncrypt(key, data));
    }

    public static byte[] unseal(String sealed, byte[] key) throws GeneralSecurityException {
        return gcmDecrypt(key, unb64(sealed));
    }

    /**
     * Pairs a sealed body with the only key that opens it; the key array is handed out as is.
     */
    public static final class Sealed {
        public final String body;
        public final byte[] key;

        Sealed(String body, byte[] key) {
            this.body = body;
            this.key = key;
        }
    }

    /** Seals a message body under a fresh random key. */
    public static Sealed sealMessage(String text) throws GeneralSecurityException {
        byte[] key = randomBytes(32);
        // A fresh 32-byte key per message means each message has its own key; openMessage cannot
        // succeed unless the caller keeps or passes on Sealed.key.
        return new Sealed(b64(gcmEncrypt(key, text.getBytes(StandardCharsets.UTF_8))), key);
    }

    public static String openMessage(String sealed, byte[] key) throws GeneralSecurityException {
        return new String(gcmDecrypt(key, unb64(sealed)), StandardCharsets.UTF_8);
    }

    // === pairwise wrapping ===

    public String wrapFor(String peerKey, byte[] data) throws GeneralSecurityException {
        // Both devices reach the same key, because ECDH of A's private key with B's public key
        // equals B's private key with A's public key.
        return b64(gcmEncrypt(pairKey(peerKey), data));
    }

    public byte[] unwrapFrom(String peerKey, String blob) throws GeneralSecurityException {
        return gcmDecrypt(pairKey(peerKey), unb64(blob));
    }

    /**
     * Synchronized so concurrent first calls for a peer do not race on the HashMap.
     */
    private synchronized byte[] pairKey(String peerKey) throws GeneralSecurityException {
        byte[] cached = pairs.get(peerKey);
        if (cached != null) {
            return cached;
        }
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // decodePublic throws on a malformed peer key, in which case nothing is cached.
        agreement.doPhase(decodePublic(peerKey), true);
        byte[] key = hkdf(agreement.generateSecret(), 32);
        pairs.put(peerKey, key);
        return key;
    }

    /** Single-block HKDF-SHA256 with a zero salt. */
    private static byte[] hkdf(byte[] ikm, int length) throws GeneralSecurityException {
        // HKDF extract with 32 zero bytes as salt, then a single expand block T(1) = HMAC(PRK,
        // INFO || 0x01); only 32 bytes exist, so length must not exceed 32.
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] salt = new byte[32];
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(INFO);
        mac.update((byte) 1);
        byte[] block = mac.doFinal();
        byte[] result = new byte[length];
        System.arraycopy(block, 0, result, 0, length);
        return result;
    }

    /** A key fingerprint: both devices show the same digit groups. */
    public static String fingerprint(String key1, String key2) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Order-independent: both devices hash the pair the same way.
            String first = key1.compareTo(key2) < 0 ? key1 : key2;
            String second = first.equals(key1) ? key2 : key1;
            digest.update(unb64(first));
            digest.update(unb64(second));
            byte[] hash = digest.digest();
            StringBuilder result = new StringBuilder();
            for (int group = 0; group < 10; group++) {
                // Uses the first 20 hash bytes as ten big-endian pairs reduced mod 10000; e.g.
                // bytes 0x12,0x34 give 4660 shown as "4660", and 0xFF,0xFF give 65535 % 10000 =
                // 5535.
                int value = ((hash[group * 2] & 0xff) << 8 | (hash[group * 2 + 1] & 0xff)) % 10000;
                if (group > 0) {
                    // Groups 1 to 4 are preceded by spaces and group 5 by a newline, giving two
                    // lines of five four-digit groups.
                    result.append(group % 5 == 0 ? "\n" : " ");
                }
                result.append(String.format(Locale.ROOT, "%04d", value));
            }
            return result.toString();
        } catch (GeneralSecurityException e) {
            // Reached only when SHA-256 is unavailable.
            return "?";
        }
    }

    // === attachments: chunked AES-GCM ===

    public static final int FILE_CHUNK = 64 * 1024;

    /** The size of the encrypted file given its plain size (a tag per chunk). */
    public static long encryptedSize(long plainSize) {
        // One chunk at minimum: 0 bytes gives 16, 65536 gives 65552, and 65537 needs two chunks,
        // giving 65569.
        long chunks = Math.max(1, (plainSize + FILE_CHUNK - 1) / FILE_CHUNK);
        return plainSize + chunks * TAG;
    }

    private static byte[] chunkNonce(byte[] base, int index) {
        // The nonce is the first 8 bytes of base plus the 4-byte big-endian index, so base must
        // hold at least 8 bytes, and one key with one base should encrypt only one file since
        // chunk i always gets the same nonce.
        return ByteBuffer.allocate(12).put(base, 0, 8).putInt(index).array();
    }

    public static void encryptFile(InputStream input, OutputStream output,
                                   byte[] key, byte[] base) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            byte[] buffer = new byte[FILE_CHUNK];
            int index = 0;
            int read;
            // The index == 0 clause makes empty input still emit one tag-only chunk, matching
            // encryptedSize's minimum of one chunk.
            while ((read = readFully(input, buffer)) > 0 || index == 0) {
                cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, chunkNonce(base, index++)));
                output.write(cipher.doFinal(buffer, 0, Math.max(read, 0)));
                // A short chunk is the last; after an exact multiple of FILE_CHUNK the next read
                // returns 0 and the loop condition ends it.
                if (read < FILE_CHUNK) {
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void decryptFile(InputStream input, OutputStream output,
                                   byte[] key, byte[] base) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            // One read of FILE_CHUNK + TAG bytes lines up with exactly one encrypted chunk, so
            // chunk indices match those used by encryptFile.
            byte[] buffer = new byte[FILE_CHUNK + TAG];
            int index = 0;
            int read;
            while ((read = readFully(input, buffer)) > 0) {
                cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, chunkNonce(base, index++)));
                output.write(cipher.doFinal(buffer, 0, read));
                // A read shorter than a full encrypted chunk can only be the final chunk.
                if (read < buffer.length) {
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            // Chunks before the one that failed authentication have already been written to
            // output.
            throw new IOException("the file can't be decrypted", e);
        }
    }

    /**
     * Keeps reading until the buffer is full or the stream ends, so a short count only happens at
     * end of stream, which both file loops rely on; returns 0 at end of stream.
     */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = input.read(buffer, total, buffer.length - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    // === the GCM core: [12-byte nonce][ciphertext+tag] ===

    private static byte[] gcmEncrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // A new random nonce per call, so the same key can seal many values.
        byte[] nonce = randomBytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(data);
        ByteBuffer result = ByteBuffer.allocate(12 + sealed.length);
        result.put(nonce).put(sealed);
        return result.array();
    }

    private static byte[] gcmDecrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // 28 bytes is the smallest valid input: nonce plus tag around empty plaintext.
        if (data.length < 12 + TAG) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    public static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] unb64(String text) {
        // DEFAULT decoding reads the NO_WRAP output of b64.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
