/*
 * Shows a fixed-size JavaFX installer window that fetches the newest snapshot for this edition and
 * platform, downloads its data and runs the updater on it. At construction, detectAppId reads the
 * edition and platform from appDir. buildContent then lays out the logo and version grid, the
 * title text, the progress bar and the Cancel button. run adds a close-confirmation handler,
 * builds a throttled progress listener and starts a daemon thread for the work, which passes every
 * UI change back through Platform.runLater. The outcome is left in UpdaterResult.code: 10 when the
 * user confirms leaving, 1 on any failure.
 */
package io.miterel.updater.gui

import java.io.{File, FileInputStream}
import java.nio.file.{Files, Paths}
import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import com.typesafe.scalalogging.StrictLogging
import io.miterel.updater.{SnapShot, UpdaterResult, Updater}
import io.miterel.updater.UpdaterUtils._
import javafx.application.Platform
import javafx.geometry.{HPos, Pos}
import javafx.scene.Node
import javafx.scene.control._
import javafx.scene.image.ImageView
import javafx.scene.layout.{GridPane, HBox, Priority, Region, VBox}
import javafx.stage.Stage
import org.apache.commons.lang3.StringUtils

class WebInstaller(stage: Stage, namedParams: java.util.Map[String, String]) extends VBox with StrictLogging with BaseUpdater {
  // Min and max are both pinned to the preferred size, so the parent layout can neither stretch
  // nor shrink the installer.
  setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE)
  setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE)

  private val progressBar = new ProgressBar()
  private val progressLabel = new Label()
  private val downloadedSizeLabel = new Label()
  private val btnCancel = new Button("Cancel")

  /**
   * Both listener callbacks return this flag; the shown code only ever sets it to true.
   */
  private var continue = true

  private val lblBuild = new Label("")
  private val lblVersion = new Label("")
  private val lblDate = new Label("")

  /**
   * Unpadded day, full month name and four-digit year.
   */
  private val dateFormat = new SimpleDateFormat("d MMMM yyyy")

  private val appDir: String = namedParams.get("appDir")
  private val updaterDir: String = namedParams.get("updateDir")
  /**
   * Runs during construction, so an edition that cannot be resolved makes the constructor throw
   * IllegalStateException.
   */
  private val (appId, platform, fullName) = detectAppId(appDir)

  // Only an OK answer sets the exit code and closes the stage; Cancel or dismissing the alert
  // leaves the install running.
  btnCancel.setOnAction(_ => {
    val alert = new Alert(Alert.AlertType.CONFIRMATION, null, ButtonType.OK, ButtonType.CANCEL)
    alert.setHeaderText(exitWebInstallerMessage)
    alert.initOwner(stage)
    alert.showAndWait().ifPresent(z => {
      if (z == ButtonType.OK) {
        UpdaterResult.code = 10
        stage.close()
      }
    })
  })

  private def createButtonContainer(): HBox = {
    val buttonContainer = new HBox()
    buttonContainer.setSpacing(2.0)
    buttonContainer.setAlignment(Pos.BASELINE_RIGHT)
    buttonContainer.getChildren.addAll(btnCancel)
    buttonContainer
  }

  private def createLogoAndVersion(): VBox = {
    val logoBox = new VBox()
    logoBox.setAlignment(Pos.CENTER)
    logoBox.setMinWidth(150)
    VBox.setVgrow(logoBox, Priority.ALWAYS)

    val img = new ImageView(classOf[UpdaterApp].getResource("/install_48@2x.png").toExternalForm)
    logoBox.getChildren.add(img)

    val versionBox = new GridPane()
    var row = 0
    // Each call fills the next grid row, with the bold name in column 0 and the value in column 1.
    // The calls below therefore put Version, Date and Build in rows 0, 1 and 2.
    def addPair(name: String, lvalue: Node) {
      val lname = new Label(name)
      lname.setStyle("-fx-font-family: Arial; -fx-font-weight: bold; -fx-padding: 0 5 0 0;")
      GridPane.setHalignment(lname, HPos.RIGHT)
      versionBox.add(lname, 0, row)

      versionBox.add(lvalue, 1, row)
      GridPane.setHalignment(lvalue, HPos.LEFT)
      lvalue.setStyle("-fx-font-size: 1.1em;")
      row += 1
    }

    addPair("Version", lblVersion)
    addPair("Date", lblDate)
    addPair("Build", lblBuild)

    val logoAndVersionBox = new VBox(logoBox, versionBox)
    VBox.setVgrow(logoAndVersionBox, Priority.ALWAYS)
    logoAndVersionBox
  }

  /**
   * A Right fills the labels from the version, the build number and the first date, and ignores
   * the second date; a Left blanks all three labels.
   */
  private def updateVersionBox(shot: SnapShot, build: Either[String, (String, Int, Date, Date)]): Unit = {
    build match {
      case Right((version, build, date, _)) =>
        lblBuild.setText(build.toString)
        lblDate.setText(dateFormat.format(date))
        lblVersion.setText(version)
      case Left(msg) =>
        lblBuild.setText("")
        lblDate.setText("")
        lblVersion.setText("")
    }
  }

  private def createBrowserArea(): VBox = {
    val box = new VBox()
    box.setSpacing(5.0)
    val lblTitle = new Label("MiteRel  " + fullName)
    lblTitle.setMaxWidth(Double.MaxValue)
    lblTitle.setAlignment(Pos.BASELINE_LEFT)
    lblTitle.setWrapText(false)
    lblTitle.setStyle("-fx-font-family: Arial; -fx-font-weight: bold; -fx-font-size: 2em; -fx-padding: 0 20 0 20;")
    val lblDescription = new Label("Please wait while the updater installs MiteRel " + fullName + ". This may take several minutes.")
    lblDescription.setMaxWidth(Double.MaxValue)
    lblDescription.setAlignment(Pos.BASELINE_LEFT)
    lblDescription.setWrapText(true)
    lblDescription.setStyle("-fx-font-family: Arial; -fx-font-size: 1em; -fx-padding: 10 20 10 20;")

    box.getChildren.addAll(lblTitle, lblDescription)
    HBox.setHgrow(box, Priority.ALWAYS)
    box
  }

  private def createProgressBox(): VBox = {
    // The growing progress label pushes the downloaded-size label to the right edge.
    val hbox = new HBox(progressLabel, downloadedSizeLabel)
    progressLabel.setMaxWidth(Double.MaxValue)
    HBox.setHgrow(progressLabel, Priority.ALWAYS)

    new VBox(hbox, progressBar)
  }

  override def buildContent(): Unit = {
    setPrefSize(500, 270)
    setStyle("-fx-padding: 10")

    val titleBox = new HBox(createLogoAndVersion(), createBrowserArea())
    VBox.setVgrow(titleBox, Priority.ALWAYS)
    this.getChildren.addAll(titleBox, createProgressBox(), createButtonContainer())
    setSpacing(5.0D)

    stage.setTitle("MiteRel Installer")
    stage.setResizable(false)
    buildAppIcon(stage)

    progressBar.setMaxWidth(Double.MaxValue)
  }

  override def run(): Unit = {
    // Handles the window's close button. Cancel consumes the event and keeps the window open,
    // while OK lets the close go ahead with code 10. If the alert returns no button, the event is
    // not consumed, so the window closes without setting a code.
    stage.setOnCloseRequest(r => {
      val alert = new Alert(Alert.AlertType.CONFIRMATION, null, ButtonType.OK, ButtonType.CANCEL)
      alert.setHeaderText(exitWebInstallerMessage)
      alert.initOwner(stage)
      alert.showAndWait().ifPresent(z => {
        if (z != ButtonType.OK) {
          r.consume()
        } else {
          UpdaterResult.code = 10
        }
      })
    })

    val listener = new UpdaterProgressListener {

      // Progress updates and download updates keep separate timestamps, so each is throttled on
      // its own.
      private var lastUpdateTime: Long = System.currentTimeMillis()

      private var lastDownloadUpdateTime: Long = System.currentTimeMillis()

      override def progressChanged(event: UpdaterEvent): Boolean = {
        val t = System.currentTimeMillis()
        // The UI is updated at most once per 200 ms and the events in between are dropped. For
        // example, with events 100, 250 and 300 ms after the listener is created, only the one at
        // 250 is shown.
        if (t - lastUpdateTime > 200) {
          lastUpdateTime = t
          Platform.runLater(() => {
            // event.progress is a percentage, so 40 sets the bar to 0.4.
            progressBar.progressProperty().set(event.progress.toDouble / 100.0D)
            progressLabel.setText(event.message)
            btnCancel.setDisable(!event.canCancel)
            downloadedSizeLabel.setVisible(event.isDownload)
          })
        }
        continue
      }

      override def downloadProgress(event: DownloadEvent): Boolean = {
        val t = System.currentTimeMillis()
        if (t - lastDownloadUpdateTime > 200) {
          lastDownloadUpdateTime = t
          Platform.runLater(() => {
            downloadedSizeLabel.setText(s"${toBString(event.downloadedBytes)} / " +
              s"${toBString(event.totalBytes)}")
          })
        }
        continue
      }

    }

    val updater = new Updater(Paths.get(appDir), Paths.get(updaterDir))(listener)
    // True whenever the parameter ends with "true" in any case, such as "TRUE". A missing
    // parameter gives null, which endsWithIgnoreCase treats as false.
    val keepUpdate = StringUtils.endsWithIgnoreCase(namedParams.get("keepUpdate"), "true")

    // Half of portionToCalculate: 10 starts the bar at 0.05.
    progressBar.progressProperty().setValue(updater.portionToCalculate.toDouble / 2 / 100.0D)
    progressLabel.setText("Getting last snapshot ...")

    // The server calls and the download run off the FX thread, so the window stays responsive
    // while they work.
    val thread = new Thread(() => try {
        val lastSnapshot = server.lastSnapshot(appId, platform)

        // update version box with snapshot and build from update server
        val build = server.getBuild(appId, platform)
        Platform.runLater(() => updateVersionBox(lastSnapshot, build))

        // calculates files to download from internet
        val (_, items, _) = updater.calcItemsToDownload(lastSnapshot)
        // The calculated items are printed to standard output only; the download step gets the
        // snapshot again instead of this list.
        items.foreach(println)
        updater.downloadData(lastSnapshot)
        runUpdaterForSnapshot(stage, lastSnapshot, appDir, updaterDir, listener, keepUpdate)
        // The install.me marker is deleted only after runUpdaterForSnapshot returns without
        // throwing, so a failed install leaves the marker in place.
        val removeMe = Paths.get(appDir).resolve("install.me")
        if (Files.exists(removeMe)) {
          logger.debug("Remove mark file: {}", removeMe)
          Files.delete(removeMe)
        }
        logger.debug("Installation completed")
        Platform.runLater(() => {
          stage.close()
        })
    } catch {
      // This catches every Throwable, errors included. It records code 1 and exits the JavaFX
      // platform instead of just closing the stage.
      case ex: Throwable =>
        logger.error(ex.getLocalizedMessage, ex)
        // result code for a failed update
        UpdaterResult.code = 1
        Platform.exit()
    })
    // As a daemon, the thread does not keep the JVM alive once the UI has exited.
    thread.setDaemon(true)
    thread.start()
  }

  /**
   * The info properties file wins if it exists. Its absence is the only case where the platform
   * stays at the win64 default; a file with no platform key gives "". If no product is found, the
   * directory name is searched, and later checks override earlier ones. For example, a path
   * containing both "Lite" and "Cloud" gives ws_cloud.
   */
  private def detectAppId(appDir: String): (String, String, String) = {
    var appId = ""
    var platform = "win64"

    val infoFile = new File(appDir, "info")
    logger.debug("Check info file: {}", infoFile)

    if (infoFile.exists()) {
      val props = new Properties()
      val stream = new FileInputStream(infoFile)
      try {
        props.load(stream)
      } finally {
        stream.close()
      }

      appId = props.getProperty("product", "")
      platform = props.getProperty("platform", "")
    }
    if (appId == "") {
      if (appDir.contains("Lite")) {
        appId = "ws_lite"
      }
      if (appDir.contains("Standard") || appDir.contains("SE")) {
        appId = "ws_se"
      }
      if (appDir.contains("Professional")) {
        appId = "ws_pro"
      }
      if (appDir.contains("Enterprise")) {
        appId = "ws_ent"
      }
      if (appDir.contains("Cloud")) {
        appId = "ws_cloud"
      }
    }
    if (appId != "") {
      // A product value from the info file outside these five ids throws a MatchError instead of
      // the IllegalStateException below.
      val friendlyName = appId match {
        case "ws_lite" => "Lite"
        case "ws_se" => "Standard"
        case "ws_pro" => "Professional"
        case "ws_ent" => "Enterprise"
        case "ws_cloud" => "Cloud"
      }
      (appId, platform, friendlyName)
    } else {
      throw new IllegalStateException(s"Failed to determine application edition, app dir: $appDir")
    }
  }
}
