/*
 * Turns a deserialized layer of objects, paths, paints, fonts and a camera into a resolved copy.
 * resolve shifts the camera by the layer's start time, then resolves each object against the
 * layer's prototypes. It expands each object by times or by selector, then by repetitions, and
 * links every result back to the new layer.
 */
package demo.model

import java.io.File
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable data class Layer(
    val id: String? = null,
    val enabled: Boolean = true,
    val time: Double = 0.0,
    val duration: Double = Double.MAX_VALUE,
    @SerialName("z-index") val zIndex: Int = 0,
    val blend: Blend = Blend(),
    val fcurves: Map<String, String> = emptyMap(),
    val prototypes: Map<String, Object> = emptyMap(),
    val objects: List<Object> = emptyList(),
    val paths: Map<String, Path> = emptyMap(),
    val paints: Map<String, Paint> = emptyMap(),
    val fonts: Map<String, Font> = emptyMap(),
    val camera: Camera = Camera()
) {
    companion object
    
    /**
     * A fresh value per instance, so each copy made by resolve hashes differently from its source.
     */
    @Transient val uuid = UUID.randomUUID()
    /**
     * Not serialized, and copy() does not carry it over, so resolve sets it by hand.
     */
    @Transient var sourceFile: File? = null
    
    fun resolve(demo: Demo, selectorContext: (String) -> Any?): Layer {
        // The camera's time is offset by the layer's start time
        val camera = this.camera.copy(time = this.camera.time + time)
        
        val objects = objects.map { obj ->
            obj.resolve(demo, selectorContext, prototypes)
        }.flatMap { obj ->
            if (obj.selector == null) {
                // Objects without a selector expand over the layer's start time; with one,
                // selectorContext drives the expansion.
                obj.flattenTimes(time).flatMap { it.flattenRepetitions() }.map { it.resolveId() }
            } else {
                obj.flattenSelector(selectorContext).flatMap { it.flattenRepetitions() }.map { it.resolveId() }
            }
        }
        
        return copy(objects = objects, camera = camera).also { layer ->
            layer.sourceFile = sourceFile
            // Runs after copy so objects point at the final layer instance.
            layer.objects.forEach { it.setLayer(layer) }
        }
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
