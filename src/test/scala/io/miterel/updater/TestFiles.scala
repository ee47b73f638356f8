package io.miterel.updater

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

object TestFiles {
  /** Writes the files (relative path -> text) into root/name and gives that folder. */
  def dir(root: Path, name: String, files: (String, String)*): Path = {
    val dir = Files.createDirectories(root.resolve(name))
    for ((path, text) <- files) {
      val file = dir.resolve(path)
      Files.createDirectories(file.getParent)
      Files.write(file, text.getBytes(StandardCharsets.UTF_8))
    }
    dir
  }

  /** The release file of a runtime, from which SnapShot.make takes its JRE version. */
  def jreRelease(version: String): (String, String) =
    "jre/release" -> s"""JAVA_VERSION="$version"\nMODULES="java.base jdk.unsupported"\n"""
}
