/*
 * Builds and compares manifests of an application directory. make walks the directory tree, hashes
 * each non-ignored file with SHA-512 and records its relative path, size and the URLs the implicit
 * publisher returns for it, plus a JRE identifier read from jre/release. Snapshots round-trip
 * through Play JSON, and schema errors become Failure(JsonErrors). difference matches two
 * snapshots by path and hash into lists of items to remove, replace or add.
 */
package io.miterel.updater

import java.io.{FileInputStream, FileReader, IOException}
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes
import java.util.Properties

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.SystemUtils

import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._

import scala.collection.mutable
import scala.util.{Failure, Success}

case class SnapItem(path: String, sha512: String, size: Long, remote: Seq[String])

/**
  * Snapshot of application state.
  *
  * @param product        Product ID.
  * @param platform       Platform ID (win32, win64, linux32, linux64, macos64).
  * @param version        Application version.
  * @param items          List of items inside
  * @param jreVersion     Version of the included JRE (can be empty if JRE is not used)
  * @param jrePackedSize  Size of the packed link of JRE
  * @param jrePackedSha512 Sha512 of the packed link of JRE
  * @param remoteJre      List of possible download links
  */
case class SnapShot(product: String, platform: String, version: String, items: Seq[SnapItem], jreVersion: String, jrePackedSize: Long = 0, jrePackedSha512: String = "", remoteJre: Seq[String] = Nil) {
  /**
   * Returns a copy with remoteJre and each item's remote list emptied; paths, hashes and sizes are
   * kept.
   */
  def withoutUrls:SnapShot = {
    copy(
      remoteJre = Nil,
      items = items.map(_.copy(remote = Nil))
    )
  }

  /**
   * Also resets the packed JRE size and hash to their defaults, leaving jreVersion as the only JRE
   * field kept.
   */
  def withoutUrlsAndJREInfo:SnapShot = {
    copy(
      jrePackedSize = 0,
      jrePackedSha512 = "",
      remoteJre = Nil,
      items = items.map(_.copy(remote = Nil))
    )
  }

  override def toString: String = s"SnapShot[product=$product, version=$version, jreVersion=$jreVersion], platform: $platform"
}

case class SnapDifference(toRemove: Seq[SnapItem], toUpdate: Seq[SnapItem], toAdd: Seq[SnapItem]) {
  override def toString = s"SnapDifference[remove=${toRemove.map(_.path).mkString(",")}, update=${toUpdate.map(_.path).mkString(",")}, add=${toAdd.map(_.path).mkString(",")}"
}

object SnapShot {
  case class JsonErrors(errors: Seq[(JsPath, Seq[JsonValidationError])]) extends Throwable

  /**
   * This implicit conversion lets fromJsonFile and fromJson return the JsResult from Json.fromJson
   * as a Try, with its path-indexed errors wrapped in JsonErrors.
   */
  implicit def jsresult2try[A](jsresult: JsResult[A]):scala.util.Try[A] = {
    jsresult.fold(errors => Failure(JsonErrors(errors)), res => Success(res))
  }

  implicit val snapItemFormat = Json.format[SnapItem]
  implicit val snapShotFormat = Json.format[SnapShot]

  def fromJsonFile(path: Path):scala.util.Try[SnapShot] = {
    val stream = Files.newInputStream(path)
    // An unreadable file or malformed JSON throws here instead of producing a Failure; only a
    // shape mismatch in fromJson becomes Failure.
    val json = try Json.parse(stream) finally stream.close()
    Json.fromJson[SnapShot](json)
  }

  def fromJson(str: String):scala.util.Try[SnapShot] = {
    val json = Json.parse(str)
    Json.fromJson[SnapShot](json)
  }

  def toJson(snapshot: SnapShot):String = {
    Json.prettyPrint(Json.toJson(snapshot))
  }

  def toShaHex(path: Path):String = {
    val stream = new FileInputStream(path.toFile)
    try {
      DigestUtils.sha512Hex(stream)
    } finally {
      stream.close()
    }
  }

  def toSnapItem(base: Path, path: Path):SnapItem = toSnapItem(base, path, Nil)

  def toSnapItem(base: Path, path: Path, urls: Seq[String]):SnapItem = {
    // The stored path is relative to base with Unix separators, e.g. base /app and file
    // /app/lib/a.jar give "lib/a.jar", so keys match across platforms.
    SnapItem(FilenameUtils.separatorsToUnix(base.relativize(path).toString), toShaHex(path), Files.size(path), urls)
  }

