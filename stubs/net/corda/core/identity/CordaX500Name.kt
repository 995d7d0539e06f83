// Stand-in for the platform's CordaX500Name (not available): backed by BouncyCastle's X500Name and the JDK's X500Principal.
package net.corda.core.identity

import net.corda.core.serialization.CordaSerializable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.ASN1String
import javax.security.auth.x500.X500Principal

/** A legal name: organisation, locality and country are required. */
@CordaSerializable
data class CordaX500Name(val commonName: String?,
                         val organisationUnit: String?,
                         val organisation: String,
                         val locality: String,
                         val state: String?,
                         val country: String) {
    init {
        require(organisation.isNotBlank() && locality.isNotBlank()) { "Organisation and locality must not be blank" }
        // Any two upper-case letters pass this check, whereas the platform's CordaX500Name also
        // requires a known ISO 3166 country code and limits the lengths of the attributes.
        require(country.length == 2 && country.all { it.isUpperCase() }) { "Country must be a two-letter upper-case code: $country" }
    }

    private val parts get() = listOf(BCStyle.CN to commonName, BCStyle.OU to organisationUnit, BCStyle.O to organisation,
            BCStyle.L to locality, BCStyle.ST to state, BCStyle.C to country).filter { it.second != null }

    override fun toString() = parts.joinToString(", ") { "${BCStyle.INSTANCE.oidToDisplayName(it.first)}=${it.second}" }

    companion object {
        private val known = setOf(BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C)

        fun parse(name: String): CordaX500Name = build(X500Name(BCStyle.INSTANCE, name))

        fun build(principal: X500Principal): CordaX500Name = build(X500Name.getInstance(principal.encoded))

        private fun build(name: X500Name): CordaX500Name {
            val attributes = name.rdNs.flatMap { it.typesAndValues.toList() }
            val unknown = attributes.map { it.type }.filter { it !in known }
            require(unknown.isEmpty()) { "Unsupported name attributes: ${unknown.joinToString { BCStyle.INSTANCE.oidToDisplayName(it) ?: it.id }}" }
            require(attributes.map { it.type }.toSet().size == attributes.size) { "Duplicate name attributes in $name" }
            val values = attributes.associate { it.type to ((it.value as? ASN1String)?.string ?: it.value.toString()) }
            fun get(oid: ASN1ObjectIdentifier) = values[oid]
            return CordaX500Name(get(BCStyle.CN), get(BCStyle.OU), requireNotNull(get(BCStyle.O)) { "Organisation (O) is required" },
                    requireNotNull(get(BCStyle.L)) { "Locality (L) is required" }, get(BCStyle.ST), requireNotNull(get(BCStyle.C)) { "Country (C) is required" })
        }
    }
}
