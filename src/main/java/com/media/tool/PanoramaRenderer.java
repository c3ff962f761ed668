/*
 * Draws a textured sphere as an OpenGL ES 2.0 panorama, optionally as two side-by-side eye views,
 * with alpha-blended caps over the poles. Frames come either as three YUV planes that the listener
 * fills or as a bitmap uploaded once. Touch, scale and sensor callbacks only change shared view
 * state: yaw, pitch, zoom, tilt, roll and animation targets. onDrawFrame advances any animation
 * and fling, rebuilds the matrices from that state and draws each viewport. onSurfaceCreated must
 * run before drawing, since it builds the programs, textures and meshes that drawing and release
 * use.
 */
package com.media.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.media.tool.render.GlRenderer;
import com.media.tool.render.RendererCallback;

import java.nio.Buffer;

public class PanoramaRenderer implements GlRenderer {
	private static final String TAG = PanoramaRenderer.class.getSimpleName();
	/**
	 * Drawing in projection mode 0 dereferences this listener without a null check, so it must be
	 * set before the first frame.
	 */
	RendererCallback listener;
	private GlProgram yuvProgram, rgbProgram;
	private SphereMesh sphere, capTop, capBottom;
	// application parameter
	private int projectionMode = 0;
	/**
	 * 0, 1 or any other value; it selects the field-of-view table in computeFovy and the zoom and
	 * pitch targets in setDisplayMode.
	 */
	private int displayMode = 0;
	private boolean stereo = false;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean animating = false, tiltAnimating = false;
	private float maxZoom = 1.5f, minZoom = 0.2f, zoomOutLimit = 2.0f,
			zoomStep = 0.1f;
	/**
	 * True while no fling runs; scroll, scale, stereo and mode changes set it, which cancels a
	 * fling in progress.
	 */
	private boolean flingDone = true;
	private float aspect, fovy = 100.0f;

	// texture
	private Bitmap pendingBitmap = null;
	private int imageWidth, imageHeight;
	/**
	 * -1 marks a texture that does not exist; release deletes only ids that differ from it.
	 */
	private int texYId = -1, texUId = -1, texVId = -1;
	private int rgbTextureId = -1, overlayTextureId = -1;
	private boolean overlayEnabled = false;
	private int overlayMode = 2;
    private int surfaceWidth, surfaceHeight;
    
	// matrix
	private float[] modelMatrix = new float[16], rotationMatrix = new float[16];
	/**
	 * modelMatrix reaches the shaders only as the texture matrix; the vertex MVP is projection ×
	 * view × rotationMatrix.
	 */
	private float[] viewMatrixLeft = new float[16], viewMatrixRight = new float[16];
	private float[] projectionMatrix = new float[16];
	private float[] mvTemp = new float[16], mvpMatrix = new float[16];

	// eye vector
	private int viewCount = 1;
	private float[] eyePosition = new float[3];
	private float zoom = 0.5f;
	private final float zoomDefault = 1.5f;
	/**
	 * Camera angles in degrees; stereo sets eyeYaw to -1.5 for the left eye, and the right eye
	 * uses rightEyeYaw.
	 */
	private float eyeYaw = 0.0f, eyePitch = 0.0f;
	private float eyeRoll = 0.0f, rightEyeYaw = 1.5f;
	private final float radToDeg = 57.29578f;

	// update indicator
	private boolean released = false, surfaceReady = true, dirty = true;

	// gesture
	private boolean rollGesture = false;
	private float tiltX, tiltY;
	/**
	 * yaw and pitch are in degrees; roll, tiltX and tiltY are in radians, hence radToDeg wherever
	 * they are combined.
	 */
	private float roll, yaw, pitch;
	private final float dragFriction;

	// fling parameters
	private float flingStartYaw, flingStartPitch;
	private float flingDistance, flingDuration, flingDirX, flingDirY;
	private long flingStartTime;

