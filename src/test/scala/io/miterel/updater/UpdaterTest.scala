/*
 * Drives Updater with snapshots made from local folders whose remote URLs are file: URIs, so no
 * server is needed. Each result is checked by comparing the app folder with the published one
 * through SnapShot.make. The tests cover a full update that removes, replaces and adds files and
 * unpacks a new runtime from a zip. They also cover cancellation by a progress listener, an update
 * with nothing to download, and the refusal of a zip entry that escapes its target.
 */
package io.miterel.updater

import java.io.IOException
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipOutputStream}

import io.miterel.updater.TestFiles._
import io.miterel.updater.UpdaterUtils._
import io.miterel.updater.stubs.UpdateServerStub
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdaterTest {
  @TempDir var tmp: Path = _

  private def published(files: (String, String)*): SnapShot =
    // The jre folder is ignored, so the runtime reaches the app only as the packed zip given
    // through remoteJre.
    SnapShot.make(dir(tmp, "published", files: _*), ignore = Seq("glob:**/jre/**"))(p => Seq(p.toUri.toString))

  /**
   * Empty URL lists make two snapshots equal when their files, hashes, sizes and JRE versions
   * match.
   */
  private def contents(dir: Path): SnapShot = SnapShot.make(dir)(_ => Nil)

  @Test def applyReplacesFilesAndUnpacksAChangedRuntime(): Unit = {
    val app = dir(tmp, "app", "a.txt" -> "old", "gone.txt" -> "gone", jreRelease("17.0.1"))
    val shot = published("a.txt" -> "new", "sub/b.txt" -> "b", jreRelease("17.0.2"), "jre/bin/java" -> "java")
    val jre = Files.write(tmp.resolve("jre.zip"), UpdateServerStub.zip(tmp.resolve("published/jre")))
    new Updater(app, tmp.resolve("update")).apply(shot.copy(jrePackedSize = Files.size(jre),
      jrePackedSha512 = SnapShot.toShaHex(jre), remoteJre = Seq(tmp.resolve("missing.zip").toUri.toString, jre.toUri.toString)))
    // Equality here also requires gone.txt to be removed and the app's jre/release to carry
    // 17.0.2.
    assertEquals(contents(tmp.resolve("published")), contents(app))
  }

  @Test def aListenerAnsweringFalseCancelsTheUpdate(): Unit = {
    val app = dir(tmp, "app", "a.txt" -> "old", "gone.txt" -> "gone")
    val before = contents(app)
    val cancelAfterOneFile = new UpdaterProgressListener {
      var cancelled = false
      override def progressChanged(event: UpdaterEvent): Boolean = !cancelled
      override def downloadProgress(event: DownloadEvent): Boolean = {
        // Once any file has been downloaded, the listener answers false from then on.
        cancelled ||= event.processedFiles > 0
        !cancelled
      }
    }
    new Updater(app, tmp.resolve("update"))(cancelAfterOneFile)(published("a.txt" -> "new", "b.txt" -> "b"))
    assertEquals(before, contents(app))
    // The app stays untouched, and the one download made before the cancel remains in the update
    // folder.
    assertEquals(1, Files.list(tmp.resolve("update/v0.0.0")).count())
  }

  @Test def anUpdateThatDownloadsNothingCompletes(): Unit = {
    val app = dir(tmp, "app", "a.txt" -> "a", "extra.txt" -> "extra")
    // Nothing needs downloading, yet extra.txt must still be removed for the folders to match.
    new Updater(app, tmp.resolve("update")).apply(published("a.txt" -> "a"))
    assertEquals(contents(tmp.resolve("published")), contents(app))
  }

  @Test def unpackRefusesAnEntryOutsideTheTarget(): Unit = {
    val zip = tmp.resolve("evil.zip")
    val out = new ZipOutputStream(Files.newOutputStream(zip))
    out.putNextEntry(new ZipEntry("../evil.txt"))
    out.write('x')
    out.close()
    // The entry "../evil.txt" would resolve outside target, so unpackZipFile throws IOException
    // and writes nothing beside it.
    assertThrows(classOf[IOException], () => unpackZipFile(zip, tmp.resolve("target")))
    assertFalse(Files.exists(tmp.resolve("evil.txt")))
  }
}
