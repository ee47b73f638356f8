/*
 * Streams a URL's content into a file through a channel wrapper that reports the running byte
 * total to a callback after each read that returns data. run opens the URL, creates the file, and
 * has the file channel pull from the wrapper, returning the bytes transferred.
 */
package io.miterel.updater

import java.io.{File, FileOutputStream, IOException}
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.{Channels, ReadableByteChannel}

class CallbackByteChannel(rbc: ReadableByteChannel, var delegate: DownloadCallback)
  extends ReadableByteChannel {
  private var sizeRead: Int = 0

  @throws[IOException]
  override def close(): Unit = rbc.close()

  override def isOpen(): Boolean = rbc.isOpen

  @throws[IOException]
  override def read(bb: ByteBuffer): Int = {
    val n = rbc.read(bb)
    if (n > 0) {
      // The total is cumulative, so reads of 4096 then 1024 bytes report 4096 then 5120.
      sizeRead += n
      delegate.dataRead(sizeRead)
    }
    n
  }
}

class FileDownloader(url: URL, target: File, callback: DownloadCallback) {

  def run(): Long = {
    val stream = url.openStream()
    val channel = Channels.newChannel(stream)
    // If the file cannot be opened, the URL stream is closed here because the finally block below
    // is not yet in force.
    val fos = try new FileOutputStream(target) catch { case ex: IOException => stream.close(); throw ex }
    val rbc = new CallbackByteChannel(channel, callback)
    try {
      // Copies from position 0 until the source is exhausted.
      fos.getChannel.transferFrom(rbc, 0, Long.MaxValue)
    } finally {
      stream.close()
      channel.close()
      fos.close()
      rbc.close()
    }
  }

}

trait DownloadCallback {
  def dataRead(size: Int): Unit
}
