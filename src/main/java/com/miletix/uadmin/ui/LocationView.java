/*
 * Shows one Location as a card: each instance inflates its layout once, and setLocation fills the
 * image and text fields and may be called again to show another location. The image is loaded
 * asynchronously with Picasso. A null type, device id, last measure or last value is shown as a
 * dash.
 */
package com.miletix.uadmin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;

public class LocationView extends FrameLayout {

	private final LinearLayout view;

	public LocationView(Context context) {
		super(context);
		view = initView(context);
	}

	public LocationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		view = initView(context);
	}

	public LocationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		view = initView(context);
	}

	/**
	 * With no parent, the root's layout_ attributes in the XML are not applied; the inflated
	 * layout becomes this frame's only child, and setLocation looks up its fields in it.
	 */
	private LinearLayout initView(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.view_location, null, false);
		addView(view);

		return view;
	}

	public void setLocation(Location location) {
		// Image
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.imageView_locationType);
		// Cleared first so a reused view never shows the previous location's image while the new
		// one loads or when there is no URL.
		imageView.setImageDrawable(null);
		final String url = location.getImageUrl();
		if (url != null && !url.equals("")) {
			// fit() waits until the ImageView has a size and then scales the image to it, and
			// centerCrop trims the overflow around the centre.
			Picasso.with(getContext()).load(url).fit().centerCrop()
					.into(imageView);
		} else {
			// the image of the location this view showed before must not come
			Picasso.with(getContext()).cancelRequest(imageView);
		}

		// Atributos
		DeviceType type = location.getDeviceType();
		// The description from getPomDesc gets no dash fallback and is set as returned.
		String deviceId = location.getDeviceId();
		String lastCommunication = location.getLastMeasure();
		String lastValue = location.getLastValue();

		((TextView) view.findViewById(R.id.textView_locationType))
				.setText(type == null ? "-" : type.toString());
		((TextView) view.findViewById(R.id.textView_location)).setText(location
				.getPomDesc());
		((TextView) view.findViewById(R.id.textView_deviceId))
				.setText(deviceId == null ? "-" : deviceId);
		((TextView) view.findViewById(R.id.textView_locationLastMeasure))
				.setText(lastCommunication == null ? "-" : lastCommunication);
		((TextView) view.findViewById(R.id.textView_locationValue))
				.setText(lastValue == null ? "-" : lastValue);
	}

}
