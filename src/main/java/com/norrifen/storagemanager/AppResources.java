/*
 * Copies the storage manager's string and layout ids from the app's R (com.valsara.geotrack) into
 * nested holder classes, so this package's code reads them under these names without importing
 * that R.
 */
package com.norrifen.storagemanager;

import com.valsara.geotrack.R;

/**
 * Resource ids of the storage manager, taken from R.
 */
public final class AppResources {

    public static final class StringRes {
        public static final int RootPhone = R.string.RootPhone;
        public static final int RootCard = R.string.RootCard;
        public static final int SDPermFailure = R.string.SDPermFailure;
        public static final int SDPermMsg = R.string.SDPermMsg;
        public static final int SDPermYes = R.string.SDPermYes;
        public static final int SDPermNo = R.string.SDPermNo;
    }

    public static final class LayoutRes {
        public static final int activity_grant_sdcard_permission = R.layout.activity_grant_sdcard_permission;
    }
}
