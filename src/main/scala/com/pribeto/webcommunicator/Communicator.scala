package com.pribeto.webcommunicator

import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

import org.powerscala.concurrent.Time
import org.powerscala.concurrent.Time._
import org.powerscala.event.Listenable
import org.powerscala.json._
import org.powerscala.log.Logging

trait Communicator extends Logging with Listenable {
  private var _lastUpdated = System.currentTimeMillis()
  private val outgoingLock = new ReentrantLock()
  private val incomingLock = new ReentrantLock()
  private var _disposed = false
  private var outgoingCounter = 0
  private var incomingCount = 0
  private var outgoingQueue = Vector.empty[IdentifiableMessage]

  protected[webcommunicator] var communicatorReceiver: CommunicatorReceiver[_] = null
  protected[webcommunicator] var communicatorSender: CommunicatorSender[_] = null

  def id: UUID

  /**
   * Received a message from the remote endpoint.
   *
   * @param event the type of message
   * @param id the unique ID for this message
   * @param message the body of the message itself
   */
  def receive(event: String, id: String, message: String): Unit

  /**
   * Invoked to dispose of this Communicator permanently.
   */
  def dispose() = {
    _disposed = true
  }

  /**
   * Disposed state.
   */
  def disposed = _disposed

  /**
   * Time-out period before an endpoint is expected to be heard from again. Defaults to 30 seconds.
   */
  def timeout: Double = 30.0.seconds

  /**
   * Last time this communicator was updated.
   */
  final def lastUpdated = Time.fromMillis(System.currentTimeMillis() - _lastUpdated)

  /**
   * Invoked internally whenever a connection indicates this communicator is still alive.
   */
  protected[webcommunicator] def updated() = _lastUpdated = System.currentTimeMillis()

  /**
   * Internal communication API to get outgoing messages since the last ID confirmed.
   *
   * @param lastOutgoingId the last outgoing ID received by the receiver.
   * @return messages still to send
   */
  protected[webcommunicator] def outgoing(lastOutgoingId: Int): Seq[IdentifiableMessage] = outgoingSynchronized {
    if (outgoingQueue.nonEmpty) {
      val head = outgoingQueue.head
      if (head.messageId <= lastOutgoingId) {
        outgoingQueue = outgoingQueue.tail
        outgoing(lastOutgoingId)
      } else {
        outgoingQueue
      }
    } else {
      Nil
    }
  }

  /**
   * Internal communication API to send incoming messages to be processed.
   *
   * @param msg the message received.
   */
  protected[webcommunicator] def incoming(msg: IdentifiableMessage) = incomingSynchronized {
    val expected = incomingCount + 1
    if (msg.messageId < expected) {
      error("%s: Invalid incoming id! Expected: %s, Received: %s, Message: %s".format(id, expected, msg.messageId, msg.message))
    } else {
      if (msg.messageId > expected) {
        warn("%s: Skipped an incoming id! Expected: %s, Received: %s, Message: %s".format(id, expected, msg.messageId, msg.message))
      }
      incomingCount = msg.messageId
      receive(msg.event, msg.id, msg.message)
    }
  }

  /**
   * Invoked to allow the communicator to perform actions and updates.
   */
  def update() = try {
    if (communicatorReceiver != null) communicatorReceiver.communicatorUpdating()
    if (communicatorSender != null) communicatorSender.communicatorUpdating()
  } catch {
    case t: Throwable => t.printStackTrace()
  }

  /**
   * Sends the message to the remote endpoint.
   *
   * @param event the type of message being sent
   * @param message the body of the message.
   */
  def send(event: String, message: String) = outgoingSynchronized {
    outgoingCounter += 1
    outgoingQueue = outgoingQueue :+ IdentifiableMessage(outgoingCounter, event, null, message)
    if (communicatorReceiver != null) communicatorReceiver.outgoingEnqueued()
    if (communicatorSender != null) communicatorSender.outgoingEnqueued()
  }

  /**
   * Allows synchronizing on the outgoing queue
   */
  def outgoingSynchronized[T](f: => T) = {
    outgoingLock.lock()
    try {
      f
    } finally {
      outgoingLock.unlock()
    }
  }

  /**
   * Allows synchronizing on the incoming queue
   */
  def incomingSynchronized[T](f: => T) = {
    incomingLock.lock()
    try {
      f
    } finally {
      incomingLock.unlock()
    }
  }
}

trait CommunicatorListener[C <: Communicator] {
  def manager: CommunicatorManager[C]
  var communicator: C

  /**
   * Called by the communicator when the assigned communicator for this listener is switched out.
   */
  def communicatorChanged() = {}

  /**
   * Called by the communicator when a message has been added to the queue to be sent. This can be used to flush the
   * queue quicker without needing to wait for a heartbeat.
   */
  def outgoingEnqueued() = {}

  def communicatorUpdating() = {}
}

trait CommunicatorReceiver[C <: Communicator] extends CommunicatorListener[C] with Logging {
  var lastSentId = 0

  final protected def handle(event: IdentifiableMessage) = event match {
    case IdentifiableMessage(_, "create", _, eventId) => {
      communicator = manager.create(java.util.UUID.fromString(eventId))
      communicator.communicatorReceiver = this
      communicatorChanged()
      true
    }
    case IdentifiableMessage(_, "reconnect", _, json) => {
      val reconnect = parse[Reconnect](json)
      val id = java.util.UUID.fromString(reconnect.uuid)
      lastSentId = reconnect.lastReceiveId
      manager(id) match {
        case Some(c) => {
          communicator = c
          communicator.communicatorReceiver = this
          communicatorChanged()
          true
        }
        case None => {
          debug("*** CommunicatorReceiver.handle - Unsupported reconnect when Communicator not found by id") // TODO: support creating with existing id?
          false
        }
      }
    }
    case e => if (communicator != null) {
      communicator.receive(e.event, e.id, e.message)
      true
    } else {
      debug("Attempting to handle: %s when no communicator is defined! (%s)".format(e, this))
      false
    }
  }
}

case class Event(event: String, id: String, message: String)
case class Reconnect(uuid: String, lastReceiveId: Int)
case class SendEvent(uuid: String, messages: List[IdentifiableMessage])

trait CommunicatorSender[C <: Communicator] extends CommunicatorListener[C] {

}
