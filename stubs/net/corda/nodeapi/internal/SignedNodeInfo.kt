// Stand-in for the platform's SignedNodeInfo (not available): serialized NodeInfo plus one JDK signature per legal identity.
package net.corda.nodeapi.internal

import net.corda.core.crypto.DigitalSignature
import net.corda.core.crypto.verify
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.CordaSerializable
import net.corda.core.serialization.SerializedBytes
import java.security.SignatureException

/** [signatures] are in the order of the node info's legal identities, each by that identity's key. */
@CordaSerializable
class SignedNodeInfo(val raw: SerializedBytes<NodeInfo>, val signatures: List<DigitalSignature>) {
    /** The node info, once each legal identity's signature over [raw] is checked; throws [SignatureException] otherwise. */
    fun verified(): NodeInfo {
        val nodeInfo = raw.deserialize()
        val identities = nodeInfo.legalIdentitiesAndCerts
        if (identities.size != signatures.size) {
            throw SignatureException("${identities.size} legal identities but ${signatures.size} signatures")
        }
        identities.zip(signatures).forEach { (identity, signature) -> identity.owningKey.verify(raw.bytes, signature.bytes) }
        return nodeInfo
    }
}
