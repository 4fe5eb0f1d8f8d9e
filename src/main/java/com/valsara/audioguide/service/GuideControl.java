/*
 * Declares start and stop for a guide target; either may throw any Throwable.
 */
package com.valsara.audioguide.service;

public interface GuideControl {

   void stop() throws Throwable;

   void start() throws Throwable;
}
