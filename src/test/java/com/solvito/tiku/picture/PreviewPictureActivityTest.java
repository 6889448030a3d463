/*
 * Robolectric tests of PreviewPictureActivity, opened with a previewURL extra. A real PNG must be
 * shown, and a tap must close the screen with the right-out animation. A URL with no file behind
 * it must leave the screen open and empty. Loading is not finished when setup returns, so await
 * repeatedly sleeps and runs the main looper.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.dianqi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	@Test
	public void showsPictureAndClosesOnTapOutsideIt() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PreviewPictureActivity activity = open("file://" + file.getPath());
		ImageView photo = activity.findViewById(R.id.iv_photo);
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		// await gives up silently after about 3 seconds, so a load that never completes shows up
		// as the next assertion failing.
		await(() -> photo.getDrawable() != null && matrix.getText().length() > 0);
		assertTrue(matrix.getText().toString().startsWith("RectF("));

		long now = SystemClock.uptimeMillis();
		// A down and an up at (1, 1), 50 ms apart, make a tap; the activity is expected to finish
		// on it.
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void urlWithNothingBehindItLeavesTheScreenEmptyAndOpen() throws Exception {
		PreviewPictureActivity activity = open("file:///nothing/here.png");
		// A condition that never holds makes await run all 30 rounds, giving the failed load time
		// to settle before the test checks that nothing was shown.
		await(() -> false);
		assertNull(((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable());
		assertFalse(activity.isFinishing());
	}

	private PreviewPictureActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class);
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent.putExtra("previewURL", url)).setup().get();
	}

	/**
	 * Each round sleeps 100 ms of real time and then runs the tasks queued on the main looper, so
	 * results posted from other threads get handled.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
