// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain background with the word "Map" and its overlays drawn on top. Points are placed by a
 * Web Mercator projection (256 px world at zoom 0) around the centre; a tap goes to the
 * overlays, topmost first.
 */
public class MapView extends FrameLayout {
	private final List<Overlay> lsOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint gpCenter = new GeoPoint(0, 0);
	private volatile int intZoom = 1;
	private final Paint pntLabel = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4DA);
		setWillNotDraw(false);
		pntLabel.setColor(Color.GRAY);
		pntLabel.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return lsOverlays;
	}

	public GeoPoint getMapCenter() {
		return gpCenter;
	}

	/** No zoom controls are shown. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		final GeoPoint gpC = gpCenter;
		final double dbScale = 256.0 * (1 << intZoom);
		final double dbCx = worldX(gpC, dbScale) - getWidth() / 2.0;
		final double dbCy = worldY(gpC, dbScale) - getHeight() / 2.0;
		return new Projection() {
			public Point toPixels(GeoPoint gp, Point out) {
				if (out == null) out = new Point();
				out.set((int) Math.round(worldX(gp, dbScale) - dbCx),
						(int) Math.round(worldY(gp, dbScale) - dbCy));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lon = (x + dbCx) / dbScale * 360.0 - 180.0;
				double n = Math.PI * (1 - 2 * (y + dbCy) / dbScale);
				double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
				return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			}
		};
	}

	private static double worldX(GeoPoint gp, double scale) {
		return (gp.getLongitudeE6() / 1E6 + 180.0) / 360.0 * scale;
	}

	private static double worldY(GeoPoint gp, double scale) {
		double s = Math.sin(Math.toRadians(gp.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
	}

	void setCenter(GeoPoint gp) {
		gpCenter = gp;
		postInvalidate();
	}

	int setZoom(int zoom) {
		intZoom = Math.max(1, Math.min(21, zoom));
		postInvalidate();
		return intZoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText("Map", pntLabel.getTextSize() / 2, pntLabel.getTextSize() * 1.5f, pntLabel);
		for (Overlay o : lsOverlays) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every lifted finger counts as a tap at that pixel, even at the end of a drag, and
		// dragging never pans the map in this stub, unlike the Google Maps library's MapView,
		// which pans on a drag.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint gp = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = lsOverlays.size() - 1; i >= 0; i--) {
				if (lsOverlays.get(i).onTap(gp, this)) {
					invalidate();
					break;
				}
			}
		}
		return true;
	}
}
