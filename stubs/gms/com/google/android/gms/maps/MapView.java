/*
 * Stand-in for Google Play Services, a host program on the phone that can't run here (see README).
 * Only the members this app calls are here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws no map: it lists each added marker as a tappable row (its icon and title). A tap on a row
 * shows the marker's info window above the rows, from the map's adapter, and a tap on that window
 * calls the map's info-window click listener.
 */
public class MapView extends LinearLayout {
    final GoogleMap map = new GoogleMap(this);
    final LinearLayout markers;
    View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        markers = new LinearLayout(context);
        markers.setOrientation(VERTICAL);
        addView(markers);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public GoogleMap getMap() {
        return map;
    }

    void showMarker(final Marker marker) {
        TextView row = new TextView(getContext());
        row.setText(marker.getTitle());
        row.setPadding(8, 8, 8, 8);
        BitmapDescriptor icon = marker.getIcon();
        if (icon != null && icon.bitmap != null)
            row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon.bitmap), null, null, null);
        else if (icon != null)
            row.setBackgroundColor(Color.HSVToColor(new float[]{icon.hue, 0.6f, 1f}));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        markers.addView(row);
    }

    void showInfoWindow(final Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null && adapter != null) window = adapter.getInfoContents(marker);
        if (window == null) {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (infoWindow != null) removeView(infoWindow);
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = window;
        addView(window, 0);
    }
}
