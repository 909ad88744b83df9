/*
 * Turns a camera layer's named curve strings into a time-driven animation that exposes position,
 * orientation, scale, projection limits and path settings. Animation parses every curve once,
 * builds one sampler per quantity, and falls back to the given default when a curve is absent. A
 * caller first sets the time by invoking the animation, then reads any property, and every
 * property samples at that same stored time; transform combines position, scale and orientation
 * into one matrix.
 */
package demo.view

import demo.model.Layer
import io.github.oshai.kotlinlogging.KotlinLogging
import lib.efcurveOrNull
import org.openrndr.extra.fcurve.MultiFCurve
import org.openrndr.extra.fcurve.double_
import org.openrndr.extra.fcurve.int_
import org.openrndr.extra.fcurve.vector3
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.buildTransform

private val logger = KotlinLogging.logger {}

class CameraView(val camera: Layer.Camera) {

  /**
   * Built on first access, so the curve strings are parsed at most once per view.
   */
  val animation: Animation by lazy { Animation(camera.fcurves) }

  class Animation(
    fcurves: Map<String, String>
  ) : MultiFCurve(fcurves.mapValues {
    // curves that fail to parse are logged and left empty
    efcurveOrNull(it.value) { t ->
      logger.error { "camera ${it.key}:${it.value} ${t.message}" }
    }
  }) {
    // Shared by every getter below and stays 0.0 until invoke is first called.
    private var time = 0.0

    // Must be called before reading properties for a new frame, otherwise they still sample the
    // previous time.
    operator fun invoke(t: Double) {
      this.time = t
    }

    // Samplers are built once at construction, so the getters below only evaluate them.
    val positionSampler = vector3("x", "y", "z").sampler()
    val orientationSampler = vector3("rx", "ry", "rz").sampler()

    val scaleSampler = double_("scale", 1.0).sampler()
    val fovSampler = double_("fov", 45.0).sampler()
    val orthoNearSampler = double_("ortho-near", 1000.0).sampler()
    val orthoFarSampler = double_("ortho-far", -1000.0).sampler()
    val perspectiveNearSampler = double_("perspective-near", 0.1).sampler()
    val perspectiveFarSampler = double_("perspective-far", 1000.0).sampler()
    val magnitudeSampler = double_("magnitude", 360.0 * 2.0).sampler()

    val position get() = positionSampler(time)
    val orientation get() = orientationSampler(time)
    val scale get() = scaleSampler(time)
    val fov get() = fovSampler(time)
    val orthoNear get() = orthoNearSampler(time)
    val orthoFar get() = orthoFarSampler(time)
    val perspectiveNear get() = perspectiveNearSampler(time)
    val perspectiveFar get() = perspectiveFarSampler(time)
    val magnitude get() = magnitudeSampler(time)

    private val pathPositionSampler = double_("path-position", 0.0).sampler()
    val pathPosition get() = pathPositionSampler(time)

    private val pathIndexSampler = int_("path-index", 0).sampler()
    val pathIndex get() = pathIndexSampler(time)

    private val pathPoseRotationSampler = double_("path-pose-rotation", 1.0).sampler()
    val pathPoseRotation get() = pathPoseRotationSampler(time)
    private val pathScaleSampler = double_("path-scale", 1.0).sampler()
    val pathScale get() = pathScaleSampler(time)


    // Recomputed on every read; the listed steps compose so points are rotated about X, then Y,
    // then Z, then scaled, then shifted, e.g. position (10,0,0) with scale 2 gives a shift of
    // (-5,0,0).
    val transform
      get() = buildTransform {
        translate(-position / scale)
        scale(scale)
        rotate(Vector3.UNIT_Z, orientation.z)
        rotate(Vector3.UNIT_Y, orientation.y)
        rotate(Vector3.UNIT_X, orientation.x)
      }
  }
}
