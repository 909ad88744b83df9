/*
 * Loads JSON and CBOR files from the demo's datasets directory into a map keyed by file name, and
 * exposes them to expressions through environment, which turns objects into lookup functions by
 * member name. Lookups find nothing until loadDatasets has run.
 */
package demo.view

import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import demo.model.Demo
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private val logger = KotlinLogging.logger {}

class DatasetLoader(val demo: Demo) {

  val datasets: MutableMap<String, Any> = mutableMapOf()

  /**
   * Unknown names return null.
   */
  val environment: (String) -> Any? by lazy {
    {
      when (val set = datasets[it]) {
        // a JsonObject is a Map too, so JSON is asked first
        is JsonElement -> set.function()
        is Map<*, *> -> set.function()
        else -> set
      }
    }
  }

  /**
   * Nested maps, and maps directly inside lists, become lookup functions too; other values pass
   * through unchanged.
   */
  fun Map<*, *>.function(): (String) -> Any? {
    return { n ->
      when (val o = this[n]) {
        is Map<*, *> -> o.function()
        is List<*> -> o.map {
          when (it) {
            is Map<*, *> -> it.function()
            else -> it
          }
        }

        else -> o
      }
    }
  }

  /**
   * Arrays become lists and objects become lookup functions, where a missing member yields null.
   */
  fun JsonElement.function(): Any? = when (this) {
    is JsonPrimitive -> {
      if (this.isString) {
        this.content
      } else {
        // Non-string primitives are read as doubles, so JSON integers come back as Double;
        // booleans come back as Boolean and null as null.
        this.booleanOrNull ?: this.doubleOrNull
      }
    }

    is JsonArray -> this.map { it.function() }
    is JsonObject -> { { n: String -> this[n]?.function() } }
  }

  fun loadDatasets() {
    val datasetDirectory = File(demo.dataBase, "datasets")
    // A missing directory leaves datasets empty.
    if (!datasetDirectory.exists()) {
      return
    }

    datasetDirectory.listFiles().filter { it.extension == "json" }.forEach {
      logger.info { "loading data set ${it.path}" }
      this.datasets[it.nameWithoutExtension] = Json.parseToJsonElement(it.readText())
    }

    // CBOR files load after JSON, so data.json and data.cbor both map to key data, and the CBOR
    // content wins.
    datasetDirectory.listFiles().filter { it.extension == "cbor" }.forEach {
      logger.info { "loading data set ${it.path}" }
      this.datasets[it.nameWithoutExtension] = CBORMapper().readValue(it.readBytes(), Any::class.java)
    }
  }
}
