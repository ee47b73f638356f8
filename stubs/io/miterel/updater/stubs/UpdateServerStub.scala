// Stand-in for the vendor's update server, which can't be had here. It answers the requests that
// io.miterel.updater.UpdateServer makes, computing every answer from a folder of releases laid out
// as <product>/<platform>/<version>/, with the project's own SnapShot.make.
package io.miterel.updater.stubs

import java.io.ByteArrayOutputStream
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.file.{Files, Path, Paths}
import java.util.zip.{GZIPOutputStream, ZipEntry, ZipOutputStream}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.miterel.updater.SnapShot
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FilenameUtils
import play.api.libs.json.{JsObject, Json}

import scala.collection.JavaConverters._

object UpdateServerStub {
  /** Arguments: the releases folder and the port on 127.0.0.1 (0 takes a free one). */
  def main(args: Array[String]): Unit = {
    val server = start(Paths.get(args(0)), args(1).toInt)
    println(s"Update server stand-in at http://127.0.0.1:${server.getAddress.getPort}")
  }

  def start(releases: Path, port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/api/", (exchange: HttpExchange) => respond(exchange, releases))
    server.start()
    server
  }

  /** The folder's files zipped, with no directory entries. */
  def zip(dir: Path): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ZipOutputStream(bytes)
    for (p <- Files.walk(dir).iterator().asScala if Files.isRegularFile(p)) {
      val entry = new ZipEntry(FilenameUtils.separatorsToUnix(dir.relativize(p).toString))
      entry.setTime(Files.getLastModifiedTime(p).toMillis)
      out.putNextEntry(entry)
      Files.copy(p, out)
      out.closeEntry()
    }
    out.close()
    bytes.toByteArray
  }

  /** The newest release of product/platform and its number among them, oldest first. */
  private def lastRelease(releases: Path, product: String, platform: String): Option[(Path, Int)] = {
    val dir = releases.resolve(product).resolve(platform)
    if (!Files.isDirectory(dir)) None else {
      val versions = Files.list(dir).iterator().asScala.filter(Files.isDirectory(_)).toList
        .sortBy(_.getFileName.toString.split("\\D+").filter(_.nonEmpty).map(_.toInt).toIterable)
      versions.lastOption.map(_ -> versions.size)
    }
  }

  private def snapshot(release: Path, product: String, platform: String, version: String): SnapShot = {
    val base = s"/files/$product/$platform/$version/"
    val shot = SnapShot.make(release, product, version, Seq("glob:**/jre/**"))(p =>
      Seq(base + FilenameUtils.separatorsToUnix(release.relativize(p).toString)))
    if (shot.jreVersion.isEmpty) shot.copy(platform = platform) else {
      val jre = zip(release.resolve("jre"))
      shot.copy(platform = platform, jrePackedSize = jre.length, jrePackedSha512 = DigestUtils.sha512Hex(jre),
        remoteJre = Seq(s"/jre/$product/$platform/$version.zip"))
    }
  }

  private def answer(releases: Path, path: String, query: Map[String, String]): (Int, Array[Byte]) = {
    def json(o: JsObject) = 200 -> Json.stringify(o).getBytes("UTF-8")
    val product = query.getOrElse("product", "")
    val platform = query.getOrElse("platform", "")
    lazy val last = lastRelease(releases, product, platform)
    path match {
      case "/snapshot/last" | "/build/last" if last.isEmpty =>
        json(Json.obj("Status" -> "Error", "Message" -> s"No release of $product for $platform"))
      case "/snapshot/last" =>
        val (release, _) = last.get
        val shot = snapshot(release, product, platform, release.getFileName.toString)
        json(Json.obj("Status" -> "OK", "Snapshot" -> SnapShot.toJson(shot)))
      case "/build/last" =>
        val (release, build) = last.get
        val date = Files.getLastModifiedTime(release).toMillis
        json(Json.obj("Status" -> "OK", "Version" -> release.getFileName.toString, "Build" -> build,
          "Date" -> date, "SnapshotDate" -> date))
      case _ if path.startsWith("/files/") && Files.isRegularFile(releases.resolve(path.stripPrefix("/files/"))) =>
        200 -> Files.readAllBytes(releases.resolve(path.stripPrefix("/files/")))
      case _ if path.startsWith("/jre/") && path.endsWith(".zip") =>
        val release = releases.resolve(path.stripPrefix("/jre/").stripSuffix(".zip"))
        if (Files.isDirectory(release.resolve("jre"))) 200 -> zip(release.resolve("jre")) else 404 -> Array.emptyByteArray
      case _ => 404 -> Array.emptyByteArray
    }
  }

  private def respond(exchange: HttpExchange, releases: Path): Unit = {
    val uri = exchange.getRequestURI
    val query = Option(uri.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8")
    }.toMap
    val (status, plain) = answer(releases, uri.getPath.stripPrefix("/api"), query)
    // Like a web server, it compresses the answer for a client that accepts gzip.
    val gzip = plain.nonEmpty && Option(exchange.getRequestHeaders.getFirst("Accept-Encoding")).exists(_.contains("gzip"))
    val body = if (!gzip) plain else {
      exchange.getResponseHeaders.set("Content-Encoding", "gzip")
      val bytes = new ByteArrayOutputStream()
      val out = new GZIPOutputStream(bytes)
      out.write(plain)
      out.close()
      bytes.toByteArray
    }
    exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    if (body.nonEmpty) exchange.getResponseBody.write(body)
    exchange.close()
  }
}
