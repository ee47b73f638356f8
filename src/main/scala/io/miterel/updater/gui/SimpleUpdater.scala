/*
 * A JavaFX pane that shows an icon, a status label, a progress bar, a download counter and a
 * Cancel button while a snapshot from the update directory is applied. run starts the update on a
 * daemon thread. Its listener posts progress to the controls through Platform.runLater and hands
 * the shared continue flag back to the updater after each event. Cancel or a confirmed window
 * close clears that flag. The outcome goes into UpdaterResult.code: 10 on cancel, 1 on failure, 11
 * when no snapshot file exists.
 */
package io.miterel.updater.gui

import java.nio.file.{Files, Paths}
import java.util

import com.typesafe.scalalogging.StrictLogging
import io.miterel.updater.UpdaterUtils.UpdaterProgressListener
import io.miterel.updater.{SnapShot, UpdaterUtils, UpdaterResult}
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control._
import javafx.scene.image.ImageView
import javafx.scene.layout.{HBox, Priority, VBox}
import javafx.stage.{Screen, Stage}
import org.apache.commons.lang3.StringUtils

class SimpleUpdater(private[this] val stage: Stage, private[this] val namedParams: util.Map[String, String]) extends HBox with StrictLogging with BaseUpdater {
  /**
   * The flag is volatile because it is written on the FX thread by the button and close handlers
   * and read on the updater thread inside the listener.
   */
  @volatile private var continue = true
  private val progressBar = new ProgressBar()
  private val btn = new Button("Cancel")
  private val label = new Label("Updating ...")
  private val lblDownloadProgress = new Label()

  private def createImageBox(): ImageView = {
    new ImageView(classOf[UpdaterApp].getResource("/upgrade_48.png").toExternalForm)
  }

  private def createButtonContainer(): HBox = {
    val btnLeftContainer = new HBox()
    val btnContainer = new HBox(btnLeftContainer)
    btnLeftContainer.getChildren.add(lblDownloadProgress)
    HBox.setHgrow(btnLeftContainer, Priority.ALWAYS)
    btnContainer.setAlignment(Pos.TOP_RIGHT)
    btnContainer.getChildren.add(btn)
    btnContainer.setStyle("-fx-padding: 10 0 0 0")
    btnContainer
  }

  private def createUpdateProgressBox(): VBox = {
    val primaryScreenBounds = Screen.getPrimary.getVisualBounds

    progressBar.setMaxWidth(Double.MaxValue)
    lblDownloadProgress.setText("1/1")
    val progressBox = new VBox(label, progressBar, createButtonContainer())
    progressBox.setAlignment(Pos.TOP_LEFT)
    // The width is a sixth of the primary screen's usable width, but at least 200. A
    // 1920-pixel-wide screen gives 320.
    progressBox.setMinWidth(Math.max(200, primaryScreenBounds.getWidth / 6))
    progressBox.setFillWidth(true)
    progressBox.setStyle("-fx-padding: 0 0 0 10;")
    progressBox
  }

  override def buildContent(): Unit = {
    this.setStyle("-fx-padding: 10;")
    // Choosing OK clears the flag, sets code 10 and lets the window close. Any other choice
    // consumes the event, so the window stays open.
    stage.setOnCloseRequest(r => {
      val alert = new Alert(Alert.AlertType.CONFIRMATION, null, ButtonType.OK, ButtonType.CANCEL)
      alert.setHeaderText(UpdaterUtils.exitUpdaterMessage)
      alert.initOwner(stage)
      alert.showAndWait().ifPresent(_ match {
        case ButtonType.OK =>
          continue = false
          // result code for an update cancelled by the user
          UpdaterResult.code = 10
        case _ => r.consume()
      })
    })
    stage.setTitle("Vendor Updater")
    stage.setResizable(false)
    buildAppIcon(stage)
    this.getChildren.addAll(createImageBox(), createUpdateProgressBox())

    btn.setOnAction(event => {
      continue = false
      // The button disables itself so the cancel code is set from one click.
      btn.setDisable(true)
      // result code for an update cancelled by the user
      UpdaterResult.code = 10
    })
  }

  override def run(): Unit = {
    val targetDir = namedParams.get("appDir")
    val updaterDir = namedParams.get("updateDir")
    // Matching is case-insensitive and by suffix. A missing parameter is null, which StringUtils
    // treats as no match, so keepUpdate is false.
    val keepUpdate = StringUtils.endsWithIgnoreCase(namedParams.get("keepUpdate"), "true")

    val listener = new UpdaterProgressListener {
      private var lastUpdateTime = System.currentTimeMillis()
      override def progressChanged(event: UpdaterUtils.UpdaterEvent): Boolean = {
        Platform.runLater(() => {
          // Progress arrives as a percentage and the bar takes 0..1, so 45 becomes 0.45.
          progressBar.progressProperty().set(event.progress.doubleValue() / 100)
          label.setText(event.message)
          // The updater decides, event by event, whether cancelling is allowed at that point.
          btn.setDisable(!event.canCancel)
        })

        continue
      }

      override def downloadProgress(event: UpdaterUtils.DownloadEvent): Boolean = {
        val t = System.currentTimeMillis()
        //update one time per 200ms
        if(t - lastUpdateTime > 200) {
          lastUpdateTime = t

          Platform.runLater(() => {
            lblDownloadProgress.setText(s"${toBString(event.downloadedBytes)} / ${toBString(event.totalBytes)}")
          })
        }
        continue
      }
    }
    val snapshotFile = Paths.get(updaterDir).resolve("snapshot.json")
    if(Files.exists(snapshotFile)) {
      val snapShot = SnapShot.fromJsonFile(snapshotFile).get
      val thread = new Thread(() => try {
        runUpdaterForSnapshot(stage, snapShot, targetDir, updaterDir, listener, keepUpdate)
        // The snapshot file is deleted only when keepUpdate is false and the updater returned
        // without throwing.
        if(!keepUpdate) {
          logger.debug(s"Remove snapshot file: ${snapshotFile}")
          Files.delete(snapshotFile)
        }
        Platform.runLater(() => stage.close())
      } catch {
        case ex: Throwable =>
          logger.error(ex.getLocalizedMessage, ex)
          // result code for a failed update
          UpdaterResult.code = 1
          // Platform.exit makes Application.launch return in UpdaterAppLauncher, which then exits
          // with code 1.
          Platform.exit()
      })
      // As a daemon, the thread does not keep the JVM alive once the FX platform has stopped.
      thread.setDaemon(true)
      thread.start()
    } else {
      logger.warn(s"Snapshot file '$snapshotFile' does not exists, close platform")
      // result code for a missing snapshot file
      UpdaterResult.code = 11
      // Exiting here, before any update starts, leaves code 11 for UpdaterAppLauncher to return.
      Platform.exit()
    }
  }
}
