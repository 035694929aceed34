/*
 * Plain field holders for list rows of one or two text lines, with a subclass adding an image
 * view.
 */
package net.dorrilin.common;

import android.widget.ImageView;

import org.holoeverywhere.widget.TextView;

public abstract class ViewHolder {
	
	public static class TwoLineRow {
		public TextView line1;
		public TextView line2;
	}
	
	public static class TwoLineRowWithImage extends TwoLineRow {
		public ImageView image;
	}
}
