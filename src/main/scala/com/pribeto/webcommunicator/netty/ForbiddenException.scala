/*
 * A SecurityException subtype that carries only a message.
 */
package com.pribeto.webcommunicator.netty

class ForbiddenException(message: String) extends SecurityException(message)
