/*
 * Accumulates strings and writes them to a Netty channel as charset-encoded bytes once a size
 * threshold is reached, or on flush.
 */
package com.pribeto.webcommunicator.netty

import java.nio.charset.Charset

import org.jboss.netty.buffer.ChannelBuffers
import org.jboss.netty.channel.{ChannelFuture, Channel}
import org.jboss.netty.util.CharsetUtil

class ChannelStringWriter(channel: Channel, buffer: Int = 512, charset: Charset = CharsetUtil.UTF_8) {
  private val b = new StringBuilder
  private var writeFuture: ChannelFuture = null

  def write(s: String) = {
    b.append(s)
    // The threshold counts chars, not bytes: writing 300 chars and then 300 more flushes all 600
    // in a single write.
    if (b.length >= buffer) {
      flush()
    }
  }

  def flush() = if (b.length > 0) {
    writeFuture = channel.write(ChannelBuffers.wrappedBuffer(b.toString().getBytes(charset)))
    b.clear()
  }

  /**
   * Returns null if nothing was ever written.
   */
  def finish() = {
    flush()
    writeFuture
  }
}
