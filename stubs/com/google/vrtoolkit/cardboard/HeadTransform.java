// Stand-in for the Google Cardboard SDK's HeadTransform (a device SDK that no registry here serves):
// the head's rotation as a 4x4 view matrix; with no sensors here it stays at rest (identity).
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
    private final float[] headView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
