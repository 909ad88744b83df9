/*
 * Lookup by key plus an event carrying the path of changed assets.
 */
package demo.view

import org.openrndr.events.Event

interface AssetWatcher<K, T> {
    operator fun get(key: K): T
    val onAssetChanged: Event<String>
}
