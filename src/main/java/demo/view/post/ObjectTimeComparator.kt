/*
 * Orders pipeline objects by ascending time, casting both arguments to Post.Pipeline.Object, so
 * any other element type throws ClassCastException.
 */
package demo.view.post

import demo.model.post.Post

internal class ObjectTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ao = a as Post.Pipeline.Object
        val bo = b as Post.Pipeline.Object
        return compareValues(ao.time, bo.time)
    }
}
