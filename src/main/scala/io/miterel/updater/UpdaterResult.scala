package io.miterel.updater

/**
  * The updater's exit status, set by the window and handed on by UpdaterAppLauncher once the
  * application ends: 0 done, 1 failed, 10 cancelled by the user, 11 no snapshot file.
  */
object UpdaterResult {
  @volatile var code: Int = 0
}