	// animation parameters
	private long animStartTime;
	private float tiltStart, tiltEnd;
	private float fovyStart, fovyEnd;
	private float zoomStart, zoomEnd;
	private float yawStart, yawEnd;
	private float pitchStart, pitchEnd;

	private int yuvPositionLoc;
	private int yuvTexCoordLoc;
	private int yuvTexMatrixLoc;
	private int yuvMvpLoc;
	private int yuvSamplerYLoc;
	private int yuvSamplerULoc;
	private int yuvSamplerVLoc;

	private int rgbPositionLoc;
	private int rgbTexCoordLoc;
	private int rgbTexMatrixLoc;
	private int rgbMvpLoc;
	private int rgbSamplerLoc;
	
	/**
	 * With density 2.0 the friction is 2 × 160 × 386.0878 × 0.15 ≈ 18532 pixels per second
	 * squared, because 160 is the pixels per inch at density 1.
	 */
	public PanoramaRenderer(Context context, int projectionMode) {
		// gravity in inches per second squared
		dragFriction = context.getResources().getDisplayMetrics().density
				* 160.0f * 386.0878f * 0.15f;
		// Mode 0 takes YUV planes from the listener; any other value draws the bitmap given to
		// setBitmap.
		this.projectionMode = projectionMode;
	}

	/**
	 * Needs a current GL context. The Y, U and V textures go on units 0, 1 and 2, which match the
	 * sampler values that drawScene sets.
	 */
	private  void initRenderers() {
		Log.d(TAG, "createRenderer in");

		// Both vertex shaders flip Y through the (1, -1, 1, 1) factor. The YUV fragment shader
		// reads the red channel of each plane and clamps each RGB result to 0..1.
		yuvProgram = new GlProgram(
				"uniform mat4 uMVPMatrix;"
						+ "uniform mat4 uTextureMatrix;"
						+ "attribute vec4 aPosition;"
						+ "attribute vec4 aTextureCoord;"
						+ "varying mediump vec2 vTextureCoord;"
						+ "void main () "
						+ "{"
						+ "gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);" // needs
																							// additional
																							// flip
																							// Y
						+ "vTextureCoord = (uTextureMatrix * aTextureCoord).xy;"
						+ "}",
				"varying mediump vec2 vTextureCoord;"
						+ "uniform sampler2D SamplerY;"
						+ "uniform sampler2D SamplerU;"
						+ "uniform sampler2D SamplerV;"
						+ "void main () "
						+ "{"
						+ "highp float y = texture2D(SamplerY, vTextureCoord).r;"
						+ "highp float u = texture2D(SamplerU, vTextureCoord).r;"
						+ "highp float v = texture2D(SamplerV, vTextureCoord).r;"
						+ "highp float r = clamp(y + 1.4022 * v - 0.7011, 0.0, 1.0);"
						+ "highp float g = clamp(y - 0.3456 * u - 0.7145 * v + 0.53005, 0.0, 1.0);"
						+ "highp float b = clamp(y + 1.771 * u - 0.8855, 0.0, 1.0);"
						+ "gl_FragColor = vec4(r,g,b,1.0);"
						+ "}");

		rgbProgram = new GlProgram("uniform mat4 uMVPMatrix;"
				+ "uniform mat4 uTextureMatrix;" + "attribute vec4 aPosition;"
				+ "attribute vec4 aTextureCoord;"
				+ "varying mediump vec2 vTextureCoord;" + "void main () {"
				+ "gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);" // needs
																				// additional
																				// flip
																				// Y
				+ "vTextureCoord = (uTextureMatrix * aTextureCoord).xy;"
				+ "}", "precision mediump float;"
				+ "varying mediump vec2 vTextureCoord;"
				+ "uniform sampler2D sTexture;" + "void main () {"
				+ "vec4 color = texture2D(sTexture, vTextureCoord);"
				+ "gl_FragColor = color;" + "}");

		yuvPositionLoc = yuvProgram.attribLocation("aPosition");
		yuvTexCoordLoc = yuvProgram.attribLocation("aTextureCoord");
		yuvTexMatrixLoc = yuvProgram.uniformLocation("uTextureMatrix");
		yuvMvpLoc = yuvProgram.uniformLocation("uMVPMatrix");
		yuvSamplerYLoc = yuvProgram.uniformLocation("SamplerY");
		yuvSamplerULoc = yuvProgram.uniformLocation("SamplerU");
		yuvSamplerVLoc = yuvProgram.uniformLocation("SamplerV");
		texYId = GlUtil.createTexture(GLES20.GL_TEXTURE0);
		texUId = GlUtil.createTexture(GLES20.GL_TEXTURE1);
		texVId = GlUtil.createTexture(GLES20.GL_TEXTURE2);
		
		rgbPositionLoc = rgbProgram.attribLocation("aPosition");
		rgbTexCoordLoc = rgbProgram.attribLocation("aTextureCoord");
		rgbTexMatrixLoc = rgbProgram.uniformLocation("uTextureMatrix");
		rgbMvpLoc = rgbProgram.uniformLocation("uMVPMatrix");
		rgbSamplerLoc = rgbProgram.uniformLocation("sTexture");
		// With depth testing off, draw order decides coverage, so the caps drawn after the sphere
		// appear over it; culling keeps clockwise triangles.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glFrontFace(GLES20.GL_CW);
		sphere = new SphereMesh(180, 0, 0, 0, 500, 1, 1);
		capTop = new SphereMesh(180, 0, 0, 0, 500, 1, 0.075f);
		capBottom = new SphereMesh(180, 0, 0, 0, 500, 1, -0.075f);
		Log.d(TAG, "createRenderer out");

	}

