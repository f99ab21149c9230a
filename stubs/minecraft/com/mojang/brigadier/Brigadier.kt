// Stand-in for the Brigadier command library: a tree of literal words and greedy string arguments,
// enough for the mod's command tree.
package com.mojang.brigadier

import com.mojang.brigadier.context.CommandContext

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class ArgumentBuilder<S>(val name: String, val isArgument: Boolean) {
    val children = mutableListOf<ArgumentBuilder<S>>()
    var command: Command<S>? = null

    fun then(child: ArgumentBuilder<S>) = apply { children += child }

    fun executes(command: Command<S>) = apply { this.command = command }
}

class CommandSyntaxException(message: String) : Exception(message)

class CommandDispatcher<S> {
    private val root = ArgumentBuilder<S>("", false)

    fun register(command: ArgumentBuilder<S>) = root.then(command)

    // Walks the tree word by word; a (greedy) argument takes the rest of the input
    fun execute(input: String, source: S): Int {
        val arguments = mutableMapOf<String, String>()
        var node = root
        var rest = input.trim()
        while (rest.isNotEmpty()) {
            val word = rest.substringBefore(' ')
            node = node.children.firstOrNull { !it.isArgument && it.name == word }
                ?.also { rest = rest.substringAfter(' ', "").trimStart() }
                ?: node.children.firstOrNull { it.isArgument }?.also { arguments[it.name] = rest; rest = "" }
                ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        }
        val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, arguments))
    }
}
