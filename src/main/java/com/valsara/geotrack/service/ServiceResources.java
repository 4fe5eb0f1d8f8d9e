package com.valsara.geotrack.service;

/**
 * Resource ids the service code reads, taken from R.
 */
public final class ServiceResources {
    public static final class StringIds {
        public static final int prefRecordWeakKey = R.string.prefRecordWeakKey;
    }
}
