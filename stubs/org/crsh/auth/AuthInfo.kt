// Stand-in for the AuthInfo of a CRaSH build that has one (not in CRaSH 1.3.2): what a login
// carries into its shell session, kept in 1.3.2's session map under SESSION_KEY.
package org.crsh.auth

interface AuthInfo {
    val isSuccessful: Boolean

    companion object {
        const val SESSION_KEY = "crash.authInfo"
    }
}

/** The auth info of a shell session (1.3.2's session map). */
val Map<String, Any?>.authInfo: AuthInfo?
    get() = get(AuthInfo.SESSION_KEY) as AuthInfo?
