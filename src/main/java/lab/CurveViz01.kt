package lab

import org.openrndr.application

fun main() = application {
    // The whole program body lives in the passed closure object.
    program(CurveViz01MainClosure1x1())
}
