/*
 * JavaFX entry point. It chooses an installer pane or the snapshot updater from the launch
 * parameters, shows it, and exits the JVM with the code left in UpdaterResult.
 */
package io.miterel.updater.gui

import com.typesafe.scalalogging.StrictLogging
import io.miterel.updater.UpdaterResult
import javafx.application.{Application, Platform}
import javafx.scene.{Parent, Scene}
import javafx.stage.Stage
import org.apache.commons.lang3.StringUtils

class UpdaterApp extends Application with StrictLogging {

  override def start(primaryStage: Stage): Unit = {
    try {
      logger.info("Starting JavaFX application")
      val namedParams = getParameters.getNamed
      // A missing webInstall parameter defaults to "false". Only "true", in any case, selects
      // WebInstaller.
      val root: Parent with BaseUpdater = if(StringUtils.equalsIgnoreCase(namedParams.getOrDefault("webInstall", "false"), "true")) {
        new WebInstaller(primaryStage, namedParams)
      } else {
        new SimpleUpdater(primaryStage, namedParams)
      }
      val scene = new Scene(root)

      scene.getStylesheets.add(classOf[UpdaterApp].getResource("/flat.theme.css").toExternalForm)
      // buildContent runs before the stage is shown so the title, icons and handlers are already
      // set. run comes after show, once the pane is visible.
      root.buildContent()
      primaryStage.setScene(scene)
      primaryStage.show()
      root.run()
    } catch {
      // Any failure is logged and ends the application with result code 1.
      case ex: Throwable =>
        logger.error(ex.getLocalizedMessage, ex)
        UpdaterResult.code = 1
        Platform.exit()
    }

  }
}

object UpdaterAppLauncher {
  def main(args: Array[String]): Unit = {
    Application.launch(classOf[UpdaterApp], args:_*)
    // Application.launch blocks until the FX platform exits, so the code read here is whatever the
    // panes last stored.
    System.exit(UpdaterResult.code)
  }
}
