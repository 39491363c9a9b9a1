/*
 * A GLSurfaceView renderer used only to detect the GPU family. When the GL surface is created it
 * classifies the renderer string, writes the result into the activity's gpuType and then raises
 * gpuTypeReady. Its resize and draw callbacks do nothing.
 */
package app.launcher.ui;

import android.opengl.GLSurfaceView;

import com.renlelio.launcher.ActivityMain;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GpuVendorRenderer implements GLSurfaceView.Renderer {
    public final ActivityMain activity;

    public GpuVendorRenderer(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Matching is a case-insensitive substring test in the order shown; for example "Adreno
        // (TM) 640" becomes "adreno (tm) 640" and yields 2, and an unmatched string yields 0.
        String s = gl.glGetString(GL10.GL_RENDERER).toLowerCase();
        if (s.contains("mali")) {
            activity.gpuType = 1;
        } else if (s.contains("adreno")) {
            activity.gpuType = 2;
        } else if (s.contains("powervr")) {
            activity.gpuType = 3;
        } else {
            activity.gpuType = 0;
        }
        // Set only after gpuType is written, so the flag means the value is ready.
        activity.gpuTypeReady = true;
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {}
    @Override public void onDrawFrame(GL10 gl) {}
}
