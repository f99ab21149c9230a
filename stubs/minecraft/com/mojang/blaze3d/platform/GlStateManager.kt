// Stand-in for the game's blaze3d GlStateManager: the calls the mod makes, passed straight to OpenGL.
package com.mojang.blaze3d.platform

import java.nio.IntBuffer
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL30

/**
 * Unlike the game's GlStateManager, none of these calls checks that it runs on the render thread.
 */
object GlStateManager {
    fun _glGenBuffers() = GL15.glGenBuffers()

    fun _glBufferData(target: Int, size: Long, usage: Int) = GL15.glBufferData(target, size, usage)

    fun _glUnmapBuffer(target: Int) = GL15.glUnmapBuffer(target)

    fun _glBindFramebuffer(target: Int, framebuffer: Int) = GL30.glBindFramebuffer(target, framebuffer)

    fun _glBlitFrameBuffer(srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int, dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int, mask: Int, filter: Int) =
        GL30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter)

    fun _readPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Long) =
        GL11.glReadPixels(x, y, width, height, format, type, pixels)

    fun _texImage2D(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, pixels: IntBuffer?) =
        GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels)
}
