package com.r3.corda.networkmanage.common.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** What the operator reads on the console while a service starts, migrates or fails. */
val consoleLogger: Logger = LoggerFactory.getLogger("Console")

val logger: Logger = LoggerFactory.getLogger("NetworkManagement")
