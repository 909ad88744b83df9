// Stands in for OPENRNDR's openrndr-ffmpeg, which can't be had here: it keeps its settings, records nothing.
package org.openrndr.ffmpeg

import org.openrndr.Extension

class H264Profile {
    var constantRateFactor = 23
}

class ScreenRecorder : Extension {
    override var enabled = true
    var maximumDuration = Double.POSITIVE_INFINITY
    var contentScale: Double? = null
    var profile = H264Profile()
}

fun ScreenRecorder.h264(configure: H264Profile.() -> Unit) {
    profile = H264Profile().apply(configure)
}
