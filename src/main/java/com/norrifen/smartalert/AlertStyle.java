/*
 * Names the six visual styles an alert can take.
 */
package com.norrifen.smartalert;

public enum AlertStyle {
    Normal,
    Error,
    Success,
    Warning,
    CustomImage,
    Progress
}
