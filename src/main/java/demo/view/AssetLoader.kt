/*
 * Loads T values from files under assetDirectory by path, keeping one watched-file function per
 * path and calling it on every get, so a failed load falls back to defaultAsset.
 */
package demo.view

import filewatcher.programWatchFile
import org.openrndr.Program
import org.openrndr.events.Event
import java.io.File

class AssetLoader<T>(
        val program: Program,
        val assetDirectory: File,
        val defaultAsset: T? = null,
        val loader: (File) -> T
) : AssetWatcher<String, T> {

    val loaders = mutableMapOf<String, () -> T>()

    val onLoadNewAsset = Event<String>()
    val onError = Event<String>()

    override fun get(path: String): T {
        // Only the first request for a path fires onLoadNewAsset and sets up the watch; later
        // requests reuse the stored function.
        return loaders.getOrPut(path) {
            onLoadNewAsset.trigger(path)
            programWatchFile(program, File(assetDirectory, path)) {
                onAssetChanged.trigger(path)
                // A file that fails to load reports on onError and gives the default asset, if any.
                try {
                    loader(it)
                } catch (e: Throwable) {
                    onError.trigger("$path: ${e.message}")
                    // With no default asset, the error is both reported and rethrown.
                    defaultAsset ?: throw e
                }
            }
        }.invoke()
    }

    override val onAssetChanged: Event<String> = Event()

}
