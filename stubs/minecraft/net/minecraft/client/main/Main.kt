// Stand-in for the game's start: makes the client, reads chat lines from standard input, and runs the loop
// until the window closes or the input ends.
package net.minecraft.client.main

import kotlin.concurrent.thread
import kotlin.system.exitProcess
import net.minecraft.class_310

fun main() {
    val client = class_310()
    thread(isDaemon = true) {
        System.`in`.bufferedReader().forEachLine { line -> client.submit { client.chat(line) } }
        client.submit { client.running = false }
    }
    client.run()
    exitProcess(0)
}
