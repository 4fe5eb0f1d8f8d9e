/*
 * Builds ViewModel instances for a ViewModelProvider and passes the AppApplication given at
 * construction to each TrackingViewModel it creates; any other requested class is rejected.
 */
package com.valsara.geotrack.application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.valsara.geotrack.model.TrackingViewModel;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final AppApplication application;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        try {
            Intrinsics.checkParameterIsNotNull(modelClass, "modelClass");
            // isAssignableFrom accepts TrackingViewModel itself or any supertype of it, such as
            // ViewModel, but not a subclass.
            if (modelClass.isAssignableFrom(TrackingViewModel.class)) {
                return (T) new TrackingViewModel(application);
            }
            throw new IllegalArgumentException("Illegal ViewModel class".toString());
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public ViewModelFactory(AppApplication application) {
        Intrinsics.checkParameterIsNotNull(application, "application");

        this.application = application;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
