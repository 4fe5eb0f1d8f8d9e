/*
 * One-method callback; TrackingViewModel implements it and hands itself to the recording service.
 */
package com.valsara.geotrack.model;

public interface Refreshable {

    void refresh();
}
