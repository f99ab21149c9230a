// Stand-in for Fabric API's client lifecycle and tick events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310

object ClientLifecycleEvents {
    val CLIENT_STARTED = Event<(class_310) -> Unit>()
    val CLIENT_STOPPING = Event<(class_310) -> Unit>()
}

object ClientTickEvents {
    val END_CLIENT_TICK = Event<(class_310) -> Unit>()
}
