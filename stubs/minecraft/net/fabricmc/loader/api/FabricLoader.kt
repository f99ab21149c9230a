// Stand-in for Fabric Loader: reads each fabric.mod.json on the class path, keeps its mod container and
// runs its client entrypoints (adapter "kotlin": the object's INSTANCE).
package net.fabricmc.loader.api

import java.util.Optional
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.ClientModInitializer

class Version(val friendlyString: String)

class ModMetadata(val id: String, val version: Version)

class ModContainer(val metadata: ModMetadata)

class FabricLoader private constructor() {
    private val mods = mutableMapOf<String, ModContainer>()

    fun getModContainer(id: String): Optional<ModContainer> = Optional.ofNullable(mods[id])

    fun loadMods() {
        val manifests = javaClass.classLoader.getResources("fabric.mod.json").toList()
            .map { Json.parseToJsonElement(it.readText()).jsonObject }
        for (manifest in manifests) {
            val id = manifest.getValue("id").jsonPrimitive.content
            mods[id] = ModContainer(ModMetadata(id, Version(manifest.getValue("version").jsonPrimitive.content)))
        }
        for (manifest in manifests) {
            // Each entrypoint must be an object with a value here; Fabric Loader also accepts a
            // plain class-name string, which this stub would fail on.
            for (entrypoint in manifest["entrypoints"]?.jsonObject?.get("client")?.jsonArray.orEmpty()) {
                val className = entrypoint.jsonObject.getValue("value").jsonPrimitive.content
                (Class.forName(className).getField("INSTANCE").get(null) as ClientModInitializer).onInitializeClient()
            }
        }
    }

    companion object {
        private val instance = FabricLoader()

        fun getInstance() = instance
    }
}
