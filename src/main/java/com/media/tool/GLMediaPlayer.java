/*
 * Plays media through native methods and shows it in an OpenGL ES 2.0 view that draws only on
 * request, delegating the drawing to a swappable GlRenderer. setPlayerType picks TextureRenderer
 * or PanoramaRenderer, and the GL thread's surface and draw callbacks forward to that renderer
 * and, for media type 0, to native hooks. Player events arrive as integer codes in onEvent, which
 * requests redraws, tracks the video size and frame count, and posts PlayerCallback calls through
 * mHandler. Touch gestures and the rotation-vector sensor feed scroll, fling, scale, tap and
 * orientation input to the same renderer, each followed by requestRender. The view must be created
 * with an Activity context, because init and onSurfaceChanged cast getContext() to Activity to
 * read the display rotation.
 */
package com.media.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.media.tool.base.CallbackList;
import com.media.tool.base.CallbackList.CallbackAction;
import com.media.tool.render.GlRenderer;
import com.media.tool.base.PlayerCallback;
import com.media.tool.render.RendererCallback;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Registers itself as its own GLSurfaceView.Renderer, so the GL-thread callbacks below only
 * forward to mRenderer and the native side.
 */
public class GLMediaPlayer extends GLSurfaceView implements GLSurfaceView.Renderer {

	private static final String TAG = "GLMediaPlayer";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ORIENTATION = false;

    /**
     * Stored by setDataSource(long, boolean); elsewhere in this class it is only read for the log
     * line in surfaceCreated.
     */
    private long mDataSourceHandle;


    /**
     * Cleared only in the VIDEO_FRAME_COME branch of onEvent, so onFirstFrame is dispatched at
     * most once for the life of this view.
     */
    private boolean mFirstFrameCome = true;
    /**
     * Set by both onSurfaceCreated and onSurfaceChanged; frame events skip requestRender until it
     * is true.
     */
    private boolean mIsSurfaceReady = false;

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that constructs
     * the view, so every dispatched PlayerCallback runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private CallbackList<PlayerCallback> mCallbacks = new CallbackList<PlayerCallback>();

    /**
     * Values of arg1 in a MEDIA_BUFFERING event; onEvent compares against BUFFERING_BEGIN only.
     */
    public static final int BUFFERING_BEGIN = 1;
    public static final int BUFFERING_END = 0;
    public static final int BUFFERING_TYPE_AUDIO = 0;
    public static final int BUFFERING_TYPE_VIDEO = 1;

    /**
     * Scale modes handed to GlRenderer.onModeChanged.
     */
    public static final int SCALE_MODE_BEST_FIT = 0;
    public static final int SCALE_MODE_FULL_SCREEN = 1;

    public static final int ERROR_CODE_NO_ERROR = 0;
    public static final int ERROR_CODE_NO_DATA = -1;
    public static final int ERROR_CODE_INVALID_PARAMETER = -2;
    public static final int ERROR_CODE_INVALID_DATA = -3;
    public static final int ERROR_CODE_OPEN_FILE_FAILED = -4;

    /**
     * MEDIA_* constants are event types switched on in onEvent, while MEDIA_INFO_* are arg1
     * sub-codes of a MEDIA_INFO event. These two sets overlap numerically, for example
     * MEDIA_INFO_STREAM_MODE and MEDIA_BUFFERING are both 3.
     */
    public static final int MEDIA_ERROR = 100;
    public static final int MEDIA_INFO = 200;
    public static final int MEDIA_INFO_DOWNLOAD_SIZE = 1;
    public static final int MEDIA_INFO_RECORD_FINISH = 2;
    public static final int MEDIA_INFO_RECORD_PROGRESS = 10;
    public static final int MEDIA_INFO_STREAM_MODE= 3;
    public static final int MEDIA_INFO_GPS_DATA= 4;
    public static final int MEDIA_INFO_STARTTIME = 0;

    public static final int MEDIA_BUFFERING = 3;
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public final static int MEDIA_EOF = 201;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;

    /**
     * Codes passed as the first argument of PlayerCallback.onInfo after onEvent translates the
     * incoming sub-codes.
     */
    public static final int MEDIAPLAYER_INFO_LOCATION = 20;
    public static final int MEDIAPLAYER_INFO_VIDEO_SIZE = 1;
    public static final int MEDIAPLAYER_INFO_DURATION = 3;
    public static final int MEDIAPLAYER_INFO_END_OF_FILE = 2;

