package audio

/**
 * A playing sound: position in seconds (setting it seeks), pitch and volume as factors.
 */
interface Channel {
    var position: Double
    var pitch: Double
    var volume: Double
    fun pause()
    fun resume()
}
