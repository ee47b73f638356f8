/*
 * Queries an update server's JSON API for the latest snapshot and build of a product on a
 * platform. Responses are parsed with Jackson and must carry a Status field; a Status of "Error"
 * supplies its Message as the failure text. lastSnapshot throws on failure, while getBuild and
 * getBuildGson return the failure text on the Left of an Either.
 */
package io.miterel.updater

import java.util.Date

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.typesafe.scalalogging.StrictLogging

class UpdateServer(server: String = "http://localhost:8080") extends StrictLogging {
  private def responseToJSON(content: String): JsonNode = {
    val mapper = new ObjectMapper
    val t = mapper.readTree(content)
    if (t != null && t.get("Status") != null) {
      if (t.get("Status").asText() == "Error") {
        throw new RuntimeException(t.get("Message").asText())
      } else {
        t
      }
    } else {
      throw new RuntimeException(s"Invalid JSON response from server: $content")
    }
  }

  private def responseToJSONError(content: String): Either[String, JsonNode] = try {
    val mapper = new ObjectMapper
    val t = mapper.readTree(content)
    if (t != null && t.get("Status") != null) {
      if (t.get("Status").asText() == "Error") {
        Left(t.get("Message").asText())
      } else {
        Right(t)
      }
    } else {
      Left(s"Invalid JSON response from server: $content")
    }
  } catch {
    // Any throwable, including a Jackson parse failure, becomes a Left holding its message.
    case ex: Throwable => Left(ex.getLocalizedMessage)
  }

  def lastSnapshot(product: String, platform: String): SnapShot = {
    val url = s"$server/api/snapshot/last?product=$product&platform=$platform"
    logger.info(s"Get last snapshot from: $url")
    val result = responseToJSON(UpdaterUtils.loadString(url))
    val snapshotStr = result.get("Snapshot").asText()
    // The Snapshot field holds the snapshot as a JSON string that is parsed a second time; .get
    // throws if fromJson yields no snapshot.
    val snapshot = SnapShot.fromJson(snapshotStr).get
    // Each item's remote path and the JRE path are made absolute so callers can download them
    // directly.
    val items = snapshot.items.map(a => a.copy(remote = a.remote.map(s => prependAPI(s))))
    snapshot.copy(items = items, remoteJre = snapshot.remoteJre.map(s => prependAPI(s)))
  }

  def getBuild(product: String, platform: String): Either[String, (String, Int, Date, Date)] = {
    val url = s"$server/api/build/last?product=$product&platform=$platform"
    responseToJSONError(UpdaterUtils.loadString(url))
      .map(a => (a.get("Version").asText(), a.get("Build").asText().toInt,
        new Date(a.get("Date").asText().toLong), new Date(a.get("SnapshotDate").asText().toLong)))
  }

  def getBuildGson(product: String, platform: String): Either[String, JsonNode] = {
    val url = s"$server/api/build/last?product=$product&platform=$platform"
    responseToJSONError(UpdaterUtils.loadString(url))
  }

  // Server-relative paths are resolved against the server's API root
  private def prependAPI(s: String): String = {
    if (s.startsWith("/")) {
      s"$server/api$s"
    } else s
  }
}
