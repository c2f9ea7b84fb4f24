/*
 * Holds one RSA public key, supplied as a Base64 X.509 encoding, and encrypts strings with it for
 * React Native, answering through promises. setPublicKey must succeed before encrypt, and cleanup
 * clears the key so that later encrypt calls reject.
 */
package sg.com.m1.react

import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

class CryptoBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private var publicKey: PublicKey? = null

    override fun getName() = "MY1CryptoBridge"

    @ReactMethod
    fun cleanup() {
        publicKey = null
    }

    @ReactMethod
    fun setPublicKey(x509cert: String, promise: Promise) = try {
        val cert = Base64.decode(x509cert, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(cert)
        publicKey = KeyFactory.getInstance("RSA").generatePublic(spec)

        promise.resolve(null)
    } catch (exception: Exception) {
        promise.reject(exception)
    }

    @ReactMethod
    fun encrypt(plaintext: String, promise: Promise) = try {
        // A missing key throws here, so the promise is rejected rather than crashing.
        val publicKey = publicKey!!
        // PKCS#1 padding limits the UTF-8 plaintext to the key size in bytes minus 11; longer
        // input throws and rejects.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // NO_WRAP keeps the Base64 text on one line.
        val ciphertext =
                Base64.encode(cipher.doFinal(plaintext.toByteArray()), Base64.NO_WRAP)

        promise.resolve(String(ciphertext))
    } catch (exception: Exception) {
        promise.reject(exception)
    }
}
