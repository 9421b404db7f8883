/*
 * Hashes and decrypts text with the Base64-decoded Urls.access value as a shared secret.
 * getSession keeps its hash in session, while decryptWithEventKey builds a per-event key and hands
 * it with the trimmed input to decrypt, which reads that input as Base64 AES/ECB ciphertext. Every
 * public method catches any exception, prints its stack trace and returns null.
 */
package raltevo.`in`.eaglelive.Utils

import android.util.Base64

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class ButtonIdDigestHelper {
    internal var session: String = ""
    internal var map: HashMap<String, String>? = null


    fun decrypt(strToDecrypt: String, key: String): String? {
        try {

            val cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
            // The key's UTF-8 bytes are used directly as the AES key, so their length must be 16,
            // 24 or 32; any other length makes init throw and the method return null.
            val secretKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF8")), "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            return String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.DEFAULT)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    fun getSession(text: String): String? {
        try {
            // SHA-256 of the given text followed by the shared secret
            val secret = String(Base64.decode(Urls.access, Base64.DEFAULT), Charset.defaultCharset())
            session = getSha256(text + secret)
            return session
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun decryptWithEventKey(str: String, eventId: Int): String? {
        try {

            var secretS = String(Base64.decode(Urls.access, Base64.DEFAULT)).toString()


            secretS += eventId


            // AES key: first 16 hex characters of SHA-256(secret + event id)
            val final = getSha256(secretS)
            // Sixteen lowercase hex characters give 16 UTF-8 bytes, which makes an AES-128 key.
            val cc = final.substring(0, 16)
            return decrypt(str.trim { it <= ' ' }, cc)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    companion object {
        /**
         * Writes each digest byte as two hex digits, high nibble first, then lowercases them, so
         * byte 0xA5 becomes a5 and a 32-byte digest yields 64 characters.
         */
        @Throws(NoSuchAlgorithmException::class)
        private fun getSha256(input: String): String {
            var digest: MessageDigest = MessageDigest.getInstance("SHA-256");
            var hash: ByteArray = digest.digest(input.toByteArray(Charsets.UTF_8));
            var hexString = StringBuilder(hash.size * 2);
            for (i in hash.indices) {
                hexString.append("0123456789ABCDEF"[(hash[i].toInt() shr 4) and 0xF]);
                hexString.append("0123456789ABCDEF"[hash[i].toInt() and 0xF]);
            }
            return hexString.toString().toLowerCase()
        }
    }


}
