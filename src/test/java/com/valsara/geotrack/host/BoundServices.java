/*
 * Gives Robolectric the binder that a bound client should receive. Each method creates the
 * service, asks it for its binder through onBind, and registers that binder for the service's
 * component. A later bindService from the app then connects to this instance, so the call must
 * come before whatever binds is started.
 */
package com.valsara.geotrack.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.valsara.audioguide.service.GuideService;
import com.valsara.geotrack.service.RecordingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of bindService: Robolectric connects a bound client to no service unless told
 * which binder answers; Android hands the running service's own binder.
 */
public final class BoundServices {
    private BoundServices() {
    }

    public static ServiceController<RecordingService> recordingService(Application app) {
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class).create();
        Intent intent = new Intent(app, RecordingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        // The controller is returned so the caller can drive the service's later lifecycle.
        return service;
    }

    public static ServiceController<GuideService> guideService(Application app) {
        ServiceController<GuideService> service = Robolectric.buildService(GuideService.class).create();
        Intent intent = new Intent(app, GuideService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }
}