    public static final int MEDIAPLAYER_INFO_STREAM_MODE= 10;
    public static final String MEDIA_VIDEO_NEEDBUFFER= "video-need-buffer";

    public static final int MEDIAPLAYER_INFO_STREAM_START_UNIX_TIME = 11;
    public static final int MEDIAPLAYER_INFO_STREAM_DOWNLOAD_DATA_SIZE = 12;

    public static final int MEDIAPLAYER_INFO_RECORDER_PROGRESS = 30;
    public static final int MEDIAPLAYER_INFO_RECORDER_DONE = 31;

    /**
     * VIDEO_FRAME_COME carries a new frame and its packed size; VIDEO_FRAME_FAKE only asks for a
     * redraw and is raised by the surface callbacks themselves.
     */
    public static final int VIDEO_FRAME_COME = 1000;
    public static final int VIDEO_FRAME_FAKE = 999;

    public static final int VIDEO_RECORD_FILE_TOO_BIG = 1001;

    /**
     * Both stay -1 until a VIDEO_FRAME_COME event carries a positive width and height.
     */
    private int mVideoW = -1,mVideoH = -1;

    /**
     * Public key names; none of them is read inside this class.
     */
    static public final String P2P_CLIENT_ID = "p2p-client-id";
    static public final String P2P_SERVER_HOST_IP = "p2p-server-host-ip";
    static public final String P2P_SERVER_HOST_PORT = "p2p-server-host-port";
    static public final String P2P_PEER_DEVICE_IP = "p2p-peer-device-ip";
    static public final String P2P_PEER_DEVICE_PORT="p2p-peer-device-port";
    static public final String P2P_PEER_DEVICE_ID = "p2p-peer-device-id";
    static public final String MEDIA_DECREYPT_KEY = "media-decrypt-key";
    static public final String OSS_BUCKET = "oss-bucket";
    static public final String OSS_END_POINT = "oss-end-point-domain";
    static public final String OSS_FILE_URL = "oss-file-url";
    static public final String OSS_ACCESS_KEY_ID = "oss-access-key-id";
    static public final String OSS_END_POINT_IP = "oss-end-point-ip";
    static public final String OSS_ACCESS_KEY_SECRET = "oss-access-key-secret";


    private GestureDetector mGestureDetector;
    private ScaleGestureDetector  mScaleGestureDetector;

    /**
     * Static, so the stored size is shared by every instance of this view.
     */
    private static int mAbsWidth = 0;
    private static int mAbsHeight = 0;

    /**
     * 0 selects TextureRenderer in setPlayerType; any other value selects PanoramaRenderer.
     */
    private int mRendererType = 0;

    /**
     * Passed to the renderer's constructor; the value 0 also enables the native surface-created
     * and surface-changed hooks.
     */
    private int mMediaType = 0;
    /**
     * Reset by both setDataSource overloads and raised once per VIDEO_FRAME_COME handled while the
     * surface is ready.
     */
    private int mVideoShowFrameNumber;

    private GlRenderer mRenderer;
    /**
     * Modes 1 and 3 turn the orientation sensor on; mode 1 also makes scroll, fling and pinch
     * gestures return without acting.
     */
    private int mInteractiveMode;

    /**
     * Static and refreshed in init and onSurfaceChanged; the sensor listener reads it to choose
     * how to remap the device axes.
     */
    private static int mDeviceRotation;

    //init the player
    
