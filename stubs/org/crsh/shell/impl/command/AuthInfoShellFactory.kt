// Stand-in for the ShellFactory of a CRaSH build with auth info (CRaSH 1.3.2 has only
// create(Principal)): 1.3.2's shell factory plugin whose sessions keep an AuthInfo in their session
// map. Sessions 1.3.2 opens itself (SSH logins, which the authentication plugin has let in) get
// loginAuthInfo.
package org.crsh.shell.impl.command

import org.crsh.auth.AuthInfo
import org.crsh.plugin.CRaSHPlugin
import org.crsh.shell.Shell
import org.crsh.shell.ShellFactory
import org.crsh.shell.impl.async.AsyncShell
import java.security.Principal

class AuthInfoShellFactory(private val loginAuthInfo: AuthInfo?) : CRaSHPlugin<ShellFactory>(), ShellFactory {
    private lateinit var crash: CRaSH

    override fun init() {
        crash = CRaSH(context)
    }

    override fun getImplementation(): ShellFactory = this

    override fun create(principal: Principal?): Shell = create(principal, loginAuthInfo)

    fun create(principal: Principal?, authInfo: AuthInfo?): Shell {
        val session = crash.createSession(principal)
        authInfo?.let { session[AuthInfo.SESSION_KEY] = it }
        return AsyncShell(context.executor, session)
    }
}

/** The form `ShellFactory.create(Principal, AuthInfo)` takes when the factory is an [AuthInfoShellFactory]. */
fun ShellFactory.create(principal: Principal?, authInfo: AuthInfo): Shell = (this as AuthInfoShellFactory).create(principal, authInfo)
