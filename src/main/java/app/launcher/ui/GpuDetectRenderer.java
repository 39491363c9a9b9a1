/*
 * Renderer used only to identify the GPU: when the GL surface is created it lowercases the
 * GL_RENDERER string and stores a vendor code in install.gpuType. Size changes and frame draws do
 * nothing.
 */
package app.launcher.ui;

import android.opengl.GLSurfaceView;

import com.renlelio.launcher.ActivityInstall;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GpuDetectRenderer implements GLSurfaceView.Renderer {
    public final ActivityInstall install;
    public GpuDetectRenderer(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The checks below run in order, so a renderer name containing both mali and adreno gives
        // 1.
        String render = gl.glGetString(GL10.GL_RENDERER).toLowerCase();
        // GPU codes: 1 Mali, 2 Adreno, 3 PowerVR, -1 any other
        if (render.contains("mali")) install.gpuType = 1;
        else if (render.contains("adreno")) install.gpuType = 2;
        else if (render.contains("powervr")) install.gpuType = 3;
        else install.gpuType = -1;
    }

    @Override public void onSurfaceChanged(GL10 gl, int w, int h) {}
    @Override public void onDrawFrame(GL10 gl) {}
}