	/**
	 * Creates a new texture on unit 0 and copies the bitmap into the texture bound to
	 * GL_TEXTURE_2D at mip level 0; it must run on the GL thread.
	 */
	public void uploadBitmap(Bitmap bitmap) {
		rgbTextureId = GlUtil.createTexture(GLES20.GL_TEXTURE0);
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap,
				GLES20.GL_UNSIGNED_BYTE, 0);
		GlUtil.checkGlError("glTexImage2D");
	}

	@Override
	public void onSurfaceCreated(int width, int height) {
		Log.d(TAG, "onSurfaceCreated w: " + width + ", h: " + height);
        surfaceWidth = width;
        surfaceHeight = height;
		surfaceReady = true;

		initRenderers();
		
		GLES20.glViewport(0, 0, width, height);
		GlUtil.checkGlError("glViewport");
		// Aspect is per view; e.g. 1920×1080 in stereo gives 960 / 1080 ≈ 0.889.
		aspect = width * 1.0f / viewCount / height;
		fovy = computeFovy(width, height);
		Matrix.perspectiveM(projectionMatrix, 0, fovy, aspect, 1.0f, 10000f);
		Matrix.setIdentityM(viewMatrixLeft, 0);
		Matrix.setIdentityM(viewMatrixRight, 0);

		Matrix.setIdentityM(modelMatrix, 0);
		// Negating Y makes the texture matrix map (s, t) to (s, -t), which flips the image
		// vertically.
		Matrix.scaleM(modelMatrix, 0, 1, -1, 1);

		GLES20.glClearColor(0.1882352941176471f, 0.19607843137254902f, .24705882352941178f, 1);
        
		Log.d(TAG, "onSurfaceCreated");
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		Log.d(TAG, "onSurfaceChanged w: " + width + ", h: " + height);
        surfaceWidth = width;
        surfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
		GlUtil.checkGlError("glViewport");

		aspect = width * 1.0f / viewCount / height;
		fovy = computeFovy(width, height);
		Matrix.perspectiveM(projectionMatrix, 0, fovy, aspect, 1.0f, 10000f);
		dirty = true;

	}

	@Override
	public void release() {
		if (rgbTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[] { rgbTextureId }, 0);
			rgbTextureId = -1;
		}
		if (texYId != -1) {
			GLES20.glDeleteTextures(1, new int[] { texYId }, 0);
			texYId = -1;
		}
		if (texUId != -1) {
			GLES20.glDeleteTextures(1, new int[] { texUId }, 0);
			texUId = -1;
		}
		if (texVId != -1) {
			GLES20.glDeleteTextures(1, new int[] { texVId }, 0);
			texVId = -1;
		}
		// Until the surface is created again, onDrawFrame returns at once and never touches the
		// deleted textures.
		surfaceReady = false;
		// The next onSurfaceCreated rebuilds these programs and the textures through
		// initRenderers.
		dirty = false;

		yuvProgram.release();
		rgbProgram.release();
	}

	@Override
	public void onDrawFrame() {
		Log.d(TAG, "onDrawFrame");
		// Drawing is skipped while released, whatever has changed since.
		if (!surfaceReady)
			return;
		// Animation and fling update yaw, pitch, zoom and fovy before updateMatrices reads them.
		updateAnimation();
		updateFling();
		updateMatrices();
		// Each view draws into its own strip, and the scissor keeps drawScene's glClear from
		// wiping the other eye; 1920 wide in stereo gives two 960-wide strips at x 0 and 960.
		int width = (int) (surfaceWidth * 1.0f / viewCount);
		int height = surfaceHeight;
		for (int i = 0; i < viewCount; i++) {
			GLES20.glViewport(width * i, 0, width, height);
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(width * i, 0, width, height);
			if (i == 1) {
				drawScene(modelMatrix, rotationMatrix, viewMatrixRight,
						projectionMatrix);
			} else {
				drawScene(modelMatrix, rotationMatrix, viewMatrixLeft,
						projectionMatrix);
			}

			// Runs after drawScene so the caps blend on top and reuse the mvpMatrix built for this
			// view.
			drawOverlay(overlayEnabled, overlayMode, modelMatrix);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

		}

		if (surfaceReady) {
		}
		if (dirty && !animating && flingDone) {
		}

	}

	private void drawScene(float[] modelMatrix, float[] rotationMatrix,
			float[] viewMatrix, float[] projectionMatrix) {
		Matrix.multiplyMM(mvTemp, 0, projectionMatrix, 0, viewMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, mvTemp, 0, rotationMatrix, 0);

		float[] color = new float[] { 0.1882352941176471f, 0.19607843137254902f, .24705882352941178f, 1 };

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearColor(color[0], color[1], color[2], color[3]);
		
		int positionLoc, texCoordLoc, texMatrixLoc, mvpLoc;
		// Reset on every call because drawOverlay can leave the winding counter-clockwise.
		GLES20.glFrontFace(GLES20.GL_CW);
        
		if (projectionMode == 0) {
			GLES20.glUseProgram(yuvProgram.getProgramId());
			// A return value of 0 means no frame is ready: the view stays cleared and nothing is
			// drawn.
			if (listener.prepareYuvFrame(texYId, texUId, texVId) == 0)
				return;
			GLES20.glUniform1i(yuvSamplerYLoc, 0);
			GLES20.glUniform1i(yuvSamplerULoc, 1);
			GLES20.glUniform1i(yuvSamplerVLoc, 2);
			
			positionLoc = yuvPositionLoc;
			texCoordLoc = yuvTexCoordLoc;
			texMatrixLoc = yuvTexMatrixLoc;
			mvpLoc = yuvMvpLoc;
		} else {
			GLES20.glUseProgram(rgbProgram.getProgramId());

			if (rgbTextureId == -1) {
				// The bitmap is uploaded here, lazily and on the GL thread, and then recycled.
				// Callers must not use it after setBitmap.
				if (pendingBitmap == null)
					return;
				uploadBitmap(pendingBitmap);
				setImageSize(pendingBitmap.getWidth(), pendingBitmap.getHeight());
				pendingBitmap.recycle();
				pendingBitmap = null;
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTextureId);

		    GLES20.glUniform1i(rgbSamplerLoc, 0);
			
			positionLoc = rgbPositionLoc;
			texCoordLoc = rgbTexCoordLoc;
			texMatrixLoc = rgbTexMatrixLoc;
			mvpLoc = rgbMvpLoc;
		}

		// Vertices are interleaved as three position floats and two texture coordinates, spaced by
		// the mesh's stride.
		GLES20.glEnableVertexAttribArray(positionLoc);
		GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT,
				false, sphere.getVertexStride(), sphere.getVertexBuffer());
		GlUtil.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(texCoordLoc);
		// duplicate() gives the buffer its own position, so offsetting three floats to the texture
		// coordinates leaves the mesh buffer unchanged.
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, sphere
                .getVertexStride(), ((Buffer) sphere.getVertexBuffer().duplicate()).position(3));
		GlUtil.checkGlError("glVertexAttribPointer");

		GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, modelMatrix, 0);

		GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);

		for (int i = 0; i < sphere.getIndexCounts().length; i++) {
			GLES20.glDrawElements(GLES20.GL_TRIANGLES,
					sphere.getIndexCounts()[i], GLES20.GL_UNSIGNED_SHORT,
					sphere.getIndexBuffers()[i]);
		}
		Log.d(TAG, "onDrawFrame finish");


	}
	/**
	 * Draws the selected caps with overlayTextureId, alpha-blended, using the rgb program's
	 * locations and the mvpMatrix from the preceding drawScene; it does nothing unless enabled.
	 */
	private void drawOverlay(boolean enabled, int visibility, float[] modelMatrix) {
		// 1 draws only the top cap, 2 only the bottom cap, anything else both
		boolean top = visibility != 2;
		boolean bottom = visibility != 1;

		if (enabled) {
			GLES20.glUseProgram(rgbProgram.getProgramId());
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId);
            GLES20.glUniform1i(rgbSamplerLoc, 0);

			GLES20.glUniformMatrix4fv(rgbTexMatrixLoc, 1, false, modelMatrix, 0);

			GLES20.glUniformMatrix4fv(rgbMvpLoc, 1, false, mvpMatrix, 0);

			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA);

			if (top) {
				// TOP
				GLES20.glFrontFace(GLES20.GL_CW);

				GLES20.glEnableVertexAttribArray(rgbPositionLoc);
				GLES20.glVertexAttribPointer(rgbPositionLoc, 3,
						GLES20.GL_FLOAT, false, capTop.getVertexStride(),
						capTop.getVertexBuffer());
				GlUtil.checkGlError("glVertexAttribPointer");
				GLES20.glEnableVertexAttribArray(rgbTexCoordLoc);
				GLES20.glVertexAttribPointer(rgbTexCoordLoc, 2, GLES20.GL_FLOAT,
						false, capTop.getVertexStride(), ((Buffer) capTop
								.getVertexBuffer().duplicate()).position(3));
				GlUtil.checkGlError("glVertexAttribPointer");

				for (int i = 0; i < capBottom.getIndexCounts().length; i++) {
					GLES20.glDrawElements(GLES20.GL_TRIANGLES,
							capTop.getIndexCounts()[i],
							GLES20.GL_UNSIGNED_SHORT, capTop.getIndexBuffers()[i]);
				}
			}
			// The bottom cap uses counter-clockwise front faces, the opposite of the top cap and
			// the sphere.
			if (bottom) {
				// BOTTOM
				GLES20.glFrontFace(GLES20.GL_CCW);

				GLES20.glEnableVertexAttribArray(rgbPositionLoc);
				GLES20.glVertexAttribPointer(rgbPositionLoc, 3,
						GLES20.GL_FLOAT, false, capBottom.getVertexStride(),
						capBottom.getVertexBuffer());
				GlUtil.checkGlError("glVertexAttribPointer");
				GLES20.glEnableVertexAttribArray(rgbTexCoordLoc);
				GLES20.glVertexAttribPointer(rgbTexCoordLoc, 2, GLES20.GL_FLOAT,
						false, capBottom.getVertexStride(),
						((Buffer) capBottom.getVertexBuffer().duplicate())
								.position(3));
				GlUtil.checkGlError("glVertexAttribPointer");

				for (int i = 0; i < capBottom.getIndexCounts().length; i++) {
					GLES20.glDrawElements(GLES20.GL_TRIANGLES,
							capBottom.getIndexCounts()[i],
							GLES20.GL_UNSIGNED_SHORT,
							capBottom.getIndexBuffers()[i]);
				}

			}
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	private void updateMatrices() {
        // Clamping to ±85 degrees keeps the eye off the vertical axis, where the direction to the
        // origin would be parallel to the (0, 1, 0) up vector.
        eyePitch = Math.max(-85, Math.min(85, eyePitch));
		// Places the eye in spherical coordinates; e.g. zoom 0.5 with yaw and pitch 0 gives
		// distance 250, theta 90° and the eye at (250, 0, 0).
		float distance = 500f * zoom;
		float theta = (float) Math.toRadians(90 - eyePitch);
		float phi = (float) Math.toRadians(eyeYaw);
		
		eyePosition[0] = (float) (distance * Math.sin(theta) * Math
				.cos(phi));
		eyePosition[1] = (float) (distance * Math.cos(theta));
		eyePosition[2] = (float) (distance * Math.sin(theta) * Math
				.sin(phi));
		Matrix.setLookAtM(viewMatrixLeft, 0, eyePosition[0], eyePosition[1],
				eyePosition[2], 0f, 0f, 0f, 0f, 1f, 0f);
		if (stereo) {
			phi = (float) Math.toRadians(rightEyeYaw);
			eyePosition[0] = (float) (distance * Math.sin(theta) * Math
					.cos(phi));
			eyePosition[1] = (float) (distance * Math.cos(theta));
			eyePosition[2] = (float) (distance * Math.sin(theta) * Math
					.sin(phi));
			Matrix.setLookAtM(viewMatrixRight, 0, eyePosition[0],
					eyePosition[1], eyePosition[2], 0f, 0f, 0f, 0f, 1f, 0f);
		}

		// The order matters: a fixed 90° turn about X, then tiltY, then pitch plus tiltX about Y,
		// then yaw minus roll about Z. The sensor radians are converted to degrees here.
		Matrix.setRotateM(rotationMatrix, 0, 90, 1, 0, 0);
		Matrix.rotateM(rotationMatrix, 0, tiltY * radToDeg, 1, 0, 0);
		Matrix.rotateM(rotationMatrix, 0, pitch + tiltX*radToDeg,0,1,0);
		
		Matrix.rotateM(rotationMatrix, 0, yaw - roll*radToDeg,0,0,1);		

		// Rebuilt on every frame because fovy animates and aspect changes with stereo.
		Matrix.perspectiveM(projectionMatrix, 0, fovy, aspect, 1.0f, 10000f);
	}

	private void updateAnimation() {
		if (animating) {
			int elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - animStartTime);
			// Progress is elapsed / 500, capped at 1 and eased, so every animation lasts 500 ms;
			// 250 ms gives 0.5.
			float value = interpolator.getInterpolation(Math.min(elapsed / 500f, 1f));
			fovy = fovyStart + (fovyEnd - fovyStart) * value;
			zoom = zoomStart + (zoomEnd - zoomStart) * value;
	        // The start values had the sensor offsets removed, so adding them back makes value 0
	        // reproduce the current view and keeps roll and tilt applied.
	        yaw = yawStart + (yawEnd - yawStart) * value + roll*radToDeg;
	        pitch = pitchStart + (pitchEnd - pitchStart) * value - tiltX*radToDeg;
			if (tiltAnimating) {
                tiltY = tiltStart + (tiltEnd - tiltStart) * value;
			}
			if (elapsed >= 500) {
				animating = false;
				tiltAnimating = false;
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		}
	}

	private void updateFling() {
		if (flingDone)
			return;
		float elapsed = (AnimationUtils.currentAnimationTimeMillis() - flingStartTime);
		float time = elapsed / 1000;
		// Under constant deceleration the distance is v·t − f·t²/2, which peaks at flingDuration =
		// v / f. With v = 3000 px/s and f ≈ 18532 it stops after about 162 ms and 243 px, about
		// 36° of yaw for a horizontal fling.
		float distance = time * flingDistance - time * (dragFriction * time)
				/ 2;
		yaw = flingStartYaw + flingDirX * distance * 0.15f;
		pitch = flingStartPitch + flingDirY * distance * 0.15f;
		if (elapsed >= flingDuration) {
			flingDone = true;
			if (listener != null) {
				listener.onAnimationEnd();
			}
		}
	}

	/**
	 * Uses the full surface ratio: above 1.2 is landscape, below 0.833 portrait, anything else
	 * near-square. E.g. 1080×1920 in mode 0 has a ratio of 0.5625 and gets 100. Other modes keep
	 * 70 when the surface is near-square.
	 */
	private float computeFovy(int width, int height) {
        float fovy = 70f;
		float aspect = width * 1.0f / height;
        
		if (displayMode == 0) {
			if (aspect > 1.2f) {
				fovy = 70f;
			} else if (aspect < 0.833f) {
				fovy = 100f;
			} else {
				fovy = 85f;
			}
		} else if (displayMode == 1) {
			if (aspect > 1.2f) {
				fovy = 120f;
			} else if (aspect < 0.833f) {
				fovy = 145f;
			} else {
				fovy = 130f;
			}
		} else {
			if (aspect > 1.2f) {
				fovy = 60f;
			} else if (aspect < 0.833f) {
				fovy = 90f;
			}
		}
		return fovy;
	}
	@Override
	public void onTap(PointF tapPoint) {
		
	}

	@Override
	public void onScroll(float dx, float dy) {
		// Turns 0.15 degrees per pixel; setting flingDone stops a running fling.
		yaw -= 0.15f * dx;
		pitch += 0.15f * dy;

		dirty = true;
		flingDone = true;
	}


	@Override
	public void onFling(float velocityX, float velocityY) {
		// flingDuration is the milliseconds until friction stops the motion. A zero velocity gives
		// a duration of 0, so the fling ends on the next frame and its distance stays 0.
		flingDistance = (float) Math.hypot(velocityX, velocityY);
		flingDuration = flingDistance / dragFriction * 1000;
		flingStartTime = AnimationUtils.currentAnimationTimeMillis();
		flingStartYaw = yaw;
		flingStartPitch = pitch;
		flingDirX = flingDistance == 0 ? 1 : velocityX / flingDistance;
		flingDirY = flingDistance == 0 ? 1 : velocityY / flingDistance;
		dirty = true;
		flingDone = false;
		if (listener != null) {
			listener.onAnimationStart();
		}
	}

	@Override
	public void onScale(float scaleFactor, PointF touchPoint) {
		Log.d(TAG, "onScale : " + scaleFactor);

		// Zoom is divided by the scale factor, twice in mode 0, then clamped; e.g. zoom 0.5 with
		// factor 1.25 in mode 0 becomes 0.32. A larger zoom moves the eye farther out.
		zoom *= 1 / scaleFactor;
		if (displayMode == 0) {
			zoom *= 1 / scaleFactor;
		}

		zoom = Math.min(zoom, maxZoom);
		zoom = Math.max(zoom, minZoom);
		dirty = true;
		flingDone = true;
	}
	
	public void setStereoEnabled(boolean enabled) {
		// Acts only on a change. fovy is kept, and the projection takes the new aspect at the next
		// updateMatrices.
		if (stereo != enabled) {
			stereo = enabled;
			if (stereo) {
				viewCount = 2;
				eyeYaw = -1.5f;
			} else {
				viewCount = 1;
				eyeYaw = 0.0f;
			}
			aspect = surfaceWidth * 1.0f / viewCount
					/ surfaceHeight;
			dirty = true;
			flingDone = true;
		}
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		// Starts a 500 ms animation toward the mode's targets and sets the zoom range that onScale
		// clamps to; the target fovy needs the surface size.
		fovyEnd = computeFovy(surfaceWidth, surfaceHeight);
		if (displayMode == 0) {
			zoomEnd = 0.5f;
			yawEnd = 0;
			pitchEnd = 0;
			maxZoom = 1.5f;
			minZoom = 0.2f;
			zoomOutLimit = 2.0f;
			zoomStep = 0.1f;
		} else if (displayMode == 1) {
			zoomEnd = 1f;
			yawEnd = 0;
			pitchEnd = 85;
			maxZoom = 1.0f;
			minZoom = 0.2f;
			zoomOutLimit = 1.05f;
			zoomStep = 0.1f;
		} else {
			zoomEnd = 2f;
			yawEnd = 0;
			pitchEnd = 0;
			maxZoom = 2.5f;
			minZoom = 1.75f;
			zoomOutLimit = 3.0f;
			zoomStep = 1.5f;
		}
		// limit refinement
		yaw %= 360;
		// Shortens the animated path: a yaw of 725 becomes 5, so easing to 0 turns 5 degrees
		// instead of 725. The remainder keeps its sign, so -370 becomes -10.
		pitch %= 360;

		animating = true;
		if (listener != null)
			listener.onAnimationStart();

		// animation start values
		fovyStart = fovy;
		// The sensor offsets are removed here and added back in updateAnimation.
		zoomStart = zoom;
		yawStart = yaw - roll * radToDeg;
		pitchStart = pitch + tiltX * radToDeg;

		animStartTime = AnimationUtils.currentAnimationTimeMillis();
		dirty = true;
		flingDone = true;

	}
	@Override
	public void onModeChanged(int mode) {
		
	}
	
	@Override
	public void onRotate(int type, float rotRad, float tiltX, float tiltY) {
		if (type == GLMediaPlayer.SENSOR_ON) {
	
		// Updates follow SENSOR_ON; any type other than ON or CHANGED folds them in.
		rollGesture = true;
		} else if (type == GLMediaPlayer.SENSOR_CHANGED) {
	
		roll = rotRad;
		this.tiltX = tiltX;
		this.tiltY = tiltY;
		if (rollGesture) {
	
		// On the first update, the new offsets are cancelled out of pitch and yaw, which
		// updateMatrices combines as pitch + tiltX and yaw − roll, so the view does not jump.
		rollGesture = false;
		pitch -= this.tiltX * radToDeg;
		yaw += roll * radToDeg;
		}
		} else {
	
		// Folding roll and tiltX into yaw and pitch leaves the view unchanged. tiltY then eases
		// back to 0 while the other values hold, because each start equals its end.
		pitch += this.tiltX * radToDeg;
		yaw -= roll * radToDeg;
		this.tiltX = 0;
		roll = 0;
	
		fovyEnd = fovy;
		zoomEnd = zoom;
		yawEnd = yaw;
		pitchEnd = pitch;
		fovyStart = fovyEnd;
		zoomStart = zoomEnd;
		yawStart = yawEnd;
		pitchStart = pitchEnd;
	
		tiltStart = this.tiltY;
		tiltEnd = 0;
	
		animating = true;
		tiltAnimating = true;
		animStartTime = AnimationUtils.currentAnimationTimeMillis();
		}
		dirty = true;
		        
	}

	/**
	 * Queues a bitmap to be uploaded as the RGB texture on the next frame.
	 * @param bitmap image to upload
	 */
	@Override
	public void setBitmap(Bitmap bitmap) {
		// Used only while rgbTextureId is -1, that is before the first upload or after release.
		pendingBitmap = bitmap;
	}

	@Override
	public void setImageSize(int width, int height) {
		this.imageWidth = width;
		this.imageHeight = height;		
	}
	@Override
	public void setListener(RendererCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onDestroy() {
		released = true;
	}


}
