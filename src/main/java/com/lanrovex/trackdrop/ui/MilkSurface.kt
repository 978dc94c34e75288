/*
 * Renders the native visualizer in an OpenGL ES 3 view with a fixed 1280x720 buffer. The native
 * handle is created on the GL thread and destroyed there when the surface goes away. Each drawn
 * frame loads the preset if it changed, then consumes the latest audio samples, passing null when
 * none arrived since the last frame.
 */
package com.lanrovex.trackdrop.ui

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class MilkSurface(context: Context, private val samples: AtomicReference<ByteArray>) : GLSurfaceView(context) {
    private var handle = 0L
    private var loaded = ""

    @Volatile var preset = ""

    init {
        setEGLContextClientVersion(3)
        holder.setFixedSize(1280, 720)
        setRenderer(object : Renderer {
            override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
                handle = MilkEngine.create()
                // A new handle has no preset yet, so clearing loaded makes the next frame load it
                // again.
                loaded = ""
            }

            override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
                if (handle != 0L) MilkEngine.resize(handle, width, height)
            }

            override fun onDrawFrame(gl: GL10) {
                if (handle == 0L) return
                val target = preset
                if (target.isNotEmpty() && target != loaded) {
                    MilkEngine.load(handle, target)
                    loaded = target
                }
                MilkEngine.frame(handle, samples.getAndSet(null))
            }
        })
        // Frames are drawn only when a render is requested, not continuously.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Destruction is queued on the GL thread, where the handle lives, before the superclass
        // stops that thread.
        queueEvent {
            if (handle != 0L) MilkEngine.destroy(handle)
            handle = 0
        }
        super.surfaceDestroyed(holder)
    }
}
