// Stands in for OPENRNDR's application and program, which can't be had here: no window, commands come from stdin.
package org.openrndr

/*
 * The host. application { configure { }; program { } } runs configure and the program's body, then reads standard
 * input, one command a line, to its end:
 *   frames N                      draw N frames, paced at 60 a second; seconds = frames drawn / 60
 *   char C                        keyboard.character with C
 *   key NAME, repeat NAME         keyDown then keyUp, or keyRepeat; NAME is space, tab, home, escape, arrow-left,
 *                                 arrow-right, arrow-up, arrow-down or a letter
 *   move X Y, press X Y, drag X Y, release X Y, scroll X Y DY
 *                                 mouse.position = (X,Y), then moved, buttonDown, dragged, buttonUp or scrolled
 *                                 (rotation (0,DY))
 * Modifiers go before the command or NAME as shift+, alt+, ctrl+ (e.g. `shift+press 250 10`, `key ctrl+a`).
 * At the end of input every extension's shutdown runs and application returns (no System.exit), so a test can set
 * System.in and System.out and call a program's main(). Input goes to the main program; programs opened with
 * window { } draw their frames after it. A frame: tasks queued by launch run, the drawer is reset, enabled extensions'
 * beforeDraw in order, then enabled extensions' afterDraw in reverse order.
 */

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.openrndr.draw.traceOut
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.events.Event
import org.openrndr.math.Vector2
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext

class Configuration {
    var width = 640
    var height = 480
}

class ApplicationBuilder {
    internal val configuration = Configuration()
    internal var body: suspend Program.() -> Unit = {}

    fun configure(init: Configuration.() -> Unit) = configuration.init()

    fun program(init: suspend Program.() -> Unit) {
        body = init
    }
}

fun application(build: ApplicationBuilder.() -> Unit) {
    val builder = ApplicationBuilder().apply(build)
    RenderTarget.stack.clear()
    traceOut = System.out
    val program = Program(builder.configuration.width, builder.configuration.height)
    program.start(builder.body)
    val input = System.`in`.bufferedReader()
    while (true) program.command(input.readLine() ?: break)
    program.shutdown()
}

/** An application of one program with the default configuration. */
fun program(init: suspend Program.() -> Unit) = application { program(init) }

interface Extension {
    var enabled: Boolean
    fun setup(program: Program) {}
    fun beforeDraw(drawer: Drawer, program: Program) {}
    fun afterDraw(drawer: Drawer, program: Program) {}
    fun shutdown(program: Program) {}
}

/** Runs the tasks dispatched to it when the loop calls [execute], once a frame, on the loop's thread. */
class ProgramDispatcher : CoroutineDispatcher() {
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        tasks += block
    }

    fun execute() = repeat(tasks.size) { tasks.poll()?.run() }
}

class Program(val width: Int = 640, val height: Int = 480) {
    val drawer = Drawer(width, height)
    val mouse = Mouse()
    val keyboard = Keyboard()
    val dispatcher = ProgramDispatcher()
    val extensions = mutableListOf<Extension>()
    var frameCount = 0
        private set
    val seconds: Double get() = frameCount / 60.0
    internal val target = RenderTarget(width, height)
    private val windows = mutableListOf<Program>()

    fun extend(extension: Extension) = extend(extension) {}

    fun <T : Extension> extend(extension: T, configure: T.() -> Unit) {
        extensions += extension
        extension.configure()
        extension.setup(this)
    }

    fun extend(userDraw: Program.() -> Unit) {
        extend(object : Extension {
            override var enabled = true
            override fun beforeDraw(drawer: Drawer, program: Program) = program.userDraw()
        })
    }

    internal fun start(body: suspend Program.() -> Unit) {
        val previous = RenderTarget.window
        RenderTarget.window = target
        runBlocking { body() }
        RenderTarget.window = previous
    }

    internal fun openWindow(body: suspend Program.() -> Unit) {
        windows += Program().also { it.start(body) }
    }

    private fun frame() {
        RenderTarget.window = target
        dispatcher.execute()
        drawer.defaults()
        extensions.filter { it.enabled }.forEach { it.beforeDraw(drawer, this) }
        extensions.reversed().filter { it.enabled }.forEach { it.afterDraw(drawer, this) }
        frameCount++
        windows.toList().forEach { it.frame() }
    }

    internal fun shutdown() {
        extensions.forEach { it.shutdown(this) }
        windows.forEach { it.shutdown() }
    }

    internal fun command(line: String) {
        val t = line.trim().split(Regex("\\s+"))
        val (modifiers, name) = modifiers(t[0])
        fun key(): KeyEvent {
            val (keyModifiers, keyName) = modifiers(t[1])
            return KeyEvent(keyCodes[keyName] ?: keyName.uppercase()[0].code, keyName, modifiers + keyModifiers)
        }
        fun mouse(event: Event<MouseEvent>, dy: Double = 0.0) {
            mouse.position = Vector2(t[1].toDouble(), t[2].toDouble())
            event.trigger(MouseEvent(mouse.position, Vector2(0.0, dy), modifiers))
        }
        when (name) {
            "" -> {}
            "frames" -> {
                var next = System.nanoTime()
                repeat(t[1].toInt()) {
                    val wait = next - System.nanoTime()
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                    next += 1_000_000_000L / 60
                    frame()
                }
            }
            "char" -> keyboard.character.trigger(CharacterEvent(line.substringAfter(' ', "").ifEmpty { " " }[0], modifiers))
            "key" -> key().let { keyboard.keyDown.trigger(it); keyboard.keyUp.trigger(it) }
            "repeat" -> keyboard.keyRepeat.trigger(key())
            "move" -> mouse(mouse.moved)
            "press" -> mouse(mouse.buttonDown)
            "drag" -> mouse(mouse.dragged)
            "release" -> mouse(mouse.buttonUp)
            "scroll" -> mouse(mouse.scrolled, t[3].toDouble())
            else -> System.err.println("unknown command: $line")
        }
    }
}

private val keyCodes = mapOf(
    "space" to KEY_SPACEBAR, "tab" to KEY_TAB, "home" to KEY_HOME, "escape" to KEY_ESCAPE,
    "arrow-left" to KEY_ARROW_LEFT, "arrow-right" to KEY_ARROW_RIGHT, "arrow-up" to KEY_ARROW_UP, "arrow-down" to KEY_ARROW_DOWN
)

/** "shift+ctrl+a" gives ({SHIFT, CTRL}, "a"). */
private fun modifiers(token: String): Pair<Set<KeyModifier>, String> {
    val parts = token.split('+')
    return parts.dropLast(1).map { KeyModifier.valueOf(it.uppercase()) }.toSet() to parts.last()
}

/** Launches a coroutine on the program's dispatcher: it runs on the loop's thread, at the start of frames. */
fun Program.launch(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(dispatcher).launch(block = block)

/** Opens another program (640x480); its frames are drawn along with this one's. */
fun Program.window(init: suspend Program.() -> Unit) = openWindow(init)
