/*
 * Starts UpdaterAppLauncher in a java process of its own and checks its exit status against the
 * codes in UpdaterResult, along with the app and update folders afterwards. A snapshot.json in the
 * update folder drives an ordinary update. --webInstall=true instead asks the server named by
 * DEBUG_UPDATER_SERVER_ADDRESS for the last release. Snapshots made with empty URL lists compare
 * the folders by content alone.
 */
package io.miterel.updater.gui

import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.TimeUnit

import io.miterel.updater.SnapShot
import io.miterel.updater.TestFiles._
import io.miterel.updater.stubs.UpdateServerStub
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdaterAppTest {
  @TempDir var tmp: Path = _

  /** Starts the window as an installed application does, in a java process of its own, and gives its exit status. */
  private def launch(properties: Seq[String], params: String*): Int = {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    // The child uses the tests' own java and classpath, and prism.order=sw selects JavaFX software
    // rendering.
    val command = Seq(java, "-Dprism.order=sw") ++ properties ++
      Seq("-cp", System.getProperty("java.class.path"), "io.miterel.updater.gui.UpdaterAppLauncher") ++ params
    val log = tmp.resolve("window.log").toFile
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(log).start()
    // A hung window is killed after two minutes, and the waitFor below then returns the killed
    // process's exit status.
    if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
    // The log is printed so the window's output shows up with the test's output.
    print(new String(Files.readAllBytes(log.toPath)))
    process.waitFor()
  }

  @Test def updaterWindowBringsAppDirToTheSnapshot(): Unit = {
    val published = dir(tmp, "published", "main.txt" -> "v2", "sub/new.txt" -> "new", "same.txt" -> "same")
    val app = dir(tmp, "app", "main.txt" -> "v1", "same.txt" -> "same", "gone.txt" -> "gone")
    val update = dir(tmp, "update", "snapshot.json" -> SnapShot.toJson(SnapShot.make(published)(p => Seq(p.toUri.toString))))
    assertEquals(0, launch(Nil, s"--appDir=$app", s"--updateDir=$update"))
    assertEquals(SnapShot.make(published)(_ => Nil), SnapShot.make(app)(_ => Nil))
    // A successful update deletes snapshot.json.
    assertFalse(Files.exists(update.resolve("snapshot.json")))
  }

  @Test def updaterWindowWithoutSnapshotExitsWith11(): Unit =
    assertEquals(11, launch(Nil, s"--appDir=${dir(tmp, "app")}", s"--updateDir=${dir(tmp, "update")}"))

  @Test def aFailureEndsTheWindowWith1(): Unit = {
    val stopped = UpdateServerStub.start(tmp, 0)
    // A server started and stopped at once leaves a port where nothing answers, so the web install
    // cannot reach any server.
    stopped.stop(0)
    def webInstall(app: Path) = launch(Seq(s"-DDEBUG_UPDATER_SERVER_ADDRESS=http://127.0.0.1:${stopped.getAddress.getPort}"),
      "--webInstall=true", s"--appDir=$app", s"--updateDir=${tmp.resolve("update")}")
    assertEquals(1, webInstall(dir(tmp, "no edition")))
    assertEquals(1, webInstall(dir(tmp, "MiteRel Professional")))
    val shot = SnapShot.make(dir(tmp, "published", "a.txt" -> "a"))(_ => Seq(tmp.resolve("missing.txt").toUri.toString))
    val update = dir(tmp, "update", "snapshot.json" -> SnapShot.toJson(shot))
    // The snapshot's only URL names a missing file, so the download fails with status 1 and
    // snapshot.json is kept.
    assertEquals(1, launch(Nil, s"--appDir=${dir(tmp, "app")}", s"--updateDir=$update"))
    assertTrue(Files.exists(update.resolve("snapshot.json")))
  }

  @Test def webInstallerInstallsTheLastRelease(): Unit = {
    val release = dir(tmp, "releases/ws_pro/win64/1.2.0", "app.txt" -> "app", jreRelease("17.0.2"), "jre/bin/java" -> "java")
    val app = dir(tmp, "MiteRel Professional", "install.me" -> "")
    val server = UpdateServerStub.start(tmp.resolve("releases"), 0)
    try assertEquals(0, launch(Seq(s"-DDEBUG_UPDATER_SERVER_ADDRESS=http://127.0.0.1:${server.getAddress.getPort}"),
      "--webInstall=true", s"--appDir=$app", s"--updateDir=${tmp.resolve("update")}"))
    finally server.stop(0)
    assertEquals(SnapShot.make(release)(_ => Nil), SnapShot.make(app)(_ => Nil))
    // install.me is not in the release, so the install must remove it for the folders to match.
    assertFalse(Files.exists(app.resolve("install.me")))
  }
}
