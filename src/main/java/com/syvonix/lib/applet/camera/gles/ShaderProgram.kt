/*
 * Compiles and links a textured-quad shader pair at construction, choosing the fragment shader and
 * texture target from the type: sampler2D for 2D textures, samplerExternalOES for external ones.
 * createTexture makes textures for that target, draw binds one to unit 0 and draws a full-viewport
 * triangle strip with the texture's transform, and release deletes the program. Every GL call
 * here, the constructor's included, needs a current GLES 2 context on the calling thread.
 */
package com.syvonix.lib.applet.camera.gles

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A GLES 2 program that draws a texture (a 2D texture or an external one, such as a camera
 * frame's) over the whole viewport, with the texture's transform matrix.
 */
class ShaderProgram(private val type: Type) {

    enum class Type { TEXTURE_2D, TEXTURE_EXT }

    companion object {
        /**
         * Texture coordinates are multiplied by uTexMatrix before sampling, so an external
         * texture's transform, or the identity, decides which part of the image lands where.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = (uTexMatrix * aTextureCoord).xy;
            }
        """
        private const val FRAGMENT_2D = """
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform sampler2D sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
        /**
         * External textures need the OES extension and their own sampler type; the body is the
         * same as the 2D shader's.
         */
        private const val FRAGMENT_EXT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
        /**
         * Four clip-space corners, bottom-left, bottom-right, top-left, top-right, which as a
         * triangle strip cover the viewport; TEX_COORDS gives the matching texture corners.
         */
        private val VERTICES = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val TEX_COORDS = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        private val IDENTITY = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }

        /**
         * glVertexAttribPointer reads from a direct buffer in native byte order; 4 bytes per
         * float, and position(0) so reading starts at the first value.
         */
        private fun buffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }

        private fun compile(kind: Int, source: String): Int {
            val shader = GLES20.glCreateShader(kind)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            // A failed compile deletes the shader and throws with the compiler's log.
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("shader compile failed: $log")
            }
            return shader
        }
    }

    val textureTarget: Int = if (type == Type.TEXTURE_EXT) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D

    private var program: Int = GLES20.glCreateProgram().also { program ->
        val vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, if (type == Type.TEXTURE_EXT) FRAGMENT_EXT else FRAGMENT_2D)
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // Deleting after linking only flags the shaders; they stay alive while attached to the
        // program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("program link failed: $log")
        }
    }

    /**
     * Looked up once after linking and reused by every draw.
     */
    private val positionLoc = GLES20.glGetAttribLocation(program, "aPosition")
    private val textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord")
    private val texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix")
    private val vertices = buffer(VERTICES)
    private val texCoords = buffer(TEX_COORDS)

    /**
     * A new texture of this program's kind, with linear filtering and edge clamping.
     */
    fun createTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(textureTarget, textures[0])
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    /**
     * Draws the texture over the viewport; a null matrix draws it as it is.
     */
    fun draw(textureId: Int, texMatrix: FloatArray?) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureTarget, textureId)
        // A null matrix uses the shared identity; the stride of 8 below is two 4-byte floats per
        // vertex.
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix ?: IDENTITY, 0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices)
        GLES20.glEnableVertexAttribArray(textureCoordLoc)
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(textureCoordLoc)
        // Leaves texture and program bindings at zero for other GL code on the same context.
        GLES20.glBindTexture(textureTarget, 0)
        GLES20.glUseProgram(0)
    }

    fun release() {
        // Zeroing program makes a second release do nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }
}
