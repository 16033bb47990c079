// Stand-in for the Google Cardboard SDK's CardboardView (a device SDK that no registry here serves):
// a plain FrameLayout that keeps its renderer and flags and renders nothing; it never calls the renderer.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends FrameLayout {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);
        void onDrawEye(Eye eye);
        void onFinishFrame(Viewport viewport);
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated(EGLConfig config);
        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private boolean vrMode = true;
    private boolean settingsButtonEnabled = true;
    private boolean gyroBiasEstimationEnabled = true;

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean getVRMode() {
        return vrMode;
    }

    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButtonEnabled = enabled;
    }

    public void setGyroBiasEstimationEnabled(boolean enabled) {
        gyroBiasEstimationEnabled = enabled;
    }
}
