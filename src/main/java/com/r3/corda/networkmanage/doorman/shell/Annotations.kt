package com.r3.corda.networkmanage.doorman.shell

/** What a shell command does, with an example call; `man` and the help tables print it. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Description(val description: String, val example: String)

/** Marks a command that the shell's `run` lists and runs. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RunCommand

/** Marks a command that the shell's `view` lists and runs. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ViewCommand
