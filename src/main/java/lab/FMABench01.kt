/*
 * Times ten rounds of one hundred million dot products of random vectors, first with V3 and then
 * with V3FMA, and prints the elapsed milliseconds for each.
 */
package lab

import org.openrndr.extra.noise.uniform

fun main() {
    for (k in 0 until 10) {
        var sum = 0.0

        val start = System.currentTimeMillis()
        for (i in 0 until 100000000) {
            val a = V3(Double.uniform(0.0,1.0), Double.uniform(0.0,1.0), Double.uniform(0.0,1.0))
            sum += a.dot(a)
        }
        val end = System.currentTimeMillis()
        // Printing the sum keeps the loop's result in use, so its work is not dead code.
        println("normal: ${end - start}, $sum")

        var sum2 = 0.0
        val start2 = System.currentTimeMillis()

        var x = 0.0
        var y = 0.0
        var z = 0.0

        for (j in 0 until 100000000) {
            x = Double.uniform(0.0,1.0)
            y = Double.uniform(0.0,1.0)
            z = Double.uniform(0.0,1.0)
            val b = V3FMA(x = x, y = y, z = z)

            // -- doesn't allocate
            sum2 += b.dot(b)
        }
        val end2 = System.currentTimeMillis()

        println("fma: ${end2 - start2}, $sum2")
    }
}