  def difference(from: SnapShot, to: SnapShot):SnapDifference = {
    // Items are keyed by path, so if a snapshot lists a path twice, the later item wins.
    val fromMap = from.items.map(a => a.path -> a).toMap
    val toMap = to.items.map(a => a.path -> a).toMap
    val toRemove = fromMap.filterKeys(i => !toMap.contains(i))
    // Only paths present in both snapshots with differing sha512 count as updates; size is not
    // compared.
    val toUpdate = toMap.filter { case (path, item) =>
                                  fromMap.get(path).exists(i => i.sha512 != item.sha512)  }
    val toAdd = toMap.filterKeys(i => !fromMap.contains(i))

    SnapDifference(toRemove.values.toSeq, toUpdate.values.toSeq, toAdd.values.toSeq)
  }

  /**
   * Computed once per JVM, e.g. Windows with a 64-bit data model gives "win64"; any other OS
   * throws IllegalStateException on first access.
   */
  lazy val platform: String = {
    val sys =
      if (SystemUtils.IS_OS_WINDOWS) "win" else {
        if (SystemUtils.IS_OS_MAC_OSX) "macos" else {
          if (SystemUtils.IS_OS_LINUX) "linux" else {
            throw new IllegalStateException("Invalid platform")
          }
        }
      }
    sys + System.getProperty("sun.arch.data.model")
  }

  def buildJREVersion(jreDir: Path, platform: String):String = {
    val release = jreDir.resolve("release")
    val props = new Properties()
    val reader = new FileReader(release.toFile)
    try props.load(reader) finally reader.close()
    val jreVersion = props.get("JAVA_VERSION").toString.replace("\"", "")
    val modules = props.get("MODULES").toString.replace("\"", "")
    // Module names are sorted, split on dots with "java" parts dropped, and each part is cut to
    // its first and last character, e.g. "java.base" gives "be" and "jdk.crypto.ec" gives
    // "jkcoec"; the results are concatenated.
    var id = modules.split(" ").sorted.map(s => s.split("\\.").filter(_ != "java").map(t => t.head + "" + t.last).mkString("")).mkString("")
    // An id longer than 100 characters is replaced by its 40-character SHA-1 hex.
    if (id.length > 100) {
      id = DigestUtils.sha1Hex(id)
    }
    val version = jreVersion + "_" + id
    platform + "_" + version
  }

  def make(dir: Path, product: String = "product_id", version: String = "0.0.0", ignore: Seq[String] = Nil)(implicit publisher: Path => Seq[String]):SnapShot = {
    val rootDir = dir
    if (!Files.exists(rootDir)) throw new IOException("The root directory does not exists: " + rootDir)
    val jrePath = rootDir.resolve("jre")
    // jreVersion is the empty string unless both jre and jre/release exist.
    val jreVersion = if (Files.exists(jrePath) && Files.exists(jrePath.resolve("release"))) buildJREVersion(jrePath, platform) else ""

    // Compares paths only, so the TreeSet yields items sorted by path and drops a second entry for
    // the same path.
    implicit val order: Ordering[(Path, Seq[String])] = new Ordering[(Path, Seq[String])] {
      override def compare(x: (Path, Seq[String]), y: (Path, Seq[String])): Int = {
        Ordering[Path].compare(x._1, y._1)
      }
    }
    val buffer = mutable.TreeSet[(Path, Seq[String])]()

    val system = FileSystems.getDefault
    // getPathMatcher needs each pattern in "glob:" or "regex:" form, and matching is against the
    // full visited path, not the path relative to dir.
    val ignorePatterns = ignore.map(ptrn => system.getPathMatcher(ptrn))

    Files.walkFileTree(rootDir, new SimpleFileVisitor[Path]() {
      // Only regular files reach visitFile, so directories are never recorded; publisher runs once
      // for each file that is kept.
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
        val ignored = ignorePatterns.exists(p => p.matches(file))
        if (!ignored)
          buffer += file -> publisher(file)
        super.visitFile(file, attrs)
      }
    })
    SnapShot(product, platform, version, buffer.toSeq.map{case(path, urls) => toSnapItem(rootDir, path, urls)}, jreVersion)
  }
}
