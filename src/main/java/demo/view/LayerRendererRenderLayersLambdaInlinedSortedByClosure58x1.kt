package demo.view

import demo.model.Layer

/**
 * Orders layer objects by the z-index their view computes at the object's local time.
 */
class LayerRendererRenderLayersLambdaInlinedSortedByClosure58x1<T>(
        private val layerView: LayerView,
        private val time: Double) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // Throws if an element is not a Layer.Object, has no time, or has no ObjectView in
        // layerView.
        val first = a as Layer.Object
        val zIndexA = (
                (this.layerView.objects[first] as ObjectView)
                .objectFunctions.zIndex)(time - first.time!!) as Int

        val second = b as Layer.Object
        val zIndexB = (
                (this.layerView.objects[second] as ObjectView)
                        .objectFunctions.zIndex)(time - second.time!!) as Int
        return zIndexA.compareTo(zIndexB)

    }
}