    public GLMediaPlayer(Context context) {
        super(context);
        init(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every mode other than 1 or 3 unregisters the sensor. Both register and unregister are
     * guarded by mSensorRegistered, so repeated calls with the same mode do nothing extra.
     */
    public void setInteractiveMode(int mode){
        mInteractiveMode = mode;
        if(mInteractiveMode == 3
                || mInteractiveMode == 1){
            registerSensor();
            Log.d(TAG, "setInteractiveMode: registerSensor");
        }else{
            unregisterSensor();
            Log.d(TAG, "setInteractiveMode: unregisterSensor");
        }
    }
    /**
     * The explicit requestRender is needed because the view draws only on demand, so the new
     * bitmap would not appear until some other event redrew.
     */
    public void setPhoto(Bitmap bitmap){
        mRenderer.setBitmap(bitmap);
        requestRender();
        Log.d(TAG, "setPhoto: "+bitmap);
    }
    public void setBig(){
        mRenderer.enableInitialZoom();
    }

    /**
     * Callbacks are stored in mCallbacks and invoked through mHandler by each dispatch call in
     * this class.
     */
    public void registerCallback(PlayerCallback cb) {
        mCallbacks.add(cb);
    }

    public void unregisterCallback(PlayerCallback cb) {
        mCallbacks.remove(cb);
    }

    /**
     * The new renderer only gets onSurfaceCreated and onSurfaceChanged when the GL surface next
     * reports them, so it has no surface size until then.
     */
    public void setPlayerType(int type, int renderer){
        Log.d(TAG, "setPlayerType: mMediaType=" + type + ", mRendererType=" + renderer);
        mMediaType = type;
        mRendererType = renderer;
        if(mRendererType == 0){            
            mRenderer = new TextureRenderer(getContext(), mMediaType);
        }else{
            mRenderer = new PanoramaRenderer(getContext(), mMediaType);
        }
        mRenderer.setListener(mRendererCallback);
        // The renderer starts in full-screen mode whenever it is replaced.
        mRenderer.onModeChanged(SCALE_MODE_FULL_SCREEN);
    }
    
    /**
     * setEGLContextClientVersion must run before setRenderer, and setRenderMode only after it, as
     * GLSurfaceView requires.
     */
    private void init(Context context) {
        Log.d(TAG, "API OK,"+android.os.Build.VERSION.SDK_INT);
        setEGLContextClientVersion(2);

        setFocusable(true);
        mGestureDetector = new GestureDetector(context, mDragListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleListner);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // This cast throws ClassCastException when the view is inflated with a non-Activity
        // context.
        mDeviceRotation =  ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();

        // Both fields still hold their defaults of 0 here, so every view starts with a
        // TextureRenderer for media type 0.
        setPlayerType(mMediaType, mRendererType);
        setWLOGLevel("=i");
    }


    public void setAbsoluteSize(int w, int h){
        mAbsWidth = w;
        mAbsHeight = h;

    }

    /**
     * Sets the data source.
     * c/c++ allocated handle.
     */
    public void setDataSource(long handle, boolean isFast){
        mDataSourceHandle = handle;
        mVideoShowFrameNumber = 0;
        setDataSourceHandle(mDataSourceHandle, isFast);
    }

    /**
     * Sets the data source from a url.
     */
    public void setDataSource(String path, boolean isFast) {
        mVideoShowFrameNumber = 0;
        setDataSourceUrl(path, isFast);
    }

    /**
     * Implemented in the libraries loaded by the static block at the end of the class; if that
     * loading failed, calling any of these throws UnsatisfiedLinkError.
     */
    public native boolean setDataSourceUrl(String path, boolean isFast);
    private native boolean setDataSourceHandle(long handle, boolean isFast);
    public native int writeBuffer(byte[] buffer);
    public native void mute(boolean mute);
    public native boolean stop();
    public native void pause();
    public native void start();
    public native void seekTo(int seekPos);
    public native int getCurrentPosition();
    public native void setParameter(String key, String param);
    public native int getDuration();
    public native boolean isPlaying();
    public native int startRecord(String path, int videoEnable, int audioEnable);
    public native int snapshot(String path);
    public native void stopRecord();
    private native void setWLOGLevel(String level);


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setAbsoluteSize(mAbsWidth, mAbsHeight);
    }

    /**
     * Number of VIDEO_FRAME_COME events handled while the surface was ready since the last
     * setDataSource.
     */
    public int getVideoShowNumber(){
        return mVideoShowFrameNumber;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        if (mRenderer != null) {
            mRenderer.onDrawFrame();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        Log.d(TAG, "onSurfaceChanged");
        mDeviceRotation =  ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();

        if (mRenderer != null) {
            mRenderer.onSurfaceChanged(w, h);
        }
        if(mMediaType == 0) {
            onSurfaceChangedNative(w, h);
        }
        // mIsSurfaceReady is already true after onSurfaceCreated, so this fake event does reach
        // requestRender.
        onEvent(VIDEO_FRAME_FAKE, 0, 0, null); //force the renderer to be refresh!
        mIsSurfaceReady = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        if(mRenderer != null){
            mRenderer.onSurfaceCreated(getWidth(), getHeight());
        }
        if(mMediaType == 0) {
            onSurfaceCreatedNative();
        }
        // On the first creation mIsSurfaceReady is still false at this point, so this fake frame
        // does not request a render; the flag is set on the next line.
        onEvent(VIDEO_FRAME_FAKE, 0, 0, null); //force the renderer to be refresh!
        mIsSurfaceReady = true;
        Log.i(TAG, "onSurfaceCreated done");
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        super.surfaceCreated(holder);
        if(this.mDataSourceHandle > 0){
            Log.i(TAG, "datasource = "+this.mDataSourceHandle);
        }

    }

    /**
     * Releases only the current renderer and calls no native method.
     */
    public void destroy(){
        mRenderer.release();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        unregisterSensor();
        super.surfaceDestroyed(holder);
    }
    /**
     * First argument of GlRenderer.onRotate: SENSOR_ON and SENSOR_OFF come with zero angles, and
     * SENSOR_CHANGED comes with real ones.
     */
    public static final int SENSOR_OFF = -1;
    public static final int SENSOR_CHANGED = 0;
    public static final int SENSOR_ON = 1;

    // use Sensor.TYPE_ROTATION_VECTOR
    private boolean mSensorRegistered = Boolean.FALSE;
    /**
     * A 4x4 matrix (16 floats), a size that getRotationMatrixFromVector and getOrientation both
     * accept.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Filled by SensorManager.getOrientation as azimuth, pitch and roll in radians; the gesture
     * listeners also read the pitch at index 1.
     */
    private float[] mOrientation = new float[3];
    /**
     * Static scratch matrix allocated in the static block and shared by all instances, used as the
     * input to remapCoordinateSystem.
     */
    private static float[] mTmp;
    /**
     * SENSOR_DELAY_GAME gives frequent updates for smooth panning. When the device has no
     * rotation-vector sensor, nothing is registered and the flag stays false, so a later call
     * tries again.
     */
    public void registerSensor() {
        if (!mSensorRegistered) {
            SensorManager sm = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor == null) {
                Log.e(TAG, "TYPE_ROTATION_VECTOR sensor not support!");
            } else {
                sm.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                mRenderer.onRotate(SENSOR_ON, 0,0,0);
                mSensorRegistered = Boolean.TRUE;
            }
        }
    }

    public void unregisterSensor() {
        if (mSensorRegistered) {
            SensorManager sm = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(sensorListener);
            mRenderer.onRotate(SENSOR_OFF, 0,0,0);
            mSensorRegistered = Boolean.FALSE;
        }
    }
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings reported as SENSOR_STATUS_UNRELIABLE are dropped without updating the
            // renderer.
            if(GLMediaPlayer.this.mHandler == null) {
                return;
            }
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                return;
            }
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    // Picks an axis remap from the display rotation: 0 and 180 degrees map to
                    // (minus Y, X), 90 degrees uses the raw matrix, and any other rotation maps to
                    // (minus X, minus Y).
                    switch (mDeviceRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            SensorManager.getRotationMatrixFromVector(mTmp, event.values);
                            SensorManager.remapCoordinateSystem(mTmp,
                                    SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRotationMatrix);
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                            break;
                        default:
                            SensorManager.getRotationMatrixFromVector(mTmp, event.values);
                            SensorManager.remapCoordinateSystem(mTmp,
                                    SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRotationMatrix);
                            break;
                    }
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
                    // Angles go to the renderer in the order azimuth, roll, pitch, which differs
                    // from the order of the array.
                    mRenderer.onRotate(SENSOR_CHANGED, mOrientation[0], mOrientation[2], mOrientation[1]);
                    requestRender();
                    break;
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Lets the renderer switch between on-demand and continuous drawing. prepareYuvFrame hands the
     * Y, U and V texture ids to the native side.
     */
    RendererCallback mRendererCallback = new RendererCallback() {

        @Override
        public void onAnimationEnd() {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }

        @Override
        public void onAnimationStart() {
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }

        @Override
        public int prepareYuvFrame(int texY, int texU, int texV) {
            return onDrawFrameNative(texY, texU, texV);
        }

    };

