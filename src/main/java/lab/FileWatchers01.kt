package lab

import filewatcher.FileWatcher
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.yield
import org.openrndr.application
import org.openrndr.launch
import org.openrndr.program

fun main() = application {
    program {

        // Default capacity makes this a rendezvous channel: each send waits until the flow takes
        // the value.
        val contentChannel = Channel<String>()

        FileWatcher(this, File("README.md")) { watchedFile ->
            val content = watchedFile.readText()
            // Sends from a coroutine of its own, so the program goes on until the flow takes the
            // value; after cancellation the send ends that coroutine.
            launch { contentChannel.send(content) }
        }

        launch {
            // consumeAsFlow allows one collection only; shareIn is that single collector, starting
            // at the first subscriber.
            val c1 = contentChannel.consumeAsFlow()
                .shareIn(this, started = SharingStarted.Lazily)
                .onEach { content -> println(content) }
                .onCompletion { cause -> println("finished. $cause") }
                .launchIn(this)

            // Yields once a frame, so the collector and the program run between the lines.
            while (c1.isActive) {
                println("active")
                yield()
            }
        }

        // pressing 'q' closes the channel, which completes the shared flow
        keyboard.character.listen {
            if (it.character == 'q') {
                contentChannel.cancel()
            }
        }
    }
}
