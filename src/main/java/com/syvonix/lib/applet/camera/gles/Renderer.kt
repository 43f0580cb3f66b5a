package com.syvonix.lib.applet.camera.gles

/**
 * Draws textures with one [ShaderProgram] on the current EGL context.
 */
open class Renderer(private var program: ShaderProgram?) {

    fun createTexture(): Int = program?.createTexture() ?: throw IllegalStateException("renderer released")

    open fun draw(textureId: Int, transformMatrix: FloatArray?) {
        program?.draw(textureId, transformMatrix)
    }

    /**
     * With doEglCleanup the program is deleted (the context must be current); without it only
     * dropped, as when the context is already gone.
     */
    fun release(doEglCleanup: Boolean) {
        if (doEglCleanup) {
            program?.release()
        }
        program = null
    }
}
