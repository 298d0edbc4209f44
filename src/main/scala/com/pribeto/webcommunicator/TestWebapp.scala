/*
 * Starts a Netty web server on localhost port 7000 with web sockets turned off, and creates a
 * TestCommunicator for each UUID it is given. The main method binds the address and then registers
 * a root path handler and an anonymous resource. That resource answers only HTTP requests for
 * "/uploader", returning an UploadHandler that prints each form attribute and uploaded file name.
 * For any other message it returns None. TestCommunicator replies to "post" and "chat" events
 * through send and logs when disposed.
 */
package com.pribeto.webcommunicator

import java.util.UUID

import com.pribeto.webcommunicator.netty.communicator.NettyCommunicatorManager
import com.pribeto.webcommunicator.netty.handler.{UploadHandler, RequestHandler, PathHandler}
import com.pribeto.webcommunicator.netty.{NettyWebapp, WebResource, request2URL}
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http.HttpRequest
import org.jboss.netty.handler.codec.http.multipart.{FileUpload, Attribute}

object TestWebapp extends NettyCommunicatorManager[TestCommunicator] {
  override def webSocketEnabled = false

  override protected def instantiate(id: UUID) = new TestCommunicator(id)

  def main(args: Array[String]) {
    bind("localhost", 7000)
    register(PathHandler("/", ""))
    register(new WebResource {
      def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Option[RequestHandler] = event.getMessage match {
        // The path must equal "/uploader" exactly, so "/uploader/" or "/uploader/x" gets None.
        case message: HttpRequest => if (request2URL(message).path == "/uploader") {
          Some(new UploadHandler {
            override def receivedAttribute(attribute: Attribute) = {
              println("Attribute recieved: %s -> %s".format(attribute.getName, attribute.getValue))
            }

            override def receivedFileUpload(upload: FileUpload) = {
              println("File received: %s".format(upload.getFilename))
            }

            override def sendResponse(context: ChannelHandlerContext) = RequestHandler.sendResponse(context)
          })
        } else {
          None
        }
      }
    })
    println("Server started...")
  }
}

class TestCommunicator(val id: UUID) extends Communicator {
  /**
   * Called when a message is received.
   *
   * @param event the event name
   * @param id the unique id
   * @param message the content received
   */
  override def receive(event: String, id: String, message: String) = event match {
    // Any event other than "pre", "post" or "chat" throws a MatchError, as the match has no
    // default case.
    case "pre" => println("%s - Received: %s (%s)".format(this.id, event, message))
    case "post" => {
      println("Received post...sending testResponse!")
      send("testResponse", "Wahoo!")
    }
    // Echoes the chat text reversed, so "abc" is sent back as "cba" under the "chatResponse"
    // event.
    case "chat" => send("chatResponse", message.reverse)
  }

  override def dispose() = {
    // The parent's dispose runs before the farewell line is printed.
    super.dispose()

    println("%s - Argh! I'm dying!!!".format(id))
  }
}
