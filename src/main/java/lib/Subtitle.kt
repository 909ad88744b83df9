/*
 * Holds subtitle text lines shown between a start and end time.
 */
package lib

data class Subtitle(val startTime: Double, val endTime:Double, val texts : List<String>)
