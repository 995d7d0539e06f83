package com.r3.corda.networkmanage.common.signer

import net.corda.core.internal.DigitalSignatureWithCert
import org.bouncycastle.operator.ContentSigner
import java.security.cert.X509Certificate

/**
 * A signing key and its certificate chain, as the network map, CSR and CRL signers use them.
 */
interface Signer {
    /** The signing certificate first, the root last. */
    val certificateChain: List<X509Certificate>

    /** A fresh content signer over the signing key (certificates and CRLs are built with it). */
    fun contentSigner(): ContentSigner

    /** Signs [data] with the signing key. */
    fun sign(data: ByteArray): DigitalSignatureWithCert = contentSigner().run {
        outputStream.use { it.write(data) }
        DigitalSignatureWithCert(certificateChain.first(), signature)
    }
}
