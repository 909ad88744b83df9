/*
 * Dot product of 3D vectors, accumulated with fused multiply-adds.
 */
package lab

class V3FMA(val x: Double, val y: Double, val z: Double) {
    fun dot(other: V3FMA): Double {
        return Math.fma(x, other.x, Math.fma(y, other.y, Math.fma(z, other.z, 0.0)))
    }
}
