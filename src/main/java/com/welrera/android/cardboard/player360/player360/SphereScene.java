/*
 * Plays one video through a MediaPlayer whose output surface wraps a SurfaceTexture on an external
 * OES texture, and draws that texture inside a UV sphere once per eye. onFrameAvailable may arrive
 * on another thread; it only raises a flag under the object's lock, and onNewFrame on the render
 * thread latches the frame and its texture transform. onSurfaceCreated must run before drawing,
 * since it creates the texture, hands the player its surface, links the program and fills the
 * vertex buffer that onDrawEye reads. Seeking, position and duration do nothing or answer 0 until
 * onPrepared, while a play request made earlier is remembered and honoured there.
 */
package com.welrera.android.cardboard.player360.player360;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.View;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.welrera.android.cardboard.player360.videos.database.VideosContract;
import com.welrera.android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Plays a video with its own MediaPlayer and draws its frames on the inside of a sphere, for each
 * eye the part of the frame that the display format gives that eye.
 */
public class SphereScene implements CardboardView.StereoRenderer, SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = "SphereScene";

    /**
     * Receives the buffering percent that onBufferingUpdate forwards from the player.
     */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    /**
     * 32 latitude stacks by 64 longitude slices, two triangles per cell, give 32 * 64 * 6 = 12288
     * vertices; radius 10 lies inside the 0.1 to 100 depth range used in onDrawEye.
     */
    private static final int SPHERE_STACKS = 32;
    private static final int SPHERE_SLICES = 64;
    private static final float SPHERE_RADIUS = 10f;

    /**
     * Passes the sphere's texture coordinates through unchanged, so all mapping of frame layout
     * happens in the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // uFrameRect is the eye's part of the frame (left, top, width, height); uHalfSphere maps it on
    // the front half only, leaving the back black.
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "uniform vec4 uFrameRect;\n" +
            "uniform float uHalfSphere;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    float u = uHalfSphere > 0.5 ? (vTexCoord.x - 0.25) * 2.0 : vTexCoord.x;\n" +
            "    if (u < 0.0 || u > 1.0) {\n" +
            "        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "    } else {\n" +
            "        vec2 f = uFrameRect.xy + vec2(u, vTexCoord.y) * uFrameRect.zw;\n" +
            "        gl_FragColor = texture2D(uTexture, (uSTMatrix * vec4(f.x, 1.0 - f.y, 0.0, 1.0)).xy);\n" +
            "    }\n" +
            "}\n";

    /**
     * Call loadVideo at most once per scene, because MediaPlayer's setDataSource throws
     * IllegalStateException once the player has left the idle state.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Becomes true only in onPrepared and is never reset.
     */
    private boolean prepared = false;
    /**
     * Holds the last play or pause request, so that onPrepared can honour it.
     */
    private boolean playWhenPrepared = false;
    /**
     * Stays 0 until the player reports its first buffering update.
     */
    private int bufferedPct = 0;
    private View loadingSpinner;
    private OnBufferingUpdateListener onBufferingUpdateListener;

    /**
     * Holds the 2D 360 default or a value passed through getValidDisplayFormat; getEyeFrameRect
     * and the half-sphere test in onDrawEye both read it.
     */
    private String videoFormat = VideosContract.VideoEntry.Format.FORMAT_2D_360;
    /**
     * When false, onNewFrame resets headView to identity, and only the drag offsets steer the
     * view.
     */
    private boolean drawGyroscopeView = true;
    /**
     * These are degrees that offsetLookingDirection adds to, with no clamping or wrapping.
     * onDrawEye applies them as a rotation about y by yaw and about x by pitch.
     */
    private float yawOffset = 0f;
    private float pitchOffset = 0f;

    private SurfaceTexture surfaceTexture;
    /**
     * Set by onFrameAvailable and cleared by onNewFrame, both inside synchronized blocks on this
     * object.
     */
    private boolean frameAvailable = false;
    private int program;
    // Looked up once the program is linked, not on every frame.
    private int mvpMatrixHandle;
    private int stMatrixHandle;
    private int frameRectHandle;
    private int halfSphereHandle;
    private int positionHandle;
    private int texCoordHandle;
    private FloatBuffer sphereVertices;
    private int sphereVertexCount;
    /**
     * Stays identity until the first frame is latched, then holds the SurfaceTexture transform of
     * the latest frame.
     */
    private final float[] stMatrix = new float[16];
    private final float[] headView = new float[16];
    /**
     * Scratch matrices that every onDrawEye call overwrites.
     */
    private final float[] dragMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] eyeViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Both matrices start at identity so that a draw before the first frame or head pose still has
     * a defined transform.
     */
    public SphereScene(Context context) {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(headView, 0);
    }

    public void setLoadingSpinner(View loadingSpinner) {
        this.loadingSpinner = loadingSpinner;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setVideoFormat(String format) {
        // Each format is run through getValidDisplayFormat, so videoFormat only holds what that
        // method returns.
        videoFormat = VideosContract.VideoEntry.Format.getValidDisplayFormat(format);
    }

    /**
     * Takes a file path or an http(s) address; null loads nothing.
     */
    public void loadVideo(String videoUrl) {
        if (videoUrl == null) return;
        try {
            mediaPlayer.setDataSource(videoUrl);
        } catch (IOException e) {
            // On a source that cannot be opened, the spinner is not shown and preparation never
            // starts, so prepared stays false.
            Log.e(TAG, "Cannot open video " + videoUrl + ": " + e.getMessage());
            return;
        }
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        // Preparation runs in the background; onPrepared hides the spinner again and starts
        // playback if play was already asked for.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
        // Covers a play call made while the player was still preparing.
        if (playWhenPrepared) mediaPlayer.start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPct = percent;
        if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(percent);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        // Checks prepared first so that the player is not asked about playing before it has been
        // prepared.
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Before preparation it only asks for the video to start once prepared.
     */
    public void play() {
        playWhenPrepared = true;
        if (prepared) mediaPlayer.start();
    }

    public void pause() {
        // Cleared before the check so that a pause during preparation cancels an earlier play.
        playWhenPrepared = false;
        if (isPlaying()) mediaPlayer.pause();
    }

    public void seekTo(int ms) {
        if (prepared) mediaPlayer.seekTo(ms);
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getBufferedPct() {
        return bufferedPct;
    }

    public boolean getDrawGyroscopeView() {
        return drawGyroscopeView;
    }

    public void setDrawGyroscopeView(boolean drawGyroscopeView) {
        this.drawGyroscopeView = drawGyroscopeView;
    }

    /**
     * @param offsetAngles {yaw, pitch} in degrees, added to the current drag offsets
     */
    public void offsetLookingDirection(float[] offsetAngles) {
        // Example: passing {10, -5} twice gives a yaw of 20 and a pitch of -10 degrees.
        yawOffset += offsetAngles[0];
        pitchOffset += offsetAngles[1];
    }

    /**
     * The part of the frame {left, top, width, height}, as fractions of the frame, that an eye sees:
     * over/under 3D360 gives the top half to the left eye and the bottom half to the right one,
     * side by side 3D180 and 3D180E the left half to the left eye and the right half to the right one,
     * and 2D formats the whole frame. A monocular eye sees the left eye's part.
     */
    static float[] getEyeFrameRect(String format, int eyeType) {
        // A right eye gets second = 0.5, so 3D360 yields {0, 0.5, 1, 0.5} and 3D180 yields {0.5,
        // 0, 0.5, 1}; every other eye type takes 0.
        float second = (eyeType == Eye.Type.RIGHT) ? 0.5f : 0f;
        if (format.equals(VideosContract.VideoEntry.Format.FORMAT_3D_360))
            return new float[]{0f, second, 1f, 0.5f};
        if (format.equals(VideosContract.VideoEntry.Format.FORMAT_3D_180) ||
                format.equals(VideosContract.VideoEntry.Format.FORMAT_3D_180_EQUI))
            return new float[]{second, 0f, 0.5f, 1f};
        // Any format not matched above, 2D or otherwise, gets the whole frame.
        return new float[]{0f, 0f, 1f, 1f};
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        // Runs on the GL thread with the context current; the external OES target is what the
        // fragment shader's samplerExternalOES samples.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Connects the player's output to the texture, so onFrameAvailable fires as frames are
        // decoded into it.
        mediaPlayer.setSurface(new Surface(surfaceTexture));

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        frameRectHandle = GLES20.glGetUniformLocation(program, "uFrameRect");
        halfSphereHandle = GLES20.glGetUniformLocation(program, "uHalfSphere");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");

        // Each vertex: x, y, z, u, v; u runs around the sphere with its middle straight ahead (-z),
        // v from the top pole down.
        sphereVertexCount = SPHERE_STACKS * SPHERE_SLICES * 6;
        // Each vertex takes 5 floats of 4 bytes, so 12288 * 20 = 245760 bytes; the buffer is
        // direct and in native byte order, as a client-side array for glVertexAttribPointer needs.
        sphereVertices = ByteBuffer.allocateDirect(sphereVertexCount * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Each cell's two triangles as {slice step, stack step} offsets: (0,0), (0,1), (1,0) and
        // then (1,0), (0,1), (1,1).
        int[][] corners = {{0, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 1}, {1, 1}};
        for (int stack = 0; stack < SPHERE_STACKS; stack++) {
            for (int slice = 0; slice < SPHERE_SLICES; slice++) {
                for (int[] corner : corners) {
                    float u = (slice + corner[0]) / (float) SPHERE_SLICES;
                    float v = (stack + corner[1]) / (float) SPHERE_STACKS;
                    // u = 0.5 gives longitude 0, the point (0, y, -r cos latitude) straight ahead,
                    // while u = 0 and u = 1 meet behind at ±π. v = 0 gives latitude π/2, the top
                    // pole.
                    double longitude = (u - 0.5) * 2 * Math.PI;
                    double latitude = (0.5 - v) * Math.PI;
                    sphereVertices.put((float) (SPHERE_RADIUS * Math.cos(latitude) * Math.sin(longitude)));
                    sphereVertices.put((float) (SPHERE_RADIUS * Math.sin(latitude)));
                    sphereVertices.put((float) (-SPHERE_RADIUS * Math.cos(latitude) * Math.cos(longitude)));
                    sphereVertices.put(u);
                    sphereVertices.put(v);
                }
            }
        }
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Locked because this callback and onNewFrame can run on different threads.
        synchronized (this) {
            frameAvailable = true;
        }
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        synchronized (this) {
            if (frameAvailable) {
                // updateTexImage needs the GL context current, so it runs here on the render
                // thread rather than in the frame callback.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                frameAvailable = false;
            }
        }
        if (drawGyroscopeView)
            headTransform.getHeadView(headView, 0);
        else
            Matrix.setIdentityM(headView, 0);
    }

    @Override
    public void onDrawEye(Eye eye) {
        // Clears both color and depth for each eye before the sphere is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // drag = Rx(pitch) * Ry(yaw), so a vertex is turned by yaw first; the final transform is
        // projection * eye view * head view * drag.
        Matrix.setRotateM(dragMatrix, 0, pitchOffset, 1f, 0f, 0f);
        Matrix.rotateM(dragMatrix, 0, yawOffset, 0f, 1f, 0f);
        Matrix.multiplyMM(viewMatrix, 0, headView, 0, dragMatrix, 0);
        Matrix.multiplyMM(eyeViewMatrix, 0, eye.getEyeView(), 0, viewMatrix, 0);
        // The 0.1 to 100 depth range encloses the radius-10 sphere around the eye.
        Matrix.multiplyMM(mvpMatrix, 0, eye.getPerspective(0.1f, 100f), 0, eyeViewMatrix, 0);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glUniform4fv(frameRectHandle, 1, getEyeFrameRect(videoFormat, eye.getType()), 0);
        // Formats ending in 360 fill the whole sphere. Other formats set the flag, and the shader
        // remaps sphere u 0.25 to 0.75 onto 0 to 1: u 0.5 straight ahead samples the middle of the
        // frame, and any u below 0.25 or above 0.75 is black.
        GLES20.glUniform1f(halfSphereHandle, videoFormat.endsWith("360") ? 0f : 1f);

        // Both attributes read the same buffer with a 20-byte stride; the position set before each
        // pointer call selects the x or the u offset, so each position call must stay before its
        // pointer call.
        sphereVertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, sphereVertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        sphereVertices.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, sphereVertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Redraws the whole sphere for every eye, without index buffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, sphereVertexCount);
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public void onRendererShutdown() {
        Log.d(TAG, "Renderer shut down");
    }
}
