package lab

import org.openrndr.application

fun main() = application {
    // The whole program body lives in the passed CurveViz01Program.
    program(CurveViz01Program())
}