    /**
     * Casts the renderer to PanoramaRenderer, so this requires an earlier setPlayerType call with
     * a nonzero renderer type; with a TextureRenderer it throws ClassCastException.
     */
    public void onMode(int mode){
        ((PanoramaRenderer) mRenderer).setDisplayMode(mode);
    }

    /**
     * Has the same precondition as onMode: the current renderer must be a PanoramaRenderer.
     */
    public void setVR(boolean enabled){
        ((PanoramaRenderer)mRenderer).setStereoEnabled(enabled);
    }

    private GestureDetector.SimpleOnGestureListener mDragListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is what lets GestureDetector go on to report scroll, fling
        // and taps for the gesture.
        public boolean onDown(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(mHandler == null || mInteractiveMode == 1 || mRenderer == null) {
                return false;
            }
            float ix, iy;
            ix = distanceX;
            iy = distanceY;
            if (mSensorRegistered) {
                double sin = Math.sin(mOrientation[1]), cos = Math.cos(mOrientation[1]);
                float rotatedX = (float) (ix * cos + iy * sin);
                iy = (float) (iy * cos - ix * sin);
                ix = rotatedX;
            }
            mRenderer.onScroll(ix, iy);
            requestRender();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float vx, final float vy) {
            if(mHandler == null || mInteractiveMode == 1 || mRenderer == null) {
                return false;
            }
            float ix, iy, jx, jy;
            ix = vx;
            iy = vy;
            if (mSensorRegistered) {
                double sin = Math.sin(mOrientation[1]), cos = Math.cos(mOrientation[1]);
                jx = (float) (ix * cos + iy * sin);
                jy = (float) (iy * cos - ix * sin);
            } else {
                jx = ix;
                jy = iy;
            }
            mRenderer.onFling(jx, -jy);
            requestRender();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                @Override
                public void invoke(PlayerCallback cb) {
                    cb.onClick();
                }
            });
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(mHandler == null) {
                return false;
            }
            PointF point = new PointF(e.getX(), e.getY());
            mRenderer.onTap(point);
            requestRender();

            mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                @Override
                public void invoke(PlayerCallback cb) {
                    cb.onDoubleTap();
                }
            });

            return true;
        }
    };

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListner = new ScaleGestureDetector.SimpleOnScaleGestureListener(){

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {


                if(mHandler == null || mInteractiveMode == 1) {
                    return false;
                }

                float fScale = detector.getScaleFactor();
                float scale = (float) (Math.round(fScale * 1 * 100.0f)/100.0);
                PointF center = new PointF(detector.getFocusX(), detector.getFocusY());
                mRenderer.onScale(detector.getScaleFactor(), center);
                requestRender();

                return true;
            }
        };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }

    private native int onDrawFrameNative(int texY, int texU, int texV);
    private native void onSurfaceChangedNative(int w, int h);
    private native void onSurfaceCreatedNative();
    private native void onSurfaceDestroyedNative();


    /**
     * arg1, arg2 and data are final because the anonymous CallbackActions read them later on
     * mHandler's thread.
     */
    private void onEvent(int type, final int arg1, final int arg2, final byte[] data) {
        switch (type) {
            case MEDIA_PLAYBACK_COMPLETE:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        cb.onPlaybackComplete();
                    }
                });
                break;
            case MEDIA_BUFFERING:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        // arg1 == 1 (BUFFERING_BEGIN) means buffering started. arg2 is passed
                        // through unchanged.
                        cb.onBuffering(arg1 == BUFFERING_BEGIN, arg2);
                    }
                });
                break;
            case MEDIA_SET_VIDEO_SIZE:
                Log.d(TAG, "Video size is " + arg1 + "x" + arg2);
                break;
            // A MEDIA_INFO event whose arg1 matches none of the sub-codes below still posts an
            // action, but that action calls nothing.
            case MEDIA_INFO:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        if (arg1 == MEDIA_INFO_RECORD_PROGRESS) {
                            cb.onInfo(MEDIAPLAYER_INFO_RECORDER_PROGRESS, arg2, 0, null);
                        } else if (arg1 == MEDIA_INFO_RECORD_FINISH) {
                            cb.onInfo(MEDIAPLAYER_INFO_RECORDER_DONE, 0, 0, null);
                        } else if(arg1 == MEDIA_INFO_STREAM_MODE){
                            cb.onInfo(MEDIAPLAYER_INFO_STREAM_MODE, arg2, 0, null);
                        } else if(arg1== MEDIA_INFO_GPS_DATA){
                            cb.onInfo(MEDIAPLAYER_INFO_LOCATION,arg2,0,data);
                        }else if(arg1== MEDIA_INFO_STARTTIME){
                            cb.onInfo(MEDIAPLAYER_INFO_STREAM_START_UNIX_TIME,arg2,0,null);
                        }else if(arg1 == MEDIA_INFO_DOWNLOAD_SIZE) {
                            cb.onInfo(MEDIAPLAYER_INFO_STREAM_DOWNLOAD_DATA_SIZE, arg2, 0, null);
                        }
                    }
                });
                break;
            case MEDIA_SEEK_COMPLETE:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        cb.onSeekComplete();
                        Log.d(TAG, "onMediaSeekComplete:"+arg1+","+arg2);
                    }
                });
                break;
            case MEDIA_PREPARED:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        cb.onPrepared();
                        Log.d(TAG, "onMediaPrepared:"+arg1+","+arg2);
                    }
                });
                break;
            case VIDEO_RECORD_FILE_TOO_BIG:
                // Only logged; no callback is dispatched for this event.
                Log.w(TAG, "video reached max file size, force top record!");
                break;
            case VIDEO_FRAME_FAKE:
                // Only triggers a redraw and leaves the frame counter and first-frame state
                // unchanged.
                if (mIsSurfaceReady) {
                    requestRender();
                }
                break;
            case MEDIA_EOF:
                mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                    @Override
                    public void invoke(PlayerCallback cb) {
                        // End of file is reported through onInfo with arg2, not
                        // onPlaybackComplete.
                        cb.onInfo(MEDIAPLAYER_INFO_END_OF_FILE, arg2, 0, null);
                        Log.d(TAG, "EOF reach!");
                    }
                });
                break;
            case GLMediaPlayer.VIDEO_FRAME_COME:
                if (mIsSurfaceReady) {
                    requestRender();

                    // Frame size arrives packed into arg2: bits 8-15 hold width/8 and bits 0-7
                    // hold height/8. For example, 0xA05A gives 160*8 = 1280 by 90*8 = 720. Sizes
                    // are therefore multiples of 8 and at most 255*8 = 2040.
                    int w = (((arg2 >> 8) & 0xff) << 3);
                    int h = ((arg2 & 0xff) << 3);

                    // A callback fires only when the size changes. A repeated 1280x720 frame sends
                    // nothing, and a zero dimension is ignored. The posted action reads mVideoW
                    // and mVideoH when it runs, so a later size change can show up in it.
                    if (w > 0 && h > 0 && (w != mVideoW || h != mVideoH)) {
                        mVideoW = w;
                        mVideoH = h;
                        mRenderer.setImageSize(w, h);
                        mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                            @Override
                            public void invoke(PlayerCallback cb) {
                                cb.onInfo(MEDIAPLAYER_INFO_VIDEO_SIZE, mVideoW, mVideoH, null);
                                Log.d(TAG, "onVideoResolutionChanged: " + mVideoW + "x" + mVideoH);
                            }
                        });
                    }

                    if (mFirstFrameCome) {
                        mFirstFrameCome = false;
                        mCallbacks.dispatch(mHandler, new CallbackAction<PlayerCallback>() {
                            @Override
                            public void invoke(PlayerCallback cb) {
                                cb.onFirstFrame();
                            }
                        });
                    }
                    // Frames that arrive before the surface is ready are not counted and do not
                    // trigger onFirstFrame.
                    mVideoShowFrameNumber++;
                }
                break;
            default:
                Log.w(TAG,"unsupported video event, type:"+type+",param:"+arg1);
                break;
        }
    }

    /**
     * Returns -1 until the first VIDEO_FRAME_COME event with a positive packed size has been
     * handled.
     */
    public int getVideoWidth() {
        return mVideoW;
    }

    public int getVideoHeight() {
        return mVideoH;
    }
    static {
        // The libraries load in this order inside one try block, so a failure stops the remaining
        // loads. The error is only logged, so the class still loads and only native calls fail
        // afterwards.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("mediaapi");
            System.loadLibrary("mediautil");
            System.loadLibrary("turbojpeg");
            System.loadLibrary("MediaToolJNI");
        } catch (Throwable e) {
            Log.e(TAG, "can't load libMediaToolJNI.so library:" + e.toString());
        }

        // mTmp is allocated here, outside the try block, so the sensor scratch matrix exists even
        // when library loading fails.
        mTmp = new float[16];
    }
}
