package com.pribeto.webcommunicator

/**
 * IdentifiableMessage represents a single message to the client.
 *
 * @param messageId the identifier for this message
 * @param event the name of the event for the client
 * @param id the identifier used by the client
 * @param message the message being sent to the client
 */
case class IdentifiableMessage(messageId: Int, event: String, id: String, message: String)
