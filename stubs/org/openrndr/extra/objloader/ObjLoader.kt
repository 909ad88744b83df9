// Stands in for ORX's orx-obj-loader, which can't be had here.
package org.openrndr.extra.objloader

import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3

/** One face: 0-based indices into the mesh's positions, texture coordinates and normals (-1: none). */
class Polygon(val positions: List<Int>, val textureCoords: List<Int>, val normals: List<Int>)

class MeshData(val positions: List<Vector3>, val textureCoords: List<Vector2>, val normals: List<Vector3>, val polygons: List<Polygon>)

/** Reads the v, vt, vn and f lines of a Wavefront OBJ file; other lines are skipped. */
fun loadOBJMeshData(lines: List<String>): MeshData {
    val positions = mutableListOf<Vector3>()
    val textureCoords = mutableListOf<Vector2>()
    val normals = mutableListOf<Vector3>()
    val polygons = mutableListOf<Polygon>()
    for (line in lines) {
        val tokens = line.substringBefore('#').trim().split(Regex("\\s+"))
        val n = tokens.drop(1).mapNotNull { it.toDoubleOrNull() }
        when (tokens[0]) {
            "v" -> positions.add(Vector3(n[0], n[1], n[2]))
            "vt" -> textureCoords.add(Vector2(n[0], n.getOrElse(1) { 0.0 }))
            "vn" -> normals.add(Vector3(n[0], n[1], n[2]))
            "f" -> {
                // indices are 1-based, negative ones count back from the latest element
                fun index(s: String?, size: Int) = s?.toIntOrNull()?.let { if (it < 0) size + it else it - 1 } ?: -1
                val refs = tokens.drop(1).map { it.split('/') }
                polygons.add(Polygon(
                    refs.map { index(it[0], positions.size) },
                    refs.map { index(it.getOrNull(1), textureCoords.size) },
                    refs.map { index(it.getOrNull(2), normals.size) }
                ))
            }
        }
    }
    return MeshData(positions, textureCoords, normals, polygons)
}

/** Triangles (each polygon fanned from its first corner) with position, normal and texture coordinate. */
fun MeshData.toVertexBuffer(): VertexBuffer {
    val triangles = polygons.flatMap { p -> (1 until p.positions.size - 1).flatMap { listOf(0, it, it + 1) }.map { p to it } }
    return vertexBuffer(vertexFormat {
        position(3)
        normal(3)
        textureCoordinate(2)
    }, triangles.size).also { vb ->
        vb.put {
            for ((p, i) in triangles) {
                write(positions[p.positions[i]])
                write(normals.getOrNull(p.normals[i]) ?: faceNormal(p))
                write(textureCoords.getOrNull(p.textureCoords[i]) ?: Vector2.ZERO)
            }
        }
    }
}

private fun MeshData.faceNormal(p: Polygon): Vector3 {
    val a = positions[p.positions[0]]
    return ((positions[p.positions[1]] - a) cross (positions[p.positions[2]] - a)).normalized
}

/** The outline of every polygon, as its corner positions. */
fun MeshData.wireframe(): List<List<Vector3>> = polygons.map { p -> p.positions.map { positions[it] } }
