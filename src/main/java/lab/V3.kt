/*
 * Dot product of 3D vectors as a plain class, allocated on each construction.
 */
package lab

class V3(val x: Double, val y: Double, val z: Double) {
    fun dot(other: V3): Double {
        return x * other.x + y * other.y + z * other.z
    }
}
