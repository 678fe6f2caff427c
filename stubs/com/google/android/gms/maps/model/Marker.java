// Stand-in for Google Maps: a marker, shown as a label with its icon and title; its info window
// adds the snippet, and one info window shows at a time.
package com.google.android.gms.maps.model;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Consumer;

public class Marker {
    private final ViewGroup map;
    private final MarkerOptions options;
    private final TextView label;

    public Marker(ViewGroup map, MarkerOptions options, Consumer<Marker> onClick) {
        this.map = map;
        this.options = options;
        label = new TextView(map.getContext());
        label.setPadding(16, 16, 16, 16);
        label.setText(options.title);
        label.setTag(this);
        label.setOnClickListener(v -> onClick.accept(this));
        setIcon(options.icon);
        map.addView(label);
    }

    public void setIcon(BitmapDescriptor icon) {
        BitmapDrawable drawable = icon == null ? null : new BitmapDrawable(map.getResources(), icon.bitmap);
        // A null icon leaves the label bare here, while Google Maps shows its default marker for a
        // null icon.
        label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void showInfoWindow() {
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            if (tag instanceof Marker) ((Marker) tag).label.setText(((Marker) tag).options.title);
        }
        if (options.snippet != null) label.setText(options.title + "\n" + options.snippet);
    }

    public void remove() {
        map.removeView(label);
    }
}
