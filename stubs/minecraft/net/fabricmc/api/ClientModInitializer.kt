// Stand-in for Fabric Loader's API types that the mod names.
package net.fabricmc.api

interface ClientModInitializer {
    fun onInitializeClient()
}

enum class EnvType { CLIENT, SERVER }

annotation class Environment(val value: EnvType)
