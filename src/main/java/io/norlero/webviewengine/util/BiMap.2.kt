package io.norlero.webviewengine.util

/**
 * Calls each BiMap operation once. Every result except the println line is discarded, so only a
 * thrown exception would show here.
 */
fun main() {
        val map = BiMap<String, Int>()
        map.put("a", 1)
        map.put("a", 2)
        map.set("b", 3)

        map.forcePut("c", 2)
        map.get("c")

        map.getKey(3)
        map.containsKey("b")
        map.containsValue(99)

        println("existsKey(x)=" + map.contains("x") + ", existsValue(2)=" + map.inverse.contains(2))

        map.removeByKey("b")
        map.removeByValue(2)

        map.put("x", 10)
        map.put("y", 20)

        map.inverse.get(10)
        map.inverse.put(20, "z")

        map.inverse.forcePut(10, "z")

        map.inverse.removeByKey(10)

        map.asMapView()

        map.keysView()

        map.valuesView()

        map.toMapSnapshot()

        for ((key, value) in map) {
        }

        map.forEach { k, _ -> }

        map.size
        map.isEmpty()

        map.clear()
}
