/*
 * Builds and fills the info view shown for a trip waypoint. The constructor inflates the layout
 * once, keeps its child views, and wires the listen and read buttons to open audio and note
 * dialogs for the current recordId. bind then fills the name, note, hemisphere-labelled
 * coordinates and geoid-corrected elevation from a TripWaypoint, sets recordId to the waypoint's
 * timestamp, and shows each button only when its file exists. Static offsets taken from the
 * location marker icon size are exposed through Offsets, which GoogleMapTouchDetector uses to line
 * up touches with this view.
 */
package com.valsara.geotrack.maps.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.Units;
import com.valsara.geotrack.common.geoid.GeoidGrid;
import com.valsara.geotrack.common.geoid.GeoidFactoryKt;
import com.valsara.geotrack.maps.MapResources;
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;
import com.valsara.geotrack.maps.notes.NoteDialog;
import com.valsara.geotrack.maps.notes.PlayAudioDialog;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.norrifen.widget.TemporizedImageView;

import java.util.Arrays;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WayPointInfo
{
  /**
   * A stateless accessor whose getters return the static marker offsets below.
   */
  public static final Offsets offsets = new Offsets(null);
  private static final int markerWidth = MarkerIconCache.instance.getLocation().getIntrinsicWidth();
  private static final int markerHeight = MarkerIconCache.instance.getLocation().getIntrinsicHeight();
  /**
   * Computed once when the class loads, truncated toward zero; e.g. a 48×64 icon gives offsetX
   * (int)9.6 = 9 and offsetY (int)-45.2 = -45.
   */
  private static final int offsetX = (int)(markerWidth * 0.19999999F);
  private static final int offsetY = (int)(markerHeight * -0.70625F);
  private final Context context;
  private final GeoidGrid geoid;
  @SuppressLint("InflateParams")
  private final View view;
  private final TextView nameView;
  private final TextView descriptionView;
  private final TextView latitudeView;
  private final TextView longitudeView;
  private final TextView elevationView;
  private final TemporizedImageView listenButton;
  private final TemporizedImageView readButton;
  private long recordId;
  
  public WayPointInfo(Context context)
  {
    this.context = context;
    this.geoid = GeoidFactoryKt.getGeoid();
    // Inflated with no parent, so no root layout parameters are applied.
    this.view = LayoutInflater.from(this.context).inflate(MapResources.layout.way_point_info, null, false);
    this.nameView = ((TextView)this.view.findViewById(MapResources.id.name));
    this.descriptionView = ((TextView)this.view.findViewById(MapResources.id.description));
    this.latitudeView = ((TextView)this.view.findViewById(MapResources.id.latitude));
    this.longitudeView = ((TextView)this.view.findViewById(MapResources.id.longitude));
    this.elevationView = ((TextView)this.view.findViewById(MapResources.id.elevation));
    this.listenButton = ((TemporizedImageView)this.view.findViewById(MapResources.id.listen));
    this.readButton = ((TemporizedImageView)this.view.findViewById(MapResources.id.read));
    // Stays -1 until bind sets it from a waypoint.
    this.recordId = -1L;
    // Opens the audio dialog for the recordId current at click time, and the completion callback
    // calls resetClickLock on the button.
    this.listenButton.setTemporizedOnClickListener(true, (Function1<View, Unit>) it -> {
      new PlayAudioDialog(WayPointInfo.this.getContext()).play(getRecordId(WayPointInfo.this), (Function0<Unit>) () -> {
        getListenButton(WayPointInfo.this).resetClickLock();
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
    // Same pattern as the listen button, but for the note dialog, with a callback that resets the
    // read button.
    this.readButton.setTemporizedOnClickListener(true, (Function1<View, Unit>) it -> {
      new NoteDialog(WayPointInfo.this.getContext()).openView(getRecordId(WayPointInfo.this), (Function1<Integer, Unit>) result -> {
        getReadButton(WayPointInfo.this).resetClickLock();
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
    if (!Assertions.isDebugBuild())
    {
      View extras = this.view.findViewById(MapResources.id.extras);
      // 8 is View.GONE, so the extras take no space in non-debug builds.
      extras.setVisibility(8);
    }
  }
  
  /**
   * Static accessors let the click lambdas reach private fields of the captured instance.
   */
  public static final long getRecordId(WayPointInfo info)
  {
    return info.recordId;
  }
  
  public static final TemporizedImageView getListenButton(WayPointInfo info)
  {
    return info.listenButton;
  }
  
  public static final int getMarkerOffsetX()
  {
    return offsetX;
  }
  
  public static final TemporizedImageView getReadButton(WayPointInfo info)
  {
    return info.readButton;
  }
  
  public static final int getMarkerOffsetY()
  {
    return offsetY;
  }
  
  public final View getView()
  {
    return this.view;
  }
  
  public final void bind(TripWaypoint paramTripWaypoint)
  {
    // The timestamp serves as the record key that both dialogs receive.
    this.recordId = paramTripWaypoint.getTimestamp();
    this.nameView.setText((CharSequence)paramTripWaypoint.getName());
    this.descriptionView.setText((CharSequence)paramTripWaypoint.getNote());
    Resources resources = this.context.getResources();
    String format = resources.getString(MapResources.string.format_loc);
    Locale locale = Locale.getDefault();
    double latitude = paramTripWaypoint.getLatitude();
    // The sign is shown as a hemisphere label instead of a minus, and 0 counts as north; e.g.
    // -33.9 is formatted as 33.9 with the south label.
    Object[] latitudeArgs = new Object[] { Double.valueOf(Math.abs(latitude)), resources.getString(latitude >= 0.0D ? MapResources.string.north : MapResources.string.south) };
    // Formatted with the default locale, so the decimal separator follows the device settings.
    String latitudeText = String.format(locale, format, Arrays.copyOf(latitudeArgs, latitudeArgs.length));
    this.latitudeView.setText((CharSequence)latitudeText);
    double longitude = paramTripWaypoint.getLongitude();
    Object[] longitudeArgs = new Object[] { Double.valueOf(Math.abs(longitude)), resources.getString(longitude >= 0.0D ? MapResources.string.east : MapResources.string.west) };
    String longitudeText = String.format(locale, format, Arrays.copyOf(longitudeArgs, longitudeArgs.length));
    this.longitudeView.setText((CharSequence)longitudeText);
    if (paramTripWaypoint.hasAltitude())
    {
      // Height above the geoid rather than above the ellipsoid
      double elevation = paramTripWaypoint.getAltitude() - this.geoid.interpolateHeight(latitude, longitude);
      String altFormat = resources.getString(MapResources.string.format_alt);
      // Converted for display by Units' altitude factor and labelled with its unit; e.g. altitude
      // 120 and geoid height 40 give 80 before scaling.
      double altFactor = Units.INSTANCE.getAltFactor();
      Object[] altitudeArgs = new Object[] { Double.valueOf(elevation * altFactor), Units.INSTANCE.getAltUnitLabel() };
      String altitudeText = String.format(locale, altFormat, Arrays.copyOf(altitudeArgs, altitudeArgs.length));
      this.elevationView.setText((CharSequence)altitudeText);
      ((Space)this.view.findViewById(MapResources.id.spaceRight)).setVisibility(0);
    }
    else
    {
      // With no altitude the text is cleared and the right spacer is hidden (8), so the row has no
      // gap for it.
      this.elevationView.setText((CharSequence)"");
      ((Space)this.view.findViewById(MapResources.id.spaceRight)).setVisibility(8);
    }
    // Each button is visible (0) only when its file exists at bind time, and gone (8) otherwise.
    this.listenButton.setVisibility(paramTripWaypoint.getAudioFile().exists() ? 0 : 8);
    this.readButton.setVisibility(paramTripWaypoint.getNoteFile().exists() ? 0 : 8);
  }
  
  public final Context getContext()
  {
    return this.context;
  }
  
  public static final class Offsets
  {
    private Offsets()
    {
    }
    
    public Offsets(DefaultConstructorMarker constructorMarker)
    {
      this();
    }
    
    public final int getOffsetX()
    {
      return WayPointInfo.getMarkerOffsetX();
    }
    
    public final int getOffsetY()
    {
      return WayPointInfo.getMarkerOffsetY();
    }
  }
}
