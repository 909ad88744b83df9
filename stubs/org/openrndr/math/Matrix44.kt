// Stands in for OPENRNDR's org.openrndr.math, which can't be had here.
package org.openrndr.math

/**
 * Column-major 4x4 matrix; cXrY is column X, row Y. The constructor lists the entries row by row.
 */
data class Matrix44(
    val c0r0: Double = 0.0, val c1r0: Double = 0.0, val c2r0: Double = 0.0, val c3r0: Double = 0.0,
    val c0r1: Double = 0.0, val c1r1: Double = 0.0, val c2r1: Double = 0.0, val c3r1: Double = 0.0,
    val c0r2: Double = 0.0, val c1r2: Double = 0.0, val c2r2: Double = 0.0, val c3r2: Double = 0.0,
    val c0r3: Double = 0.0, val c1r3: Double = 0.0, val c2r3: Double = 0.0, val c3r3: Double = 0.0
) {
    /**
     * The library's Matrix44 also has transposed, determinant, and plus, minus and times by a
     * Double, none of which this stub has.
     */
    companion object {
        val IDENTITY = Matrix44(c0r0 = 1.0, c1r1 = 1.0, c2r2 = 1.0, c3r3 = 1.0)
        val ZERO = Matrix44()

        fun fromColumnVectors(c0: Vector4, c1: Vector4, c2: Vector4, c3: Vector4) = Matrix44(
            c0.x, c1.x, c2.x, c3.x,
            c0.y, c1.y, c2.y, c3.y,
            c0.z, c1.z, c2.z, c3.z,
            c0.w, c1.w, c2.w, c3.w
        )

        fun fromDoubleArray(a: DoubleArray) = Matrix44(
            a[0], a[4], a[8], a[12], a[1], a[5], a[9], a[13],
            a[2], a[6], a[10], a[14], a[3], a[7], a[11], a[15]
        )
    }

    /** Column [i]. */
    operator fun get(i: Int): Vector4 = when (i) {
        0 -> Vector4(c0r0, c0r1, c0r2, c0r3)
        1 -> Vector4(c1r0, c1r1, c1r2, c1r3)
        2 -> Vector4(c2r0, c2r1, c2r2, c2r3)
        3 -> Vector4(c3r0, c3r1, c3r2, c3r3)
        else -> throw IndexOutOfBoundsException("$i")
    }

    /** Column-major entries. */
    fun toDoubleArray() = doubleArrayOf(
        c0r0, c0r1, c0r2, c0r3, c1r0, c1r1, c1r2, c1r3,
        c2r0, c2r1, c2r2, c2r3, c3r0, c3r1, c3r2, c3r3
    )

    val inversed: Matrix44
        get() {
            val m = toDoubleArray()
            val inv = cofactors(m)
            val det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12]
            if (det == 0.0) return ZERO
            return fromDoubleArray(DoubleArray(16) { inv[it] / det })
        }

    operator fun times(o: Matrix44): Matrix44 {
        val a = toDoubleArray()
        val b = o.toDoubleArray()
        val r = DoubleArray(16)
        for (c in 0 until 4) for (row in 0 until 4) {
            var s = 0.0
            for (k in 0 until 4) s += a[k * 4 + row] * b[c * 4 + k]
            r[c * 4 + row] = s
        }
        return fromDoubleArray(r)
    }

    operator fun times(v: Vector4) = Vector4(
        c0r0 * v.x + c1r0 * v.y + c2r0 * v.z + c3r0 * v.w,
        c0r1 * v.x + c1r1 * v.y + c2r1 * v.z + c3r1 * v.w,
        c0r2 * v.x + c1r2 * v.y + c2r2 * v.z + c3r2 * v.w,
        c0r3 * v.x + c1r3 * v.y + c2r3 * v.z + c3r3 * v.w
    )

    override fun toString() =
        "[$c0r0, $c1r0, $c2r0, $c3r0]\n[$c0r1, $c1r1, $c2r1, $c3r1]\n[$c0r2, $c1r2, $c2r2, $c3r2]\n[$c0r3, $c1r3, $c2r3, $c3r3]"
}

/** Adjugate (transposed cofactors) of a column-major 4x4 array. */
private fun cofactors(m: DoubleArray): DoubleArray {
    val inv = DoubleArray(16)
    inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10]
    inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10]
    inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9]
    inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9]
    inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10]
    inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10]
    inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9]
    inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9]
    inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6]
    inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6]
    inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5]
    inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5]
    inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6]
    inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6]
    inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5]
    inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5]
    return inv
}
