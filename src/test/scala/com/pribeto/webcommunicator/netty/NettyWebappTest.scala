/*
 * Tests NettyWebapp end to end over a loopback port. JUnit builds a new instance for each test, so
 * every test binds its own webapp on its own free port, and @After disposes of it. Each test
 * registers resources, sends real requests through Http and checks the status and body. It covers
 * serving files from the classpath and from disk, multipart uploads, routing by path, URL and
 * priority, error statuses, and ChannelStringWriter buffering.
 */
package com.pribeto.webcommunicator.netty

import java.io.File
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.Files

import com.pribeto.webcommunicator.Http
import com.pribeto.webcommunicator.netty.handler.{PathHandler, RequestHandler, UploadHandler}
import org.jboss.netty.buffer.ChannelBuffer
import org.jboss.netty.channel.{ChannelHandlerContext, MessageEvent, SimpleChannelDownstreamHandler}
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder
import org.jboss.netty.handler.codec.http.{HttpRequest, HttpResponseStatus}
import org.jboss.netty.handler.codec.http.multipart.{Attribute, FileUpload}
import org.junit.Assert._
import org.junit.{After, Test}
import org.powerscala.Priority

class NettyWebappTest {
  private val port = Http.freePort()
  private val base = "http://localhost:%s".format(port)
  private val webapp = new NettyWebapp
  webapp.bind("localhost", port)

  @After def dispose() = webapp.dispose()

  /**
   * Answers 200 with the given text, so a test can tell from the body which resource won.
   */
  private def answer(text: String): RequestHandler = new RequestHandler {
    def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = {
      RequestHandler.respond(context, HttpResponseStatus.OK, text.getBytes(UTF_8))
    }
  }

  @Test def pathHandlerServesClasspathAndFiles() = {
    val file = File.createTempFile("served", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, "file content".getBytes(UTF_8))
    // The empty base serves from the classpath root. The second base is the temp file's directory
    // with a trailing slash, read from the filesystem.
    webapp.register(PathHandler("/cp/", ""))
    webapp.register(PathHandler("/files/", file.getParent + "/", PathHandler.FileLoading))

    val classFile = getClass.getClassLoader.getResource("com/pribeto/webcommunicator/URL.class")
    // The class file is binary, and ISO-8859-1 lets it round-trip byte for byte.
    assertEquals((200, new String(Files.readAllBytes(new File(classFile.toURI).toPath), ISO_8859_1)), Http.get(base + "/cp/com/pribeto/webcommunicator/URL.class"))
    assertEquals((200, "file content"), Http.get(base + "/files/" + file.getName))
    // The path resolves to an existing class through .., yet the expected answer is 404.
    assertEquals(404, Http.get(base + "/cp/com/../com/pribeto/webcommunicator/URL.class")._1)
    assertEquals(404, Http.get(base + "/cp/unknown.txt")._1)
  }

  @Test def uploadReceivesAttributesAndFilesWholeOrChunked() = {
    var received = List.empty[String]
    webapp.register(URIWebResource("/uploader")(new UploadHandler {
      def receivedAttribute(attribute: Attribute) = received :+= attribute.getName + "=" + attribute.getValue
      def receivedFileUpload(upload: FileUpload) = received :+= upload.getFilename + ":" + upload.length
      def sendResponse(context: ChannelHandlerContext) = RequestHandler.sendResponse(context)
    }))
    // The larger body is more than the decoder's chunk size, so it arrives in chunks
    for (size <- List(10, 100000)) {
      received = Nil
      // A multipart body with boundary b, holding one text field and one file of size x
      // characters. Example: size 10 yields name=value, then some.txt:10.
      val body = "--b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nvalue\r\n" +
        "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"some.txt\"\r\nContent-Type: text/plain\r\n\r\n" +
        "x" * size + "\r\n--b--\r\n"
      assertEquals(200, Http.post(base + "/uploader", body, "multipart/form-data; boundary=b")._1)
      // Attribute and file arrive once each and in body order, whether the body came whole or
      // chunked.
      assertEquals(List("name=value", "some.txt:" + size), received)
    }
  }

