// Stand-in for Fabric API's key binding helper; a key binding registers itself when it is made.
package net.fabricmc.fabric.api.client.keybinding.v1

import net.minecraft.class_304

object KeyBindingHelper {
    fun registerKeyBinding(keyBinding: class_304) = keyBinding
}
