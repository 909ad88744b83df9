package filewatcher

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.WatchKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.openrndr.Program

internal val watchService = FileSystems.getDefault().newWatchService()
internal val pathKeys = ConcurrentHashMap<Path, WatchKey>()
internal val keyPaths = ConcurrentHashMap<WatchKey, Path>()
internal val watching = ConcurrentHashMap<Path, MutableList<FileWatcher>>()

/** The watcher behind each accessor that [watchFile] returned, for [watch]. */
private val accessorWatchers = ConcurrentHashMap<() -> Any?, FileWatcher>()

/** One daemon thread takes the events of all directories and hands them to the file's watchers. */
internal val watchThread by lazy {
    thread(isDaemon = true, name = "file-watcher") {
        while (true) {
            val key = watchService.take()
            val directory = keyPaths[key]
            for (event in key.pollEvents()) {
                val path = directory?.resolve(event.context() as Path) ?: continue
                watching[path]?.toList()?.forEach { it.triggerChange() }
            }
            key.reset()
        }
    }
}

/**
 * Loads [file] through [onChange] now and again, on the program's side, each time the file is
 * modified. The returned function gives the latest result.
 */
fun <T> watchFile(program: Program, file: File, onChange: (File) -> T): () -> T {
    var result = onChange(file)
    val watcher = FileWatcher(program, file) { result = onChange(it) }
    return { result }.also { accessorWatchers[it] = watcher }
}

@JvmName("watchProgramFile")
fun <T> Program.watchFile(file: File, onChange: (File) -> T) = watchFile(this, file, onChange)

fun <T> programWatchFile(program: Program, file: File, onChange: (File) -> T) = watchFile(program, file, onChange)

/** Runs [onReload] after each reload of the file behind [watcher]. */
fun <T> watch(watcher: () -> T, onReload: () -> Unit) {
    accessorWatchers.getValue(watcher).watchers.add(onReload)
}
