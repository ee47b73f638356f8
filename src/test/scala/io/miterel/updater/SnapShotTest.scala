/*
 * Checks SnapShot as a description of a folder. make lists each file with its SHA-512, size and
 * remote URLs and skips ignored patterns, and the result survives a round trip through JSON.
 * Well-formed JSON of the wrong shape fails with JsonErrors, and difference sorts the items of two
 * snapshots into removed, updated and added.
 */
package io.miterel.updater

import java.nio.file.{Files, Path}

import io.miterel.updater.TestFiles._
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SnapShotTest {
  @TempDir var tmp: Path = _

  @Test def makeDescribesTheFolderAndSurvivesJson(): Unit = {
    // The regex drops unins000.dat and the glob drops the whole jre folder, so only a.txt and
    // sub/b.txt become items, while jre/release still gives the JRE version.
    val app = dir(tmp, "app", "a.txt" -> "a", "sub/b.txt" -> "bb", "unins000.dat" -> "x", jreRelease("17.0.1"))
    val shot = SnapShot.make(app, "ws_pro", "1.0", Seq("regex:^.+unins\\d+\\..+", "glob:**/jre/**"))(
      p => Seq("http://host/" + p.getFileName))
    assertEquals(Seq("a.txt", "sub/b.txt"), shot.items.map(_.path))
    // The URL function gets each file's path and builds the remote from its file name, and the
    // size 2 is the byte count of "bb".
    assertEquals(SnapItem("sub/b.txt", DigestUtils.sha512Hex("bb"), 2, Seq("http://host/b.txt")), shot.items(1))
    assertEquals(SnapShot.platform + "_17.0.1_bejkud", shot.jreVersion)
    assertEquals(shot, SnapShot.fromJson(SnapShot.toJson(shot)).get)
  }

  @Test def invalidJsonContentGivesJsonErrors(): Unit = {
    val file = Files.write(tmp.resolve("snapshot.json"), "{\"product\": 1}".getBytes)
    assertTrue(SnapShot.fromJsonFile(file).failed.get.isInstanceOf[SnapShot.JsonErrors])
  }

  @Test def differenceSplitsRemovedUpdatedAndAdded(): Unit = {
    def shot(items: (String, String)*) = SnapShot("p", "x", "1", items.map { case (p, sha) => SnapItem(p, sha, 1, Nil) }, "")
    // "same" has the same path and hash in both and so appears in no list, while "changed" shows
    // up in toUpdate with the new snapshot's hash "4".
    val diff = SnapShot.difference(shot("gone" -> "1", "same" -> "2", "changed" -> "3"),
      shot("same" -> "2", "changed" -> "4", "new" -> "5"))
    assertEquals(Seq("gone"), diff.toRemove.map(_.path))
    assertEquals(Seq(SnapItem("changed", "4", 1, Nil)), diff.toUpdate)
    assertEquals(Seq("new"), diff.toAdd.map(_.path))
  }
}
