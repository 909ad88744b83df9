/*
 * Registers a file's parent directory with a shared watch service and lists each instance under
 * its path. On a reported change, triggerChange runs the callback and then the extra watchers on
 * the program.
 */
package filewatcher

import com.sun.nio.file.SensitivityWatchEventModifier
import java.io.File
import java.nio.file.StandardWatchEventKinds
import org.openrndr.Program
import org.openrndr.launch

class FileWatcher(private val program: Program, val file: File, private val onChange: (File) -> Unit) {
    val path = file.absoluteFile.toPath()
    val parent = path.parent

    /**
     * Each directory is registered once; later watchers in the same directory reuse its key.
     */
    val key = pathKeys.getOrPut(parent) {
        parent.register(
            watchService,
            arrayOf(StandardWatchEventKinds.ENTRY_MODIFY),
            SensitivityWatchEventModifier.HIGH
        )
    }

    val watchers = mutableListOf<() -> Unit>()

    init {
        // touching the lazy property starts the shared watch thread
        watchThread
        watching.getOrPut(path) { mutableListOf() }.add(this)
        keyPaths.getOrPut(key) { parent }
    }

    fun stop() {
        watching[path]?.remove(this)
    }

    internal fun triggerChange() {
        program.launch {
            onChange(file)
            watchers.forEach { it.invoke() }
        }
    }
}
