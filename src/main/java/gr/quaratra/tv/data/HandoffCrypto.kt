package gr.quaratra.tv.data

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The Device Handoff seal: ECDH P-256 between the two devices, SHA-256 over the shared secret and
 * [INFO] into an AES-256 key, AES-GCM on the wire.
 *
 * The box is `nonce (12) ++ ciphertext ++ tag (16)`, base64-encoded — which is exactly what Java's
 * AES/GCM/NoPadding produces after the nonce.
 */
object HandoffCrypto {

    /**
     * Both ends must hash the same INFO bytes, or their keys differ.
     */
    private val INFO = "offradio-tv-handoff-v1".toByteArray()
    private const val NONCE_BYTES = 12

    fun newKeyPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        return gen.generateKeyPair()
    }

    /** Base64 X.509. */
    fun publicKey(keys: KeyPair): String = Base64.getEncoder().encodeToString(keys.public.encoded)

    /**
     * Seal to a peer's key. Each call makes its own key pair, and returns its public key alongside
     * the box.
     */
    fun seal(plain: ByteArray, peerKey: String): Pair<String, String> {
        val mine = newKeyPair()
        // Every seal draws a fresh random nonce from its own SecureRandom.
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(mine.private, peerKey), GCMParameterSpec(128, nonce))

        // ECDH is symmetric, so the peer opens the box with its private key and our public key.
        return publicKey(mine) to Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain))
    }

    fun open(box: String, peerKey: String, own: PrivateKey): ByteArray {
        val raw = Base64.getDecoder().decode(box)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The box's first 12 bytes are the nonce, and the rest is ciphertext followed by the
        // 16-byte tag.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(own, peerKey),
            GCMParameterSpec(128, raw, 0, NONCE_BYTES),
        )
        // doFinal checks the tag, so a wrong key or an altered box throws instead of returning
        // bytes.
        return cipher.doFinal(raw, NONCE_BYTES, raw.size - NONCE_BYTES)
    }

    /**
     * One KDF, shared by both directions, because both derive the same key.
     */
    private fun key(own: PrivateKey, peerKey: String): SecretKeySpec {
        val peer = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(peerKey)),
        )
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(own)
            // true marks the last phase, since two-party ECDH has only one.
            doPhase(peer, true)
            generateSecret()
        }

        // SHA-256(shared secret ++ INFO).
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(shared)
            update(INFO)
            digest()
        }
        // SHA-256 gives 32 bytes, which makes this an AES-256 key.
        return SecretKeySpec(digest, "AES")
    }
}
