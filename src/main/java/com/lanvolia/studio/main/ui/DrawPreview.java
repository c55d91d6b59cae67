/*
 * Draws the camera preview overlays onto a Canvas each time the owning activity calls draw: the
 * timer countdown, a face detection hint, the focus ring and tap-to-capture icon, a rule-of-thirds
 * grid, face boxes and a level indicator. It also keeps the activity's video time views up to
 * date. It reads state from the activity, its CameraView, static flags on StudioApp and the
 * default shared preferences. The focus ring writes its hit bounds into static fields on
 * CameraPreviewActivity, and a Handler later clears them. setFocusAnimation and
 * resetFocusAnimation drive the short focus animation from outside.
 */
package com.lanvolia.studio.main.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.camera.s9.camera.R;
import com.image.singleselector.utils.DensityUtil;
import com.lanvolia.studio.main.camera.CameraEngine;
import com.lanvolia.studio.main.glessential.CameraView;
import com.lanvolia.studio.main.util.StringUtils;

import java.util.Locale;

public class DrawPreview {
	public CameraPreviewActivity activity;
	private Paint paint;
	private Bitmap smileBitmap;
	private Bitmap faceRectBitmap;
	/**
	 * Reused for every face in drawFaces, so no RectF is allocated per face per frame.
	 */
	private final RectF faceRectF = new RectF();
	/**
	 * Replaced in the constructor by the whole face rectangle bitmap, which drawFaces uses as the
	 * source rectangle.
	 */
	private Rect bitmapBounds = new Rect();
	/**
	 * Countdown shown by updateVideoTime; it is reset to TIMER_MILLIS whenever no countdown flag
	 * is set.
	 */
	private long countdownMillis = CameraPreviewActivity.TIMER_MILLIS;
	/**
	 * Starts at 0, so the first frame of a countdown always ticks at once.
	 */
	private long lastTickMillis = 0;
	private Handler handler = new Handler();
	/**
	 * Zeroes the static tap-to-capture bounds, which turns off the tap area drawn by
	 * drawFocusRing.
	 */
	private Runnable resetFocusRunnable = new Runnable() {
		@Override
		public void run() {
			CameraPreviewActivity.focusRectLeft = 0;
			CameraPreviewActivity.focusRectTop = 0;
			CameraPreviewActivity.focusRectRight = 0;
			CameraPreviewActivity.focusRectBottom = 0;
		}
	};
	/**
	 * Set when focus succeeds, and kept only while the exposure seek bar stays visible, so the
	 * ring keeps the success color while exposure is being adjusted.
	 */
	private boolean focusLocked;
	/**
	 * focusing and focusStartTime are set by setFocusAnimation and read by drawFocusAnimation,
	 * which clears focusing after 700 ms.
	 */
	private boolean focusing;
	private long focusStartTime;
	private SharedPreferences prefs;
	private Bitmap focusBitmap;

