// Stand-in for the Google Cardboard SDK's Eye (a device SDK that no registry here serves):
// which eye is drawn, its view matrix (no offset here) and a 90-degree square perspective.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    private final float[] eyeView = new float[16];

    public Eye(int type) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float[] perspective = new float[16];
        Matrix.perspectiveM(perspective, 0, 90f, 1f, zNear, zFar);
        return perspective;
    }
}
