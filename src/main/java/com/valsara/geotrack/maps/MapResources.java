/*
 * Copies R's ids into nested classes, several named like R's own classes (string, id, layout) and
 * two named ColorIds and DrawableIds. Map code can reference MapResources.string.north the way it
 * would reference R.string.north. Each field holds exactly the value of the R field with the same
 * name.
 */
package com.valsara.geotrack.maps;

/**
 * Resource ids the map code reads under these names; all of them are R's.
 */
public final class MapResources {
    /**
     * A holder of constants only, so the class cannot be instantiated.
     */
    private MapResources() {
    }

    /**
     * Each field equals the R.string field of the same name.
     */
    public static final class string {
        public static final int KeyListMapSource = R.string.KeyListMapSource;
        public static final int PrefKeyGoogle = R.string.PrefKeyGoogle;
        public static final int PrefKeyMapnik = R.string.PrefKeyMapnik;
        public static final int PrefKeyHikeBike = R.string.PrefKeyHikeBike;
        public static final int PrefKeyTopo = R.string.PrefKeyTopo;
        public static final int PrefKeyTerrain = R.string.PrefKeyTerrain;
        public static final int north = R.string.north;
        public static final int south = R.string.south;
        public static final int east = R.string.east;
        public static final int west = R.string.west;
        public static final int format_loc = R.string.format_loc;
        public static final int format_alt = R.string.format_alt;
    }

    /**
     * View ids, each equal to the R.id field of the same name.
     */
    public static final class id {
        public static final int name = R.id.name;
        public static final int description = R.id.description;
        public static final int latitude = R.id.latitude;
        public static final int longitude = R.id.longitude;
        public static final int elevation = R.id.elevation;
        public static final int listen = R.id.listen;
        public static final int read = R.id.read;
        public static final int extras = R.id.extras;
        public static final int spaceRight = R.id.spaceRight;
    }

    /**
     * The one layout id, equal to R.layout.way_point_info.
     */
    public static final class layout {
        public static final int way_point_info = R.layout.way_point_info;
    }

    /**
     * Color ids, kept under ColorIds rather than R's own class name, color.
     */
    public static final class ColorIds {
        public static final int lostTripColor = R.color.lostTripColor;
        public static final int recTripColor = R.color.recTripColor;
    }

    /**
     * Drawable ids, each equal to the R.drawable field of the same name.
     */
    public static final class DrawableIds {
        public static final int mark_mask = R.drawable.mark_mask;
        public static final int mark_start = R.drawable.mark_start;
        public static final int mark_end = R.drawable.mark_end;
        public static final int location = R.drawable.location;
        public static final int location_over = R.drawable.location_over;
    }
}
