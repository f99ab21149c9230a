// Stand-in for Fabric API's server lifecycle events; the stand-in client has no server object to hand on.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event

object ServerLifecycleEvents {
    val SERVER_STOPPING = Event<(Any?) -> Unit>()
}
