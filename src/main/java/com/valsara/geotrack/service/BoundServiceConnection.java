/*
 * Manages one binding from the app to a service whose IBinder is a ServiceBinder, and can also
 * start the recording and guide services directly. bind() asks the Application to bind;
 * onServiceConnected stores the binder and hands it the target so the service can call back.
 * unbind(), onBindingDied and onServiceDisconnected each clear that target before dropping the
 * binder. Subclasses supply the service class and the reaction to a refused bind. The static
 * ServiceStarter sends a start action only when the matching stored running flag is false, and its
 * startOnBoot uses the shared started flag to start at most one service.
 */
package com.valsara.geotrack.service;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.valsara.audioguide.GuidePrefs;
import com.valsara.audioguide.service.GuideService;
import com.valsara.geotrack.common.ServiceBinder;
import com.valsara.geotrack.trip.TripPrefs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * S is the service type, N the callback target type, and B the binder type that carries both;
 * onServiceConnected assumes the bound service returns a B.
 */
public abstract class BoundServiceConnection<S extends Service, N, B extends ServiceBinder<? extends S, N>> implements ServiceConnection {
   /**
    * The single shared ServiceStarter, reached through the static notify methods.
    */
   public static final ServiceStarter Companion = new ServiceStarter((DefaultConstructorMarker)null);
   /**
    * Process-wide flag. startOnBoot sets it to true when it starts a service, and after that
    * startOnBoot does nothing until setStarted(false) is called.
    */
   private static boolean started;
   private final Application application;
   /**
    * Written by onServiceConnected and the disconnect callbacks and read by the getters; volatile
    * so that a read on another thread sees the latest binder. It is null whenever no connection is
    * live.
    */
   private volatile B binder;
   /**
    * True from the start of bind() until unbind(). It guards both methods against running twice.
    */
   private boolean bound;
   /**
    * Handed to every new binder on connect, so the same target is reattached after a reconnect.
    */
   private final N target;

   public BoundServiceConnection(Application application, N target) {
      Intrinsics.checkParameterIsNotNull(application, "application");
      this.application = application;
      this.target = target;
   }

   public static final void setStarted(boolean value) {
      started = value;
   }

   public static final boolean isStarted() {
      return started;
   }

   /**
    * The class named in the Intent that bind() passes to bindService.
    */
   public abstract Class<? extends Service> getServiceClass();

   public final B getBinder() {
      return this.binder;
   }

   public final S getService() {
      // Reads the volatile field once into a local, so the null check and the call use the same
      // binder. Returns null when not connected.
      B currentBinder = this.binder;
      return currentBinder != null ? currentBinder.getService() : null;
   }

   /**
    * The target the connected service calls back, null while no binder holds it.
    */
   public final N getTarget() {
      B currentBinder = this.binder;
      return currentBinder != null ? currentBinder.getTarget() : null;
   }

   public final boolean hasTarget() {
      return this.getTarget() != null;
   }

   /**
    * A bound service only runs while bound; once the app is connected it is started as well, so
    * that it records on its own.
    */
   public static final void notifyBoundRecording(Context context) {
      Companion.startRecordingService(context);
   }

   /**
    * Same as notifyBoundRecording, but for the guide service.
    */
   public static final void notifyBoundGuide(Context context) {
      Companion.startGuideService(context);
   }

   public final boolean isBound() {
      return this.bound;
   }

   public final void bind() {
      if (!this.bound) {
         // Set before binding, so a second bind() does nothing even while the connection is still
         // pending.
         this.bound = true;
         // 1 = Context.BIND_AUTO_CREATE
         if (!this.application.bindService(new Intent((Context)this.application, this.getServiceClass()), (ServiceConnection)this, 1)) {
            // bindService returned false, so no onServiceConnected will follow; the subclass
            // decides how to react.
            this.onBindFailed();
         }

      }
   }

