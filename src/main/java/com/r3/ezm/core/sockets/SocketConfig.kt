/*
 * Socket options: verbose off and reconnect on by default, with sslConfig null unless given.
 */
package com.r3.ezm.core.sockets

data class SocketConfig(
  val verbose: Boolean = false,
  val reconnect: Boolean = true,
  val sslConfig: SslConfig? = null
)
