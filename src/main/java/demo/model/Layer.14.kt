/*
 * Describes serializable layer settings: asset paths that can nest other paths as compounds, plus
 * the pose and position modes a layer may take, using hyphenated serial names.
 */
package demo.model

import demo.view.AssetKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Layer {
    private val fcurves = emptyMap<String, String>()

    @Serializable
    data class Path(
        @SerialName("path-asset") val pathAsset: String? = null,
        @SerialName("select-path") val selectPath: String = "0",
        val type: String = "path",
        val compounds: List<Path>? = null,
        val fcurves: Map<String, String> = emptyMap(),
    ) : AssetKey {
        // Reading path while path-asset is null throws IllegalStateException, so only a Path that
        // names an asset can act as an AssetKey.
        override val path: String get() = pathAsset ?: error("path-asset not set")
    }

    enum class Pose {
        @SerialName("free") FREE,
        @SerialName("limited") LIMITED,
        @SerialName("stationary") STATIONARY,
    }

    enum class Position {
        @SerialName("absolute") ABSOLUTE,
        @SerialName("on-path") ON_PATH,
    }
}
