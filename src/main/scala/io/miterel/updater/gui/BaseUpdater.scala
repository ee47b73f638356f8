/*
 * Shared base for the updater panes. It picks the update server address, formats byte counts for
 * display, applies a snapshot through an Updater and sets the window icons. Implementations supply
 * buildContent and run, which UpdaterApp calls before and after showing the stage.
 */
package io.miterel.updater.gui

import io.miterel.updater.UpdaterUtils.UpdaterProgressListener
import io.miterel.updater.{SnapShot, UpdateServer, Updater}
import java.nio.file.Paths
import javafx.scene.image.Image
import javafx.stage.Stage

trait BaseUpdater {
  /**
   * Any value of the system property replaces the default, including an empty one, since only an
   * unset property gives None.
   */
  protected val serverHome: String = Option(System.getProperty("DEBUG_UPDATER_SERVER_ADDRESS")) getOrElse "https://update.vendor.example"
  protected val server: UpdateServer = new UpdateServer(serverHome)

  def buildContent(): Unit

  def run(): Unit

  /**
   * The unit steps mix 1024 and 1000. For example, 2,000,000 exceeds 1,024,000, so the result is
   * 2000000/1024 = 1953, then /1000 = 1, giving "1 Mb". A count of 1024 or less is printed with no
   * unit.
   */
  protected def toBString(n: Long): String = {
    if(n > 1024*1000*1000) {
      s"${n/1024/1000/1000} Gb"
    } else if(n > 1024*1000) {
      s"${n/1024/1000} Mb"
    } else if(n > 1024) {
      s"${n/1024} Kb"
    } else {
      n.toString
    }
  }

  /**
   * This blocks the calling thread until the updater returns, so SimpleUpdater calls it from a
   * background thread.
   */
  protected def runUpdaterForSnapshot(stage: Stage, snapshot: SnapShot, targetDir: String, updaterDir: String, listener: UpdaterProgressListener, keepUpdate: Boolean): Unit =  {
    val updater = new Updater(Paths.get(targetDir), Paths.get(updaterDir))(listener)
    updater(snapshot, keepUpdate)
  }

  /**
   * Seven icon sizes are loaded from the classpath. The Boolean returned is the result of the last
   * add.
   */
  def buildAppIcon(stage: Stage): Boolean = {
    val name = "refresh"
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_16x16.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_24x24.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_32x32.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_48x48.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_64x64.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_128x128.png")))
    stage.getIcons.add(new Image(classOf[UpdaterApp].getResourceAsStream(s"/${name}_256x256.png")))
  }

}
