/*
 * Round-trips a Layer through HOCON. A Layer built in code is encoded to a Config and printed.
 * Then a .conf file, resolved against the working directory, is parsed and decoded into a second
 * Layer.
 */
package lab

import com.typesafe.config.ConfigFactory
import demo.model.Layer
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.hocon.Hocon
import kotlinx.serialization.hocon.encodeToConfig

@OptIn(ExperimentalSerializationApi::class)
fun main() {

    val layer = Layer(
        opacity = 4,
        blend = Layer.Blend(Layer.Blend.BlendMode.multiply))


    val p  = Hocon.encodeToConfig(layer)
    println(p)

    val c = ConfigFactory.parseFile(File("demos/tutorial/layers/0200-intro.conf"))

    println(c)


    val layer2 = Hocon.decodeFromConfig(Layer.serializer(), c)

    println(layer2)

}
