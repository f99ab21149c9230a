// Stand-in for Fabric API's rendering events: the end of the world's rendering, and the HUD.
package net.fabricmc.fabric.api.client.rendering.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310
import net.minecraft.class_332

object WorldRenderEvents {
    val END = Event<(class_310) -> Unit>()
}

object HudRenderCallback {
    // The second value is the tick delta
    val EVENT = Event<(class_332, Float) -> Unit>()
}
