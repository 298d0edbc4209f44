/*
 * Drives NettyCommunicatorManager through its long-poll and websocket endpoints on a free port.
 * The tests expect a chat of abc to come back as a chatResponse of cba. timeout is 3 seconds, so
 * expiry can be observed within one test.
 */
package com.pribeto.webcommunicator.netty.communicator

import java.net.URI
import java.net.http.WebSocket
import java.util.UUID
import java.util.concurrent.{CompletableFuture, LinkedBlockingQueue, TimeUnit}

import com.pribeto.webcommunicator.{Http, TestCommunicator}
import org.junit.Assert._
import org.junit.{After, Test}

class NettyCommunicatorManagerTest {
  private val port = Http.freePort()
  private val manager = new NettyCommunicatorManager[TestCommunicator] {
    override protected def instantiate(id: UUID) = new TestCommunicator(id) {
      override def timeout = 3.0
    }
  }
  manager.bind("localhost", port)

  @After def dispose() = manager.dispose()

  /**
   * Builds one message as JSON in the same field order the server writes, so responses compare as
   * plain strings.
   */
  private def message(messageId: Int, event: String, text: String) = {
    """{"messageId":%s,"event":"%s","id":null,"message":"%s"}""".format(messageId, event, text)
  }

  private def send(uuid: String, messages: String*) = {
    Http.post("http://localhost:%s/communicator/send".format(port), """{"uuid":"%s","messages":[%s]}""".format(uuid, messages.mkString(",")))._1
  }

  private def receive(uuid: String, lastReceiveId: Int) = {
    Http.post("http://localhost:%s/communicator/receive".format(port), """{"uuid":"%s","lastReceiveId":%s}""".format(uuid, lastReceiveId))
  }

  @Test def longPollingCreatesSendsAndReceives() = {
    val uuid = UUID.randomUUID().toString
    assertEquals(200, send(uuid, message(1, "create", uuid), message(2, "pre", "x"), message(3, "post", ""), message(4, "chat", "abc")))
    // The four messages yield two outgoing ones with ids 1 and 2, and lastReceiveId 0 asks for
    // both.
    assertEquals((200, "[%s,%s]".format(message(1, "testResponse", "Wahoo!"), message(2, "chatResponse", "cba"))), receive(uuid, 0))

    // Confirmed messages don't come again, and a waiting poll answers as soon as the communicator sends
    val poll = CompletableFuture.supplyAsync(() => receive(uuid, 2))
    // Gives the poll time to reach the server and start waiting before the send it should see.
    Thread.sleep(300)
    assertEquals(200, send(uuid, message(5, "chat", "xyz")))
    assertEquals((200, "[%s]".format(message(3, "chatResponse", "zyx"))), poll.get(5, TimeUnit.SECONDS))
  }

  @Test def unknownCommunicatorAndRepeatedMessageIds() = {
    val uuid = UUID.randomUUID().toString
    // Neither endpoint creates a communicator for an unknown uuid.
    assertEquals(404, receive(uuid, 0)._1)
    assertEquals(404, send(uuid, message(1, "chat", "abc")))

    // messageId 2 is repeated but answered once, so only one chatResponse comes back.
    assertEquals(200, send(uuid, message(1, "create", uuid), message(2, "chat", "abc"), message(2, "chat", "abc")))
    assertEquals((200, "[%s]".format(message(1, "chatResponse", "cba"))), receive(uuid, 0))
  }

  @Test def silentCommunicatorExpires() = {
    val uuid = UUID.randomUUID()
    assertEquals(200, send(uuid.toString, message(1, "create", uuid.toString)))
    val communicator = manager(uuid).get
    // 5 s is longer than the 3 s timeout plus the one-second update interval.
    Thread.sleep(5000)
    assertTrue(communicator.disposed)
    assertEquals(None, manager(uuid))
  }

  @Test def webSocketCreatesAndChats(): Unit = {
    val received = new LinkedBlockingQueue[String]
    val socket = Http.client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:%s/communicator/websocket".format(port)), new WebSocket.Listener {
      override def onText(webSocket: WebSocket, data: CharSequence, last: Boolean) = {
        received.add(data.toString)
        webSocket.request(1)
        null
      }
    }).get(5, TimeUnit.SECONDS)
    val uuid = UUID.randomUUID().toString
    // create and chat go as separate text frames, and the reply comes back as a text frame.
    socket.sendText(message(1, "create", uuid), true).get(5, TimeUnit.SECONDS)
    socket.sendText(message(2, "chat", "abc"), true).get(5, TimeUnit.SECONDS)
    assertEquals(message(1, "chatResponse", "cba"), received.poll(5, TimeUnit.SECONDS))
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
  }
}
