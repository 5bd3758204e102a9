// Stand-in for the Google Maps v1 library (com.google.android.maps): no tiles are drawn.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of markers. The subclass supplies size() and createItem(int); populate() reads them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> lsItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the bottom centre of the drawable is at (0,0). */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(int). */
	protected final void populate() {
		List<Item> ls = new ArrayList<Item>();
		for (int i = 0, n = size(); i < n; i++) {
			ls.add(createItem(i));
		}
		lsItems = ls;
	}

	public final Item getItem(int i) {
		return lsItems.get(i);
	}

	/** Called when item i is tapped; @return true when handled */
	protected boolean onTap(int i) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection pj = mapView.getProjection();
		Point ptTap = pj.toPixels(p, null);
		List<Item> ls = lsItems;
		// the last drawn marker is on top, so it is tried first
		for (int i = ls.size() - 1; i >= 0; i--) {
			Drawable d = marker(ls.get(i));
			if (d == null) continue;
			Point pt = pj.toPixels(ls.get(i).getPoint(), null);
			Rect rc = d.getBounds();
			if (rc.contains(ptTap.x - pt.x, ptTap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Draws each item's marker at its point; no shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		Projection pj = mapView.getProjection();
		for (Item item : lsItems) {
			Drawable d = marker(item);
			if (d == null) continue;
			Point pt = pj.toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable marker(Item item) {
		Drawable d = item.getMarker(0);
		return (d != null) ? d : defaultMarker;
	}
}
