// Stand-in for the platform's UnknownConfigKeysPolicy (not available): what parseAs does with keys no constructor parameter takes.
package net.corda.nodeapi.internal.config

enum class UnknownConfigKeysPolicy {
    FAIL, IGNORE;

    /** Passed to parseAs as `onUnknownKeys`. */
    fun handle(unknownKeys: Set<String>) {
        if (this == FAIL && unknownKeys.isNotEmpty()) {
            throw IllegalArgumentException("Unknown configuration keys: ${unknownKeys.sorted().joinToString()}")
        }
    }
}