   public final void unbind() {
      if (this.bound) {
         // The target is detached first, so the service holds no reference to it once the binding
         // is gone.
         B currentBinder = this.binder;
         if (currentBinder != null) {
            currentBinder.setTarget(null);
         }

         this.binder = null;
         // Android rejects unbinding a connection that is not registered; the bound check keeps
         // this call to live bindings only.
         this.application.unbindService((ServiceConnection)this);
         this.bound = false;
      }

   }

   public final Application getApplication() {
      return this.application;
   }

   /**
    * Called by bind() when bindService returns false.
    */
   public abstract void onBindFailed();

   @Override
   public void onBindingDied(ComponentName name) {
      Intrinsics.checkParameterIsNotNull(name, "name");
      // Clears the target and the binder but leaves bound set, so unbind() still releases the dead
      // binding.
      B currentBinder = this.binder;
      if (currentBinder != null) {
         currentBinder.setTarget(null);
      }

      this.binder = null;
   }

   /**
    * The service returned no binder, so there is nothing to store and binder stays null.
    */
   @Override
   public void onNullBinding(ComponentName name) {
      Intrinsics.checkParameterIsNotNull(name, "name");
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(service, "service");
      // At run time the cast is checked only against ServiceBinder, so any other IBinder fails
      // here with a ClassCastException.
      this.binder = (B)service;
      B currentBinder = this.binder;
      if (currentBinder == null) {
         Intrinsics.throwNpe();
      }

      // Each connect, including a reconnect, attaches the same target.
      currentBinder.setTarget(this.target);
   }

   /**
    * If the system later reconnects, onServiceConnected runs again and reattaches the target;
    * bound is left set.
    */
   @Override
   public void onServiceDisconnected(ComponentName name) {
      B currentBinder = this.binder;
      if (currentBinder != null) {
         currentBinder.setTarget(null);
      }

      this.binder = null;
   }

   /**
    * Holds the start helpers. The public constructor ignores its marker argument and delegates to
    * the private one.
    */
   public static final class ServiceStarter {
      private ServiceStarter() {
      }

      public ServiceStarter(DefaultConstructorMarker marker) {
         this();
      }

      private final void startServiceWithAction(Context context, Class<? extends Service> serviceClass, String action) {
         Intent intent = new Intent(context, serviceClass);
         intent.setAction(action);
         // From API 26 on, a start from the background must use startForegroundService, and the
         // service must then call startForeground promptly. Older versions use plain startService.
         if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
         } else {
            context.startService(intent);
         }

      }

      public final void startGuideService(Context context) {
         Intrinsics.checkParameterIsNotNull(context, "context");
         // Skips the start when the stored guide flag says the guide is already running.
         if (!GuidePrefs.INSTANCE.isRunning()) {
            this.startServiceWithAction(context, GuideService.class, "com.valsara.audioguide.service.start");
         }

      }

      public final void startOnBoot(Context context) {
         Intrinsics.checkParameterIsNotNull(context, "context");
         // Example: with both ServiceRun and the guide running flag true, the first branch sets
         // started and sends RecordingService the boot action. The second check then sees started
         // as true and skips GuideService. The guide gets its boot start only when recording was
         // not running.
         if (!BoundServiceConnection.isStarted() && TripPrefs.INSTANCE.isServiceRunning()) {
            // Set before the start, so a repeated call cannot start the service again.
            BoundServiceConnection.setStarted(true);
            this.startServiceWithAction(context, RecordingService.class, "com.valsara.geotrack.service.boot");
         }

         if (!BoundServiceConnection.isStarted() && GuidePrefs.INSTANCE.isRunning()) {
            BoundServiceConnection.setStarted(true);
            this.startServiceWithAction(context, GuideService.class, "com.valsara.audioguide.service.boot");
         }

      }

      public final void startRecordingService(Context context) {
         Intrinsics.checkParameterIsNotNull(context, "context");
         // The start action is sent only while TripPrefs reports the recording service as not
         // running.
         if (!TripPrefs.INSTANCE.isServiceRunning()) {
            this.startServiceWithAction(context, RecordingService.class, "com.valsara.geotrack.service.start");
         }

      }
   }
}
