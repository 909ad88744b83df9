package demo.view

import demo.model.Layer

/**
 * Orders layer objects by the z-index their view computes at the object's local time.
 */
class ObjectZIndexComparator<T>(
        private val layerView: LayerView,
        private val time: Double) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // Throws if an element is not a Layer.Object or has no time.
        val first = a as Layer.Object
        val zIndexA = this.layerView.objects[first].objectFunctions.zIndex(time - first.time!!)

        val second = b as Layer.Object
        val zIndexB = this.layerView.objects[second].objectFunctions.zIndex(time - second.time!!)
        return zIndexA.compareTo(zIndexB)

    }
}
