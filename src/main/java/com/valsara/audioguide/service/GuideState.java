/*
 * Names the two states a guide can be in: stopped or running.
 */
package com.valsara.audioguide.service;

public enum GuideState {
   Stopped,
   Running
}