	public DrawPreview(CameraPreviewActivity cameraPreviewActivity) {
		activity = cameraPreviewActivity;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smileBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_smile);
		faceRectBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.face_detection_rect);
		bitmapBounds = new Rect(0, 0, faceRectBitmap.getWidth(), faceRectBitmap.getHeight());
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		focusBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_focus_take_pic);
	}

	/**
	 * Every overlay shares one Paint, so each helper sets its own color and size before drawing,
	 * and one that strokes sets the style back to FILL when it is done.
	 */
	public void draw(Canvas canvas) {
		// Overlays are drawn in this order, so later ones such as the face boxes and the level
		// indicator paint over the focus ring and the grid.
		drawVideoTime(canvas);
		updateVideoTime(canvas);
		if (!activity.isFocusIndicatorDisabled() && !activity.isFocusIndicatorHidden()) {
			drawFocusRing(canvas);
			drawFocusAnimation(canvas);
		}

		drawFaceRecognitionHint(canvas);
		drawGrid(canvas);
		drawCountdown(canvas);
		drawFaces(canvas);
		drawLevelIndicator(canvas);
	}

	private void drawCountdown(Canvas canvas) {
		float density = activity.getResources().getDisplayMetrics().density;
		if (activity.isTimerRunning()) {
			// Round up to whole seconds remaining
			long countdownSeconds = (activity.getTimerEndTime() - System.currentTimeMillis() + 999) / 1000;
			if (countdownSeconds > 0) {
				paint.setColor(activity.getResources().getColor(R.color.primary_color));
				paint.setTextSize(42 * density + 0.5f);
				paint.setTextAlign(Paint.Align.CENTER);
				// Below a minute only the bare seconds are shown; 3725 seconds becomes 1:02:05
				// through formatTime.
				String countdownText = countdownSeconds < 60 ? countdownSeconds + "" : formatTime(countdownSeconds);
				Rect textBounds = new Rect();
				paint.getTextBounds(countdownText, 0, countdownText.length(), textBounds);
				canvas.save();
				// The clip runs from 10 px above the text's height over the baseline to 10 px
				// below it, across the full width.
				canvas.clipRect(0, canvas.getHeight() / 2 - textBounds.height() - 10, canvas.getWidth(), canvas.getHeight() / 2 + 10);
				canvas.drawText(countdownText, canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
				canvas.restore();
			}
		}
	}

	private void drawFaceRecognitionHint(Canvas canvas) {
		int smileIntensity = PreferenceManager.getDefaultSharedPreferences(activity).getInt(PreferenceKeys.getSmileIntensityKey(), 0);
		int pupilIntensity = PreferenceManager.getDefaultSharedPreferences(activity).getInt(PreferenceKeys.getPupilIntensityKey(), 0);
		// The hint shows only when detection is on, no session or preview flag is set, both beauty
		// intensities are 0 and no face is currently found.
		if (activity.isFaceDetectionEnabled() && !StudioApp.sessionActive && smileIntensity == 0 && pupilIntensity == 0 && !StudioApp.previewing && activity.getFaceDetector().getFaceCount() == 0) {
			float density = activity.getResources().getDisplayMetrics().density;
			paint.setTextSize(13 * density + 0.5f);
			paint.setColor(Color.WHITE);
			String hintText = activity.getResources().getString(R.string.face_recognition_failed_1);
			Rect textBounds = new Rect();
			paint.getTextBounds(hintText, 0, hintText.length(), textBounds);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.save();
			// Everything is lifted 13 dp above the center: the text baseline sits there, and the
			// smile bitmap sits above the text with a 10 px gap. The clip spans both.
			canvas.clipRect(0.0f, canvas.getHeight() / 2 - textBounds.height() - smileBitmap.getHeight() - 10 - DensityUtil.dip2px(StudioApp.getContext(), 13.0f), canvas.getWidth(), canvas.getHeight() / 2 + 10 - DensityUtil.dip2px(StudioApp.getContext(), 13.0f));
			canvas.drawText(hintText, canvas.getWidth() / 2, canvas.getHeight() / 2 - DensityUtil.dip2px(StudioApp.getContext(), 13.0f), paint);
			canvas.drawBitmap(smileBitmap, (canvas.getWidth() - smileBitmap.getWidth()) / 2, canvas.getHeight() / 2 - textBounds.height() - smileBitmap.getHeight() - 10 - DensityUtil.dip2px(StudioApp.getContext(), 13.0f), paint);
			canvas.restore();
		}
	}

	private void drawVideoTime(Canvas canvas) {
		View videoTimeLayout = activity.findViewById(R.id.ll_video_time);
		if (activity.isVideoRecording()) {
			CameraView cameraView = activity.getCameraView();
			// While paused the text is left alone, so it keeps showing the time at which recording
			// paused.
			if (!CameraPreviewActivity.recordingPaused) {
				String videoTime = StringUtils.formatDuration(cameraView.getRecordingTime() / 1000);
				TextView videoTimeTextView = activity.findViewById(R.id.tv_video_time);
				videoTimeTextView.setText(videoTime);
			}
			videoTimeLayout.setVisibility(View.VISIBLE);
		} else {
			videoTimeLayout.setVisibility(View.GONE);
		}
	}

	private void updateVideoTime(Canvas canvas) {
		if (StudioApp.countdownRecording || StudioApp.countdownCapture) {
			View videoTimeLayout = activity.findViewById(R.id.ll_video_time);
			TextView videoTimeTextView = activity.findViewById(R.id.tv_video_time);
			videoTimeLayout.setVisibility(View.VISIBLE);

			// Count down once per second
			if (System.currentTimeMillis() - lastTickMillis > 1000) {
				videoTimeTextView.setText(StringUtils.formatDuration(countdownMillis / 1000));
				lastTickMillis = System.currentTimeMillis();
				countdownMillis = countdownMillis - 1000;
			}
		} else {
			countdownMillis = CameraPreviewActivity.TIMER_MILLIS;
		}
	}

	/**
	 * Starts the animation only if one is not already running, so repeated calls while focusing do
	 * not restart its clock.
	 */
	public void setFocusAnimation(boolean status) {
		if (status && !focusing) {
			focusing = true;
			focusStartTime = System.currentTimeMillis();
		}
	}

	public void resetFocusAnimation() {
		focusing = false;
		focusStartTime = 0;
	}

	private void drawFocusRing(Canvas canvas) {
		float density = activity.getResources().getDisplayMetrics().density;
		CameraView cameraView = activity.getCameraView();
		long focusElapsedTime = cameraView.getFocusElapsedTime();
		if (cameraView.getCameraEngine().isCameraClosed()) {
			return;
		}

		View exposureSeekBar = activity.findViewById(R.id.sb_exposure);
		// The ring is drawn while focus is pending, has succeeded or failed, or while the exposure
		// bar is open. Otherwise the tap bounds are cleared so that a stale area does not stay
		// active.
		boolean shouldDraw = cameraView.isFocusWaiting() || cameraView.isFocusSuccess() || cameraView.isFocusFailed() || exposureSeekBar.getVisibility() == View.VISIBLE;
		if (!shouldDraw) {
			CameraPreviewActivity.focusRectLeft = 0;
			CameraPreviewActivity.focusRectTop = 0;
			CameraPreviewActivity.focusRectRight = 0;
			CameraPreviewActivity.focusRectBottom = 0;
			return;
		}

		if (focusElapsedTime <= 0) {
			return;
		}

		// Shrink the ring from the outer to the inner radius
		float animationProgress = focusElapsedTime / 500f;
		if (animationProgress > 1.0f) {
			animationProgress = 1.0f;
		}
		animationProgress *= 2;
		float outerRadius = 45 * density + 0.5f;
		float innerRadius = 40 * density + 0.5f;
		float targetRadius = (1 - animationProgress) * outerRadius + animationProgress * innerRadius;

		if (cameraView.isFocusSuccess()) {
			focusLocked = true;
			paint.setColor(activity.getResources().getColor(R.color.color_focus_success));
		} else if (cameraView.isFocusFailed()) {
			paint.setColor(activity.getResources().getColor(R.color.color_focus_failed));
		} else {
			paint.setColor(Color.WHITE);
		}

		// The success color overrides the failed or white color only while focusLocked holds and
		// the exposure bar is visible. Any other state drops the lock.
		if (focusLocked && exposureSeekBar.getVisibility() == View.VISIBLE) {
			paint.setColor(activity.getResources().getColor(R.color.color_focus_success));
		} else {
			focusLocked = false;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);

		float centerX, centerY;
		// Centers on the tapped focus point when there is one, and otherwise on the canvas center.
		if (cameraView.hasFocusPoint()) {
			Pair<Integer, Integer> focusPoint = cameraView.getFocusPoint();
			centerX = focusPoint.first;
			centerY = focusPoint.second;
		} else {
			centerX = canvas.getWidth() / 2;
			centerY = canvas.getHeight() / 2;
		}

		canvas.save();
		canvas.clipRect(centerX - targetRadius - 10, centerY - targetRadius - 10, centerX + targetRadius + 10, centerY + targetRadius + 10);
		canvas.drawCircle(centerX, centerY, targetRadius, paint);
		canvas.restore();

		// Show the tap-to-capture icon inside the ring and remember its bounds
		if ((cameraView.isFocusSuccess() || focusLocked && exposureSeekBar.getVisibility() == View.VISIBLE) && !CameraPreviewActivity.isCapturing() && PreferenceManager.getDefaultSharedPreferences(StudioApp.getContext()).getBoolean(PreferenceKeys.getTouchCaptureKey(), true)) {
			// The icon is inset 20 dp from the ring's bounding square on each side. The stored
			// bounds are the ring's square grown by 10 px, matching the clip above.
			int bitmapOffset = ConvertUtils.dp2px(20);
			RectF bitmapRectF = new RectF(centerX - targetRadius + bitmapOffset, centerY - targetRadius + bitmapOffset, centerX + targetRadius - bitmapOffset, centerY + targetRadius - bitmapOffset);
			canvas.drawBitmap(focusBitmap, null, bitmapRectF, paint);
			CameraPreviewActivity.focusRectLeft = centerX - targetRadius - 10;
			CameraPreviewActivity.focusRectTop = centerY - targetRadius - 10;
			CameraPreviewActivity.focusRectRight = centerX + targetRadius + 10;
			CameraPreviewActivity.focusRectBottom = centerY + targetRadius + 10;
		}
		paint.setStyle(Paint.Style.FILL);

		// Each successful-focus frame queues a reset of the tap bounds: 3100 ms when touch capture
		// is on and no capture is running, otherwise 1100 ms.
		if (cameraView.isFocusSuccess()) {
			long delay = 1100;
			if (PreferenceManager.getDefaultSharedPreferences(StudioApp.getContext()).getBoolean(PreferenceKeys.getTouchCaptureKey(), true) && !CameraPreviewActivity.isCapturing()) {
				delay = 3100;
			}
			handler.postDelayed(resetFocusRunnable, delay);
		}
	}

	private void drawFocusAnimation(Canvas canvas) {
		if (activity.isFocusIndicatorDisabled() || activity.isFocusIndicatorHidden()) {
			return;
		}

		CameraView cameraView = activity.getCameraView();
		CameraEngine cameraEngine = cameraView.getCameraEngine();
		float density = activity.getResources().getDisplayMetrics().density;
		if (cameraEngine == null || !focusing) {
			return;
		}

		long elapsedTime = System.currentTimeMillis() - focusStartTime;
		// The animation lasts 700 ms in all. It is white up to 500 ms and shows the success color
		// for the last 200 ms at the final radius.
		if (elapsedTime > 700) {
			focusing = false;
			return;
		}

		float centerX = canvas.getWidth() / 2f;
		float centerY = canvas.getHeight() / 2f;
		float animationProgress = elapsedTime / 500f;
		if (animationProgress > 1.0f) {
			animationProgress = 1.0f;
		}
		animationProgress *= 2;
		float outerRadius = 45 * density + 0.5f;
		float innerRadius = 40 * density + 0.5f;
		float targetRadius = (1 - animationProgress) * outerRadius + animationProgress * innerRadius;

		if (elapsedTime <= 500) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(activity.getResources().getColor(R.color.color_focus_success));
		}
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.STROKE);
		canvas.save();
		canvas.clipRect(centerX - targetRadius - 10, centerY - targetRadius - 10, centerX + targetRadius + 10, centerY + targetRadius + 10);
		canvas.drawCircle(centerX, centerY, targetRadius, paint);
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawGrid(Canvas canvas) {
		// Only the 3x3 value draws anything; a missing preference falls back to no grid.
		String gridMode = PreferenceManager.getDefaultSharedPreferences(activity).getString(PreferenceKeys.getGridKey(), "preference_grid_none");
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		if (gridMode.equals("preference_grid_3x3")) {
			// Half-transparent white lines at one third and two thirds of each dimension.
			paint.setColor(0x80ffffff);
			canvas.drawLine(width / 3.0f, 0, width / 3.0f, height, paint);
			canvas.drawLine(2.0f * width / 3.0f, 0, 2.0f * width / 3.0f, height, paint);
			canvas.drawLine(0, height / 3.0f, width, height / 3.0f, paint);
			canvas.drawLine(0, 2.0f * height / 3.0f, width, 2.0f * height / 3.0f, paint);
		}
	}

	private String formatTime(long seconds) {
		// Hours are not wrapped, so 90000 seconds shows as 25:00:00.
		int secs = (int) (seconds % 60);
		int mins = (int) ((seconds / 60) % 60);
		int hours = (int) ((seconds / 60) / 60);
		return hours + ":" + String.format(Locale.getDefault(), "%02d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
	}

	private void drawFaces(Canvas canvas) {
		CameraView cameraView = activity.getCameraView();
		CameraEngine.Face[] faces = cameraView.getFaces();
		// Nothing is drawn when the view reports no faces or detection is turned off.
		if (faces == null || !activity.isFaceDetectionEnabled()) {
			return;
		}

		paint.setColor(activity.getResources().getColor(R.color.primary_color));
		paint.setStyle(Paint.Style.STROKE);
		for (CameraEngine.Face face : faces) {
			try {
				// Faces scoring under 50 are skipped. The face matrix maps each face rectangle
				// into view coordinates, and the bitmap is stretched to fill it.
				if (face.score >= 50) {
					faceRectF.set(face.rect);
					cameraView.getFaceMatrix().mapRect(faceRectF);
					canvas.save();
					canvas.clipRect(faceRectF);
					canvas.drawBitmap(faceRectBitmap, bitmapBounds, faceRectF, paint);
					canvas.restore();
				}
			} catch (Exception e) {
			}
		}
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawLevelIndicator(Canvas canvas) {
		boolean showLevelIndicator = prefs.getBoolean(PreferenceKeys.getShowLevelKey(), false);
		if (!showLevelIndicator || activity == null) {
			return;
		}

		float density = activity.getResources().getDisplayMetrics().density;
		// Refreshes the level sensor so that the activity's pitch and roll fields are current
		// before they are read.
		activity.getLevelSensor().update();
		double pitch = activity.pitch;
		double roll = activity.roll;
		// With density 3 the radius is (int) 150.5 = 150 px: the horizontal arms reach 300 px from
		// the center and the central circle has a radius of 75 px.
		int radius = (int) (50 * density + 0.5f);
		// Roll is negated so that the canvas turns against the device tilt. In landscape rotations
		// a further 90 degrees is taken off.
		roll = -roll;

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			roll = roll - 90;
		}

		int halfCanvasWidth = canvas.getWidth() / 2;
		int halfCanvasHeight = canvas.getHeight() / 2;
		// The indicator turns yellow when pitch is within one degree of level, and white
		// otherwise.
		boolean isAligned = Math.abs(pitch) <= 1.0f;
		canvas.save();
		canvas.rotate((float) roll, halfCanvasWidth, halfCanvasHeight);
		paint.setStyle(Paint.Style.STROKE);
		if (isAligned) {
			paint.setColor(Color.YELLOW);
		} else {
			paint.setColor(Color.WHITE);
		}
		paint.setStrokeWidth(3.0f);
		if (showLevelIndicator) {
			canvas.clipRect(new RectF(halfCanvasWidth - radius * 2, halfCanvasHeight - radius, halfCanvasWidth + radius * 2, halfCanvasHeight + radius));
			canvas.drawLine(halfCanvasWidth - radius * 2, halfCanvasHeight, halfCanvasWidth - radius / 2, halfCanvasHeight, paint);
			canvas.drawLine(halfCanvasWidth, halfCanvasHeight - radius, halfCanvasWidth, halfCanvasHeight - radius / 2, paint);
			canvas.drawCircle(halfCanvasWidth, halfCanvasHeight, radius / 2, paint);
			canvas.drawLine(halfCanvasWidth + radius / 2, halfCanvasHeight, halfCanvasWidth + radius * 2, halfCanvasHeight, paint);
			canvas.drawLine(halfCanvasWidth, halfCanvasHeight + radius / 2, halfCanvasWidth, halfCanvasHeight + radius, paint);
		}
		// Restores full alpha and FILL so that the next overlay starts from the shared Paint
		// defaults.
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.FILL);
		canvas.restore();
	}

	public void release() {
		// Drops the activity reference. draw reads the activity throughout, so draw must not be
		// called after release.
		if (activity != null) {
			activity = null;
		}
	}
}
