/*
 * Brings an installed application directory in line with a target snapshot. It compares the
 * directory against the snapshot and downloads only the files that don't match into a staging
 * directory, plus a zipped runtime when the runtime version differs. It then deletes, replaces and
 * adds files in the target and unpacks the runtime. apply runs downloadData, which runs
 * calcItemsToDownload. Progress goes to an optional listener, and its boolean replies decide
 * whether work goes on.
 */
package io.miterel.updater

import java.io._
import java.net.URL
import java.nio.file._

import com.typesafe.scalalogging.StrictLogging
import io.miterel.updater.UpdaterUtils._
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.{FileUtils, FilenameUtils}

import scala.util.{Failure, Success, Try}

/**
 * Downloads are staged under updateDir/v<version>, or directly in updateDir when ignoreVersion is
 * set. ignoreDirs is passed to SnapShot.make when the target is scanned. With the default null
 * listener, every fire method returns true.
 */
class Updater(
               val targetDir: Path,
               val updateDir: Path,
               ignoreVersion: Boolean = false,
               ignoreDirs: Seq[String] = Seq(
                 "glob:**/jre/**",
                 "glob:**/updater/**",
                 "regex:^.+unins\\d+\\..+"
               )
             )
             (implicit val listener: UpdaterProgressListener = null) extends StrictLogging {

  /**
   * These are cumulative percentage marks for the overall progress bar: 10, 60, 65, 70, 80 and 90,
   * with 100 sent on completion.
   */
  val portionToCalculate: Int = 10
  val portionToDownload = 60
  val portionToRemove = portionToDownload + 5
  val portionToUpdate = portionToRemove + 5
  val portionToAdd = portionToUpdate + 10
  val portionToExtractJRE = portionToAdd + 10

  /**
   * The listener's reply is returned, and callers treat it as "keep going". With no listener the
   * answer is true.
   */
  def fireProgressChanged(msg: String, progress: Int, downloadEvent: Boolean, canClose: Boolean): Boolean =
    if (listener != null)
      listener.progressChanged(UpdaterEvent(msg, progress, downloadEvent, canClose))
    else true

  def fireUpdateChanged(totalFiles: Int, totalBytes: Long, processedFiles: Int, downloadedBytes: Long): Boolean = {
    logger.debug(s"Download progress changed, files: $processedFiles/$totalFiles, data: $downloadedBytes/$totalBytes")
    if (listener != null)
      listener.downloadProgress(DownloadEvent(totalFiles, totalBytes, processedFiles, downloadedBytes))
    else true
  }

  case class JREInfo(remote: Seq[String], size: Long, sha512: String)

  /**
   * Returns the removal, update and add difference between the current target and the snapshot,
   * the items that still need fetching, and runtime details only when the two snapshots'
   * jreVersion values differ.
   */
  def calcItemsToDownload(snapshot: SnapShot): (SnapDifference, Seq[SnapItem], Option[JREInfo]) = {
    val updateDirReal = if (ignoreVersion) updateDir else updateDir.resolve(s"v${snapshot.version}")

    if (!Files.exists(targetDir)) {
      Files.createDirectories(targetDir)
      logger.info(s"Target directory created: $targetDir")
    }
    val currentSnapshot = SnapShot.make(targetDir, ignore = ignoreDirs)({ p: Path => Nil })
    val diff = SnapShot.difference(currentSnapshot, snapshot)
    // An item is fetched only when both the target copy and the staged copy are missing or fail
    // the sha512 check. A file staged by an earlier interrupted run that still matches is
    // therefore not fetched again.
    val itemsToDownload: Seq[SnapItem] = snapshot.items.filter {
      snapItem: SnapItem =>
        val updateFile = updateDirReal.resolve(snapItem.path)
        val targetFile = targetDir.resolve(snapItem.path)
        (!Files.exists(targetFile) || (SnapShot.toShaHex(targetFile) != snapItem.sha512)) &&
          (!Files.exists(updateFile) || (SnapShot.toShaHex(updateFile) != snapItem.sha512))
    }
    val jreInfo = if (currentSnapshot.jreVersion != snapshot.jreVersion)
      Some(JREInfo(snapshot.remoteJre, snapshot.jrePackedSize, snapshot.jrePackedSha512))
    else None
    (diff, itemsToDownload, jreInfo)
  }

  def downloadData(snapshot: SnapShot): (SnapDifference, Option[Path]) = {
    logger.debug(s"Download data for: ${snapshot.product}")
    if (!Files.exists(targetDir)) {
      Files.createDirectories(targetDir)
      logger.info(s"Target directory created: $targetDir")
    }
    val updateDirReal = if (ignoreVersion) updateDir else updateDir.resolve(s"v${snapshot.version}")
    // continue holds the listener's latest reply. Once it is false, no further download is
    // started, though any download already running finishes.
    var continue = fireProgressChanged("Calculating changes...", portionToCalculate, false, true)
    val (diff, itemsToDownload, jreToDownload) = calcItemsToDownload(snapshot)

    // These totals are vars because the runtime zip is added to them later if it has to be
    // fetched.
    var bytesToDownload: Long = itemsToDownload.foldLeft(0L)((b, a) => b + a.size)
    var filesToDownload: Int = itemsToDownload.length
    var filesProcessed: Int = 0
    @volatile var bytesDownloaded: Long = 0
    var downloadMessage: Option[String] = None

    // Always sends the raw counters. When a message is set, it also sends a scaled percentage and
    // returns that reply instead. For example, 500 of 1000 bytes gives 10 + 0.5 * 50 = 35.
    def updateDownloadProgress(): Boolean = {
      val r = fireUpdateChanged(filesToDownload, bytesToDownload, filesProcessed, bytesDownloaded)
      downloadMessage map {
        s: String => fireProgressChanged(s,
          (portionToCalculate + ((bytesDownloaded.toDouble / bytesToDownload.toDouble) * (portionToDownload - portionToCalculate)))
            .toInt, true, true)
      } getOrElse r
    }

    // A staged file whose hash already matches counts as downloaded and skips the network.
    // Otherwise the file is fetched and then verified. Any exception is logged and reported as
    // false, so the caller moves on to the next URL.
    def downloadFile(updateFile: Path, url: String, sha512: String): Boolean = {
      if (!Files.exists(updateFile.getParent)) {
        logger.info(s"Directory created: ${updateFile.getParent}")
        Files.createDirectories(updateFile.getParent)
      }
      try {
        if (Files.exists(updateFile)) {
          val stream = Files.newInputStream(updateFile)
          val sha512This = try DigestUtils.sha512Hex(stream) finally stream.close()
          if (sha512 == sha512This) {
            logger.debug(s"Files already downloaded: $updateFile")
            bytesDownloaded += Files.size(updateFile)
            true
          }
          else downloadFromUrl(url, updateFile) && verifyDownload(updateFile, sha512)
        }
        else downloadFromUrl(url, updateFile) && verifyDownload(updateFile, sha512)
      } catch {
        case ex: Throwable =>
          logger.info(s"Failed to store resource: $url into the: $updateFile - reason: ${ex.getLocalizedMessage}")
          ex.printStackTrace()
          false
      }
    }

    // A file with a mismatched hash is deleted, so that a retry from another URL or a later run
    // starts from scratch.
    def verifyDownload(updateFile: Path, sha512: String): Boolean = {
      val stream = Files.newInputStream(updateFile)
      val sha512Downloaded = try DigestUtils.sha512Hex(stream) finally stream.close()
      if (sha512 != sha512Downloaded) {
        logger.info(s"Checksum mismatch for downloaded file: $updateFile")
        Files.deleteIfExists(updateFile)
        false
      } else true
    }

    def downloadFromUrl(url: String, updateFile: Path): Boolean = {
      // the callback reports the total size read so far for this file
      var lastSizeReceived = 0
      val dlCallback = new DownloadCallback {
        override def dataRead(size: Int): Unit = {
          // The callback reports the running total, so the difference is added. Reports of 100
          // then 250 add 100 and then 150.
          bytesDownloaded += size - lastSizeReceived
          lastSizeReceived = size
          updateDownloadProgress()
        }
      }
      val downloader = new FileDownloader(new URL(url), updateFile.toFile, dlCallback)
      // A download counts as successful only if FileDownloader reports more than zero bytes.
      downloader.run() > 0L
    }

    // The runtime zip is kept in updateDir/runtime, outside the versioned staging directory.
    // Because stream and hash are lazy, the file is hashed only when it exists.
    val zippedJRE = jreToDownload match {
      case Some(info) =>
        val jreZip = updateDir.resolve(s"runtime/jre_${snapshot.jreVersion}.zip")
        lazy val stream = Files.newInputStream(jreZip)
        lazy val sha512This = try DigestUtils.sha512Hex(stream) finally stream.close()
        if (!Files.exists(jreZip) || sha512This != info.sha512) {
          bytesToDownload += info.size
          filesToDownload += 1
          downloadMessage = Some("Downloading Runtime ...")
          continue = fireProgressChanged(downloadMessage.get, portionToCalculate, true, true)
          updateDownloadProgress()
          // The iterator is lazy, so URLs are tried one at a time, and collectFirst stops at the
          // first good download. When continue turns false, the guard fails and the remaining URLs
          // are skipped. If every attempt fails, the result is None.
          info.remote.iterator.collect {
            case url: String if continue =>
              val r = downloadFile(jreZip, url, info.sha512)
              filesProcessed += 1
              continue = updateDownloadProgress()
              if (r) Some(jreZip) else None
          }.collectFirst { case Some(zip) => zip }
        } else {
          logger.debug(s"Zipped JRE already exists, skip to download: $jreZip")
          Some(jreZip)
        }
      case None =>
        updateDownloadProgress()
        None
    }

    if (continue) {
      itemsToDownload.foreach {
        snapItem: SnapItem =>
          // For each item, find stops at the first URL that returns true. Returning true once
          // cancelled stops the item without trying further URLs.
          snapItem.remote.find {
            url: String =>
              if (continue) {
                val updateFile = updateDirReal.resolve(snapItem.path)
                downloadMessage = Some(s"Downloading: ${
                  FilenameUtils.getName(snapItem.path)
                }")
                val r = downloadFile(updateFile, url, snapItem.sha512)
                filesProcessed += 1
                continue = updateDownloadProgress()
                r
              } else true
          }
      }
      // Clearing the message stops later progress calls from sending percentage events.
      downloadMessage = None
    }
    (diff, zippedJRE)
  }

  /**
   * Steps run in a fixed order: download, remove, prune empty directories, update, add, unpack the
   * runtime, then clear staging. Only the first listener reply can stop the apply phase; later
   * events are sent with canClose false and their replies are ignored.
   */
  def apply(snapshot: SnapShot, keepUpdate: Boolean = false): Unit = {

    val updateDirReal = if (ignoreVersion) updateDir else updateDir.resolve(s"v${snapshot.version}")
    val (diff, zippedJRE) = downloadData(snapshot)

    if (fireProgressChanged("Updating application ...", portionToRemove, false, false)) {
      if (diff.toRemove.nonEmpty)
        fireProgressChanged("Removing unused files ...", portionToRemove, false, false)
      diff.toRemove.foreach {
        a: SnapItem =>
          val path = targetDir.resolve(a.path)
          // Files.delete throws if the file is already gone, which ends apply with the exception.
          Files.delete(path)
          logger.info(s"File removed: $path")
      }
      // remove empty dirs
      Files.walkFileTree(targetDir,
        new SimpleFileVisitor[Path]() {
          // Runs after a directory's children have been handled, so nested empty directories are
          // removed from the bottom up. That includes targetDir itself if nothing is left in it.
          override def postVisitDirectory(dir: Path, exc: IOException): FileVisitResult = {
            if (dir.toFile.listFiles().isEmpty) Files.delete(dir)
            super.postVisitDirectory(dir, exc)
          }
        }
      )

      if (diff.toUpdate.nonEmpty)
        fireProgressChanged("Updating files ...", portionToUpdate, false, false)
      diff.toUpdate.foreach {
        snapItem: SnapItem =>
          val targetFile = targetDir.resolve(snapItem.path)
          val sourceFile = updateDirReal.resolve(snapItem.path)
          // A failure is rethrown, which skips the remaining updates, additions and the runtime
          // step. Files already copied stay in place.
          Try(mv(sourceFile, targetFile, keepUpdate)) match {
            case Success(_) =>
              logger.info(s"File updated: $targetFile")
            case Failure(ex) =>
              logger.info(s"Failed to update file: $targetFile, reason: ${ex.getLocalizedMessage}")
              throw ex
          }
      }
      if (diff.toAdd.nonEmpty)
        fireProgressChanged("Adding files ...", portionToAdd, false, false)
      diff.toAdd.foreach {
        snapItem: SnapItem =>
          val targetFile = targetDir.resolve(snapItem.path)
          val sourceFile = updateDirReal.resolve(snapItem.path)
          Try(mv(sourceFile, targetFile, keepUpdate)) match {
            case Success(_) =>
              logger.info(s"File added: $targetFile")
            case Failure(ex) =>
              ex.printStackTrace()
              logger.info(s"Failed to add file: $targetFile, reason: ${ex.getLocalizedMessage}")
              throw ex
          }
      }
      zippedJRE.foreach {
        zip: Path =>
          fireProgressChanged("Extracting Runtime ...", portionToExtractJRE, false, false)
          val jreDir = targetDir.resolve("jre")
          // The old runtime directory is removed in full before unpacking, so no stale files
          // remain mixed in.
          FileUtils.deleteDirectory(jreDir.toFile)
          logger.info(s"Extract zipped JRE $zip to output directory: $jreDir")
          unpackZipFile(zip, jreDir)
          if (!keepUpdate) {
            logger.info(s"Delete JRE zip: $zip")
            Files.delete(zip)
          }
      }
      fireProgressChanged("Completing upgrade...", 100, false, false)
      if (!keepUpdate && Files.exists(updateDirReal)) {
        logger.info("Clear update dir")
        // cleanDirectory empties the staging directory but keeps the directory itself.
        FileUtils.cleanDirectory(updateDirReal.toFile)
      }
    }
  }

  /**
   * Copies first, so the target is replaced even if the source can't be removed afterwards.
   * Without keepSourceFile, it tries to delete the source.
   */
  private def mv(sourceFile: Path, targetFile: Path, keepSourceFile: Boolean): Unit = {
    val parent = targetFile.getParent
    if (!Files.exists(parent))
      Files.createDirectories(parent)
    Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
    if (!keepSourceFile) {
      logger.debug(s"Move file from: $sourceFile to $targetFile")
      var n = 10
      // The condition makes a delete attempt of its own. With n counting down from 10 to 0, the
      // loop body runs at most 11 times with one-second pauses, then gives up without throwing.
      while (Try(Files.deleteIfExists(sourceFile)).isFailure && n >= 0) {
        val z = Try(Files.deleteIfExists(sourceFile))
        Thread.sleep(1000)
        println(s"Failed to delete: ${Thread.currentThread().getName}:${Thread.currentThread().getId} - ${z.failed.get.getLocalizedMessage}")
        n -= 1
      }

    } else {
      logger.debug(s"Copy  file from: $sourceFile to $targetFile")
    }
  }
}
