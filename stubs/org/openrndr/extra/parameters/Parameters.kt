// Stands in for ORX's orx-parameters annotations, which can't be had here.
package org.openrndr.extra.parameters

annotation class DoubleParameter(val label: String, val low: Double, val high: Double)

annotation class IntParameter(val label: String, val low: Int, val high: Int)

annotation class Vector3Parameter(val label: String, val low: Double, val high: Double)
