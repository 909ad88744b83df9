import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Runs the `main` of the program whose class is [mainClass] as README starts it, fed [input] on
 * standard input, and returns what it printed (with OPENRNDR_TRACE=1, set by the build, its draw
 * calls).
 */
fun run(mainClass: String, input: String = "", vararg args: String): String {
    val out = ByteArrayOutputStream()
    val oldIn = System.`in`
    val oldOut = System.out
    System.setIn(ByteArrayInputStream(input.toByteArray()))
    System.setOut(PrintStream(out, true))
    try {
        Class.forName(mainClass).getMethod("main", Array<String>::class.java).invoke(null, args)
    } finally {
        System.setIn(oldIn)
        System.setOut(oldOut)
    }
    return out.toString()
}
