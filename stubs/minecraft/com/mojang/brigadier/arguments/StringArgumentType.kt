// Stand-in for Brigadier's string argument: only the greedy kind, which takes the rest of the input.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext

object StringArgumentType {
    fun greedyString() = this

    fun getString(context: CommandContext<*>, name: String) = context.arguments.getValue(name)
}
