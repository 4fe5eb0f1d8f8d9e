/*
 * Forwards start and stop to the GuideControl target that the ServiceBinder base returns from
 * getTarget, having been built around a GuideService.
 */
package com.valsara.audioguide.service;

import android.app.Service;

import com.valsara.geotrack.common.ServiceBinder;

import kotlin.jvm.internal.Intrinsics;

public final class GuideServiceController extends ServiceBinder<GuideService, GuideControl> {

   public GuideServiceController(GuideService service) {
      super(service);
      Intrinsics.checkParameterIsNotNull(service, "service");
   }

   public void start() throws Throwable {
      // With no target available the call does nothing instead of failing; exceptions from the
      // target propagate unchanged.
      GuideControl target = (GuideControl)this.getTarget();
      if (target != null) {
         target.start();
      }

   }

   public void stop() throws Throwable {
      GuideControl target = (GuideControl)this.getTarget();
      if (target != null) {
         target.stop();
      }

   }
}
