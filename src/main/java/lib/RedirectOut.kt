/*
 * Captures everything printed to standard output and error and draws the most recent entries as
 * text over each frame. The init block swaps in the replacement streams, and shutdown restores the
 * streams that were saved before the swap. Output is still echoed to the saved standard output.
 */
package lib

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import org.openrndr.Extension
import org.openrndr.Program
import org.openrndr.application
import org.openrndr.draw.Drawer
import org.openrndr.draw.loadFont
import org.openrndr.extra.textwriter.writer

class RedirectOut : Extension {
    override var enabled = true
    val textLog = ArrayDeque<String>()
    var logSize = 20

    private val originalSystemOut = System.out

    private val originalSystemErr: PrintStream = System.err

    init {
        val baos = ByteArrayOutputStream(1024 * 4)
        // Autoflush is on, and both write overrides call flush. Each write therefore becomes its
        // own log entry, so entries follow write calls rather than lines.
        val printStream = object : PrintStream(baos, true) {
            override fun flush() {
                textLog.addLast(String(baos.toByteArray()))
                originalSystemOut.print(String(baos.toByteArray()))
                baos.reset()
                // Only one entry is dropped per flush, which keeps the log at logSize entries once
                // it is full.
                if (textLog.size > logSize) {
                    textLog.removeFirst()
                }
            }

            override fun write(buf: ByteArray, off: Int, len: Int) {
                super.write(buf, off, len)
                flush()
            }

            override fun write(buf: ByteArray) {
                super.write(buf)
                flush()
            }
        }
        System.setOut(printStream)
        System.setErr(printStream)
    }

    override fun setup(program: Program) {
        program.keyboard.character.listen {
            // The backtick key toggles enabled, which shows or hides the overlay.
            if (it.character == '`') {
                enabled = !enabled
            }
        }
    }

    override fun shutdown(program: Program) {
        System.setOut(originalSystemOut)
        System.setErr(originalSystemErr)
    }

    override fun afterDraw(drawer: Drawer, program: Program) {
        drawer.defaults()
        drawer.translate(30.0, 30.0)
        // The font is loaded again on every frame.
        drawer.fontMap = program.loadFont("data/fonts/default.otf", 16.0)
        drawer.writer {
            for (t in textLog) {
                text(t)
            }
        }
    }

    override fun beforeDraw(drawer: Drawer, program: Program) {
        super.beforeDraw(drawer, program)
    }
}


/**
 * Demo that prints each typed character, so the character appears in the overlay.
 */
fun main() {
    application {
        program {
            extend(RedirectOut())
            keyboard.character.listen {
                println(it)
            }
            extend {

            }
        }
    }
}