  @Test def resourcesRouteByPathUrlAndPriority() = {
    // /uri/high also matches this regex, but the priority-1 resource below is asked first.
    webapp.register(URIWebResource("/uri/.*")(answer("uri")))
    // Matches any path whose query is exactly matcher.
    webapp.register(URLWebResource(answer("url matcher"))(url => url.query == "matcher"))
    // The regex runs over the whole URL, including host and port, so /url matches only with a
    // query.
    webapp.register(URLWebResource("http://localhost:%s/url\\?.*".format(port), answer("url regex")))
    webapp.register(URLResource("/resource", "com/pribeto/webcommunicator/URL.class"))
    webapp.register(new WebResource {
      override def priority = Priority(1.0)

      def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = {
        if (request2URL(event.getMessage.asInstanceOf[HttpRequest]).path == "/uri/high") Some(answer("high")) else None
      }
    })

    assertEquals((200, "uri"), Http.get(base + "/uri/page"))
    assertEquals((200, "high"), Http.get(base + "/uri/high"))
    assertEquals((200, "url matcher"), Http.get(base + "/any?matcher"))
    assertEquals((200, "url regex"), Http.get(base + "/url?x=1"))
    assertEquals(200, Http.get(base + "/resource")._1)
    // /url has no query, so neither URL resource matches and nothing else does, which gives 404.
    assertEquals(404, Http.get(base + "/url")._1)
  }

  @Test def mutableWebResourceChecksBeforeLoadingAndCreating() = {
    implicit val app: Webapp = webapp
    val resource = new MutableWebResource
    // Expected order, per the assertions: pre-checks first (Bypass gives 404, Handle answers),
    // then the loader, and the creator's handler when the loader returns null.
    resource.matchers += resource.regex("/mutable/.*")
    resource.matchers += resource.urlRegex(".*/other\\?.*")
    resource.preChecks += (request => if (request.getUri.endsWith("bypass")) RequestResult.Bypass else RequestResult.Continue)
    resource.preChecks += (request => if (request.getUri.endsWith("handle")) RequestResult.Handle(answer("handled")) else RequestResult.Continue)
    resource.loader.value = request => if (request.getUri.endsWith("load")) answer("loaded") else null
    resource.creator(answer("created"))
    webapp.register(resource)

    assertEquals((200, "created"), Http.get(base + "/mutable/page"))
    assertEquals((200, "created"), Http.get(base + "/other?x"))
    assertEquals((200, "handled"), Http.get(base + "/mutable/handle"))
    assertEquals((200, "loaded"), Http.get(base + "/mutable/load"))
    assertEquals(404, Http.get(base + "/mutable/bypass")._1)
    // /other lacks the ? that the URL regex requires.
    assertEquals(404, Http.get(base + "/other")._1)
  }

  @Test def failingHandlersAnswerForbiddenAndServerError() = {
    // The throw happens while the request is routed inside NettyWebapp's try: ForbiddenException
    // becomes 403 and anything else becomes 500.
    webapp.register(URIWebResource("/forbidden")(throw new ForbiddenException("forbidden")))
    webapp.register(URIWebResource("/broken")(throw new IllegalStateException("broken")))

    assertEquals(403, Http.get(base + "/forbidden")._1)
    assertEquals(500, Http.get(base + "/broken")._1)
  }

  @Test def channelStringWriterFlushesAtBufferSize() = {
    val embedder = new EncoderEmbedder[ChannelBuffer](new SimpleChannelDownstreamHandler)
    // Buffer size 4. Example: abc (3 chars) is held, de brings it to abcde (5) and it is written
    // as one buffer, and f waits until finish.
    val writer = new ChannelStringWriter(embedder.getPipeline.getChannel, 4)
    writer.write("abc")
    assertEquals(0, embedder.size)
    writer.write("de")
    writer.write("f")
    assertNotNull(writer.finish())
    assertEquals(List("abcde", "f"), embedder.pollAll().toList.map(_.asInstanceOf[ChannelBuffer].toString(UTF_8)))
  }
}
