package io.miterel.updater.gui

import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.TimeUnit

import io.miterel.updater.SnapShot
import io.miterel.updater.TestFiles._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdaterAppTest {
  @TempDir var tmp: Path = _

  /** Starts the window as an installed application does, in a java process of its own, and gives its exit status. */
  private def launch(properties: Seq[String], params: String*): Int = {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val command = Seq(java, "-Dprism.order=sw") ++ properties ++
      Seq("-cp", System.getProperty("java.class.path"), "io.miterel.updater.gui.UpdaterAppLauncher") ++ params
    val log = tmp.resolve("window.log").toFile
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(log).start()
    if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
    print(new String(Files.readAllBytes(log.toPath)))
    process.waitFor()
  }

  @Test def updaterWindowBringsAppDirToTheSnapshot(): Unit = {
    val published = dir(tmp, "published", "main.txt" -> "v2", "sub/new.txt" -> "new", "same.txt" -> "same")
    val app = dir(tmp, "app", "main.txt" -> "v1", "same.txt" -> "same", "gone.txt" -> "gone")
    val update = dir(tmp, "update", "snapshot.json" -> SnapShot.toJson(SnapShot.make(published)(p => Seq(p.toUri.toString))))
    assertEquals(0, launch(Nil, s"--appDir=$app", s"--updateDir=$update"))
    assertEquals(SnapShot.make(published)(_ => Nil), SnapShot.make(app)(_ => Nil))
    assertFalse(Files.exists(update.resolve("snapshot.json")))
  }

  @Test def updaterWindowWithoutSnapshotExitsWith11(): Unit =
    assertEquals(11, launch(Nil, s"--appDir=${dir(tmp, "app")}", s"--updateDir=${dir(tmp, "update")}"))
}
