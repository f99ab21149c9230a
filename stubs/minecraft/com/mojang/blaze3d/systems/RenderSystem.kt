// Stand-in for the game's blaze3d RenderSystem: the calls the mod makes, passed straight to OpenGL.
package com.mojang.blaze3d.systems

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15

object RenderSystem {
    fun glBindBuffer(target: Int, buffer: Int) = GL15.glBindBuffer(target, buffer)

    fun glDeleteBuffers(buffer: Int) = GL15.glDeleteBuffers(buffer)

    fun bindTexture(texture: Int) = GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture)
}
