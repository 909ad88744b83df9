/*
 * Derives TT values from a path-keyed AssetWatcher and caches them per key; a change on a path
 * evicts every key sharing it, then re-fires the event.
 */
package demo.view

import org.openrndr.events.Event

class AssetTransformer<K : AssetKey, AT : Any, TT : Any>(
        val loader: AssetWatcher<String, AT>,
        val transformer: (AT, K) -> TT
) : AssetWatcher<K, TT> {
    private val assets = mutableMapOf<K, TT>()

    init {
        loader.onAssetChanged.listen { path ->
            assets.keys.removeIf { it.path == path }
            onAssetChanged.trigger(path)
        }
    }

    override val onAssetChanged: Event<String> = Event()

    override fun get(key: K): TT {
        return assets.getOrPut(key) {
            // A miss loads by the key's path and transforms.
            transformer(loader.get(key.path), key)
        }
    }
}
