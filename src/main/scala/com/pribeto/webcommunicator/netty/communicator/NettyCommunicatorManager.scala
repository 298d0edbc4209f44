/*
 * Carries Communicators over three HTTP endpoints that initialize registers. One long-poll POST
 * feeds incoming messages. A second long-poll POST is held open until outgoing messages exist. An
 * optional websocket carries both directions. BodyHandler gathers a POST body across chunks before
 * it is parsed as JSON. Outgoing queues are read and written only inside outgoingSynchronized, and
 * the waiting sender learns of new messages through the outgoingEnqueued and communicatorUpdating
 * callbacks. A single-threaded scheduler calls update once per second until dispose.
 */
package com.pribeto.webcommunicator.netty.communicator

import java.util.UUID
import java.util.concurrent.{Executors, TimeUnit}

import com.pribeto.webcommunicator._
import com.pribeto.webcommunicator.netty.{NettyWebapp, URIWebResource}
import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.buffer.ChannelBuffers
import org.jboss.netty.channel.{Channel, ChannelHandlerContext, MessageEvent}
import org.jboss.netty.handler.codec.http._
import org.jboss.netty.handler.codec.http.websocketx._
import org.jboss.netty.util.CharsetUtil
import org.powerscala.concurrent.Time
import org.powerscala.json._

/**
 * NettyCommunicatorManager serves Communicators to clients over long polling (/communicator/send and
 * /communicator/receive) and, when webSocketEnabled, over a websocket (/communicator/websocket).
 */
abstract class NettyCommunicatorManager[C <: Communicator] extends NettyWebapp with CommunicatorManager[C] {
  /**
   * A single thread, so update runs never overlap; it is stopped in dispose.
   */
  private val updater = Executors.newSingleThreadScheduledExecutor()

  /**
   * When overridden to false, the websocket path is never registered.
   */
  def webSocketEnabled = true

  /**
   * Called once, from the first bind, so the endpoints and the expiry timer exist before any
   * connection is accepted.
   */
  override def initialize() = {
    super.initialize()
    // Named from the client's side: /send carries client messages in through LongPollReceiver, and
    // /receive is the poll that LongPollSender answers.
    register(URIWebResource("/communicator/send")(new LongPollReceiver(this)))
    register(URIWebResource("/communicator/receive")(new LongPollSender(this)))
    if (webSocketEnabled) {
      register(URIWebResource("/communicator/websocket")(new WebSocketReceiver(this)))
    }
    // Expires the communicators not heard from within their timeout
    updater.scheduleAtFixedRate(() => update(), 1, 1, TimeUnit.SECONDS)
  }

  override def dispose() = {
    // Stops the expiry timer, then lets NettyWebapp close the channels and release the thread
    // pools.
    updater.shutdown()
    super.dispose()
  }
}

/**
 * Collects the body of a request, chunked or not, and hands it on once it is complete.
 */
trait BodyHandler extends RequestHandler {
  /**
   * Accumulates every piece of the body until the last one arrives.
   */
  private val body = ChannelBuffers.dynamicBuffer()

  def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Unit = {
    // A request that isn't chunked carries its whole body and is last at once. A chunked one
    // carries no body itself, and the body follows in HttpChunks until isLast.
    val (content, last) = event.getMessage match {
      case request: HttpRequest => (request.getContent, !request.isChunked)
      case chunk: HttpChunk => (chunk.getContent, chunk.isLast)
    }
    body.writeBytes(content)
    // Example: a chunked request followed by chunks of 8 KB, 8 KB and 1 KB (the last) calls
    // received once with all 17 KB decoded as UTF-8.
    if (last) {
      received(context, body.toString(CharsetUtil.UTF_8))
    }
  }

  def received(context: ChannelHandlerContext, body: String): Unit
}

/**
 * Receives a SendEvent; answers 200 when every message was handled, else 404.
 */
class LongPollReceiver[C <: Communicator](val manager: NettyCommunicatorManager[C]) extends CommunicatorReceiver[C] with BodyHandler {
  /**
   * Set only when the sent uuid names a live communicator.
   */
  var communicator: C = _

  def received(context: ChannelHandlerContext, body: String) = {
    // A body that isn't a SendEvent, or a uuid that isn't a UUID, throws here, and NettyWebapp
    // answers that with 500.
    val sendEvent = parse[SendEvent](body)
    manager(UUID.fromString(sendEvent.uuid)).foreach { c =>
      communicator = c
      // Each send marks the communicator updated, which holds off its expiry.
      c.updated()
    }
    val handled = sendEvent.messages.map {
      // create and reconnect go to handle, as does every message when no communicator exists; the
      // others go straight to the communicator and count as handled. The tests expect 404 for a
      // chat sent to an unknown uuid.
      case msg if msg.event == "create" || msg.event == "reconnect" || communicator == null => handle(msg)
      case msg => {
        communicator.incoming(msg)
        true
      }
    }
    // forall of an empty list is true, so a send with no messages answers 200.
    RequestHandler.respond(context, if (handled.forall(h => h)) HttpResponseStatus.OK else HttpResponseStatus.NOT_FOUND)
  }
}

