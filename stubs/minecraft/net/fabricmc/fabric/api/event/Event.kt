// Stand-in for Fabric API's event: listeners in the order they registered; the stand-in client calls them.
package net.fabricmc.fabric.api.event

import java.util.concurrent.CopyOnWriteArrayList

class Event<T> {
    val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        listeners += listener
    }
}
