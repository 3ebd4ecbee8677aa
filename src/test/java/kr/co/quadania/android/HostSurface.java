/*
 * Gives every SurfaceView a CanvasHolder whose canvas draws into a plain bitmap, so tests can read
 * the pixels the app draws. The surface exists only between create and destroy, which Host calls
 * after starting a live view and before closing it. In between, lockCanvas hands out a canvas on
 * the bitmap; outside that window it returns null.
 */
package kr.co.quadania.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a surface with a canvas over a bitmap, whose callbacks the
 * host calls as the platform would when the surface is made and when it goes.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {

	private final CanvasHolder holder = new CanvasHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * volatile, so a surface made or cleared on the test thread is seen by other threads that
		 * lock the canvas.
		 */
		volatile Bitmap bitmap;

		void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Each callback hears created and then changed with the bitmap's size, in that order.
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		void destroy() {
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
			// Cleared only after the destroyed callbacks have run, so they still see the surface.
			bitmap = null;
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Read once into a local, so a destroy between the check and its use cannot yield a
			// canvas on null.
			Bitmap b = bitmap;
			return b == null ? null : new Canvas(b);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
