package com.norrifen.permission

/** The host of a PermissionRequestFragment gets its results through this. */
typealias OnPermissionListener = PermissionRequestFragment.OnPermissionListener
