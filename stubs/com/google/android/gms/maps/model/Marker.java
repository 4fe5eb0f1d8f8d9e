// Stand-in for the Google Maps SDK's Marker (the renderer lives in Google Play services, absent
// here): a record of what the app set on it, kept by its GoogleMap until removed.
package com.google.android.gms.maps.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Marker {
    private final Function1<Marker, Unit> onRemove;
    private final Function1<Marker, Unit> onInfoWindow;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private float rotation;
    private boolean visible;
    private boolean infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker, which learns of its removal and of its info window. */
    public Marker(MarkerOptions options, Function1<Marker, Unit> onRemove, Function1<Marker, Unit> onInfoWindow) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.visible = options.isVisible();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.onRemove = onRemove;
        this.onInfoWindow = onInfoWindow;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    /** The icon's point that sits on the position, in fractions of its width and height. */
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void showInfoWindow() {
        infoWindowShown = true;
        onInfoWindow.invoke(this);
    }

    public void hideInfoWindow() { infoWindowShown = false; }

    public void remove() { onRemove.invoke(this); }
}
