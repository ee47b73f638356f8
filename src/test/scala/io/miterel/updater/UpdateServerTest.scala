/*
 * Runs UpdateServer against the local stub serving release folders from the temp directory. The
 * newest version's snapshot comes back with absolute file URLs, and its files and packed JRE can
 * be downloaded and checked against the snapshot's checksum. getBuild reports the version and
 * build number, and an unknown product gives Left from getBuild and an exception from
 * lastSnapshot.
 */
package io.miterel.updater

import java.nio.file.Path

import io.miterel.updater.TestFiles._
import io.miterel.updater.stubs.UpdateServerStub
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateServerTest {
  @TempDir var tmp: Path = _

  private def withServer(test: (String, UpdateServer) => Unit): Unit = {
    val stub = UpdateServerStub.start(tmp, 0)
    val home = s"http://127.0.0.1:${stub.getAddress.getPort}"
    // The stub stops in finally, so a failed assertion does not leave the port bound.
    try test(home, new UpdateServer(home)) finally stub.stop(0)
  }

  @Test def lastSnapshotAndBuildOfTheNewestRelease(): Unit = {
    dir(tmp, "ws_pro/win64/1.0.0", "a.txt" -> "old")
    dir(tmp, "ws_pro/win64/1.1.0", "a.txt" -> "new", jreRelease("17.0.2"), "jre/bin/java" -> "java")
    withServer { (home, server) =>
      val shot = server.lastSnapshot("ws_pro", "win64")
      // Only 1.1.0's a.txt is an item, because the jre files are packed separately, and its URL
      // comes back prefixed with the server address and /api.
      assertEquals(Seq(Seq(s"$home/api/files/ws_pro/win64/1.1.0/a.txt")), shot.items.map(_.remote))
      assertEquals("new", UpdaterUtils.loadString(shot.items.head.remote.head))
      assertEquals(shot.jrePackedSha512, DigestUtils.sha512Hex(UpdaterUtils.loadFile(shot.remoteJre.head)))
      val Right((version, build, _, _)) = server.getBuild("ws_pro", "win64")
      // Build 2 is the position of 1.1.0 among the two version folders, counted oldest first.
      assertEquals(("1.1.0", 2), (version, build))
    }
  }

  @Test def anUnknownProductIsAnError(): Unit = withServer { (_, server) =>
    assertEquals(Left("No release of ws_x for win64"), server.getBuild("ws_x", "win64"))
    assertThrows(classOf[RuntimeException], () => server.lastSnapshot("ws_x", "win64"))
  }
}
