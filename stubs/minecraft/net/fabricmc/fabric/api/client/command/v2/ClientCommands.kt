// Stand-in for Fabric API's client commands: tree builders, the registration event, and a source whose
// feedback goes to the chat.
package net.fabricmc.fabric.api.client.command.v2

import com.mojang.brigadier.ArgumentBuilder
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2561
import net.minecraft.class_310

object ClientCommandManager {
    fun literal(name: String) = ArgumentBuilder<FabricClientCommandSource>(name, false)

    fun argument(name: String, type: StringArgumentType) = ArgumentBuilder<FabricClientCommandSource>(name, true)
}

object ClientCommandRegistrationCallback {
    // The second value stands for the registry access, which the stand-in has none of
    val EVENT = Event<(CommandDispatcher<FabricClientCommandSource>, Any?) -> Unit>()
}

class FabricClientCommandSource(private val client: class_310) {
    fun sendFeedback(message: class_2561) = client.field_1705.method_1743().method_1812(message)
}
