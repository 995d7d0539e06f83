// Stand-in for the platform shell's progress renderers (not available): plain markers, nothing calls a member of them.
package net.corda.tools.shell.utlities

abstract class ANSIProgressRenderer

object StdoutANSIProgressRenderer : ANSIProgressRenderer()
