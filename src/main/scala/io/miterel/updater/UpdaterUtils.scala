/*
 * Downloads remote resources as text or bytes and unpacks zip archives onto disk, and defines the
 * event types and listener used to report installer progress. loadString and loadFile both go
 * through withRemoteStream, which opens the connection, picks a decompressing stream from the HTTP
 * content encoding, hands it to the caller's function, then closes the stream and disconnects.
 * unpackZipFile routes every entry name through entryTarget, which rejects names that resolve
 * outside the target directory.
 */
package io.miterel.updater

import java.io.{IOException, InputStream}
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.zip.{GZIPInputStream, InflaterInputStream, ZipFile}

import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._

object UpdaterUtils extends StrictLogging {
  val exitWebInstallerMessage = "Are you sure you want to exit MiteRel Installer?"
  val exitUpdaterMessage = "Are you sure you want to exit Updater?"

  case class UpdaterEvent(message: String, progress: Int, isDownload: Boolean, canCancel: Boolean)

  case class DownloadEvent(totalFiles: Int, totalBytes: Long, processedFiles: Int, downloadedBytes: Long)

  trait UpdaterProgressListener {
    def progressChanged(event: UpdaterEvent): Boolean

    def downloadProgress(event: DownloadEvent): Boolean
  }

  def loadString(url: String) = {
    withRemoteStream(url)(IOUtils.toString(_, StandardCharsets.UTF_8))
  }

  def loadFile(url: String): Array[Byte] = {
    withRemoteStream(url)(IOUtils.toByteArray)
  }

  /**
   * The stream is closed once code returns, so code must read everything it needs before
   * returning; handing back the stream or a lazy view of it would leave it unusable.
   */
  def withRemoteStream[T](surl: String)(code: InputStream => T): T = {
    val url = new URL(surl)
    var stream: InputStream = null
    var connection: java.net.URLConnection = null
    try {
      connection = url.openConnection()
      stream = connection match {
        case h: HttpURLConnection =>
          // HTTP connections get timeouts and browser-like request headers
          h.setConnectTimeout(10000)
          h.setReadTimeout(10000)
          h.addRequestProperty("Connection", "keep-alive")
          h.setRequestProperty("Cache-Control", "max-age=0")
          h.setRequestProperty("Upgrade-Insecure-Requests", "1")
          h.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
          h.setRequestProperty("Accept-Encoding", "gzip, deflate")
          // When the server sends no Content-Encoding this is null, which matches neither literal
          // and falls through to the raw stream.
          h.getContentEncoding match {
            case "gzip" => new GZIPInputStream(h.getInputStream)
            case "deflate" => new InflaterInputStream(h.getInputStream)
            case _ => h.getInputStream
          }
        // Non-HTTP URLs, such as file URLs, get their plain stream with no timeouts or headers.
        case c: java.net.URLConnection => c.getInputStream
      }
      code(stream)
    } finally {
      // Both may still be null if opening the connection or its stream threw.
      if (stream != null)
        stream.close()
      if (connection != null)
        connection match {
          case h: HttpURLConnection => h.disconnect()
          case _ =>
        }
    }
  }

  def unpackZipFile(zipFile: Path, targetDir: Path): Unit = {
    val zip = new ZipFile(zipFile.toFile)
    try {
      for (entry <- zip.entries().asScala) {
        if (!entry.isDirectory) {
          val targetFile = entryTarget(targetDir, entry.getName)
          // A zip need not list a file's directories, or list them first, so they are made here.
          // Without options, Files.copy throws if the target exists.
          Files.createDirectories(targetFile.getParent)
          Files.copy(zip.getInputStream(entry), targetFile)
        } else {
          val tdir = entryTarget(targetDir, entry.getName)
          if (!Files.exists(tdir)) {
            Files.createDirectories(tdir)
            logger.info("Directory created: {}", tdir)
          }
        }
      }
    } finally {
      zip.close()
    }
  }

  private def entryTarget(targetDir: Path, name: String): Path = {
    val base = targetDir.toAbsolutePath.normalize()
    // For targetDir out and name ../x the normalized path is out's parent, which fails startsWith,
    // so an IOException is thrown before anything is written.
    if (!base.resolve(name).normalize().startsWith(base))
      throw new IOException("Zip entry is outside of the target directory: " + name)
    targetDir.resolve(name)
  }
}