/**
 * Answers a Reconnect with the messages newer than its lastReceiveId: at once if there are any, else as soon as one
 * is sent, or with none once half the communicator's timeout has passed.
 */
class LongPollSender[C <: Communicator](val manager: NettyCommunicatorManager[C]) extends CommunicatorSender[C] with BodyHandler {
  var communicator: C = _
  /**
   * Kept so the answer can be written later, from whichever thread enqueues or updates.
   */
  private var context: ChannelHandlerContext = _
  /**
   * Messages newer than this id are still owed to the client.
   */
  private var lastReceiveId = 0
  /**
   * Start of the poll in milliseconds; half the timeout is measured from here.
   */
  private var started = 0L
  /**
   * Allows only one response per poll, however many callbacks fire.
   */
  private var answered = false

  def received(context: ChannelHandlerContext, body: String) = {
    val reconnect = parse[Reconnect](body)
    manager(UUID.fromString(reconnect.uuid)) match {
      // Becoming the communicatorSender and checking the queue happen under one lock, so a message
      // enqueued meanwhile is either seen here or announced through outgoingEnqueued afterwards.
      case Some(c) => c.outgoingSynchronized {
        this.context = context
        lastReceiveId = reconnect.lastReceiveId
        started = System.currentTimeMillis()
        communicator = c
        c.updated()
        c.communicatorSender = this
        // Answers at once only when something is owed; otherwise the response stays pending.
        if (c.outgoing(lastReceiveId).nonEmpty) {
          answer()
        }
      }
      case None => RequestHandler.respond(context, HttpResponseStatus.NOT_FOUND)
    }
  }

  override def outgoingEnqueued() = answer()

  /**
   * Example: with a 3 s timeout, the first update after 1.5 s answers the poll, even with an empty
   * list.
   */
  override def communicatorUpdating() = if (Time.fromMillis(System.currentTimeMillis() - started) >= communicator.timeout / 2) {
    answer()
  }

  private def answer() = communicator.outgoingSynchronized {
    if (!answered) {
      answered = true
      // Unhooks only itself, so a newer poll that has already become the sender stays in place.
      if (communicator.communicatorSender eq this) {
        communicator.communicatorSender = null
      }
      // The queue is read again here, so every message enqueued up to this moment is included.
      val json = generate(communicator.outgoing(lastReceiveId))
      RequestHandler.respond(context, HttpResponseStatus.OK, json.getBytes(CharsetUtil.UTF_8), "application/json")
    }
  }
}

/**
 * Takes each text frame as an IdentifiableMessage and writes every outgoing message as one.
 */
class WebSocketReceiver[C <: Communicator](val manager: NettyCommunicatorManager[C]) extends CommunicatorReceiver[C] with RequestHandler {
  var communicator: C = _
  private var channel: Channel = _
  /**
   * Kept from the upgrade request so that a later close frame is answered by the same handshaker.
   */
  private var handshaker: WebSocketServerHandshaker = _

  def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Unit = event.getMessage match {
    case request: HttpRequest => {
      channel = context.getChannel
      // The websocket location is rebuilt from the Host header and the URI, with no subprotocols
      // and no extensions.
      val factory = new WebSocketServerHandshakerFactory("ws://%s%s".format(HttpHeaders.getHost(request), request.getUri), null, false)
      handshaker = factory.newHandshaker(request)
      // A null handshaker means the client's websocket version isn't supported.
      if (handshaker == null) {
        factory.sendUnsupportedWebSocketVersionResponse(channel)
      } else {
        handshaker.handshake(channel, request)
      }
    }
    case frame: CloseWebSocketFrame => handshaker.close(channel, frame)
    case frame: TextWebSocketFrame => handle(parse[IdentifiableMessage](frame.getText))
  }

  /**
   * Once the socket is attached to a communicator, whatever is already queued is sent.
   */
  override def communicatorChanged() = flush()

  override def outgoingEnqueued() = flush()

  // An open socket keeps its communicator alive
  override def communicatorUpdating() = if (channel.isOpen) {
    // Renews the communicator on each update, so it doesn't expire while the socket stays open.
    communicator.updated()
  }

  private def flush() = communicator.outgoingSynchronized {
    communicator.outgoing(lastSentId).foreach { msg =>
      channel.write(new TextWebSocketFrame(generate(msg)))
      // lastSentId advances with each message written, so the next flush sends only newer ones.
      lastSentId = msg.messageId
    }
  }
}
