/*
 * Holds an XML Schema local name and prints it in {namespace}local form, with the XML Schema
 * namespace fixed in toString.
 */
package com.valsara.xmlschema;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QName {
  public static final QName.Companion companion = new QName.Companion((DefaultConstructorMarker)null);
  private final String localPart;

  @Override
  public String toString() {
    // Output is the namespace in braces followed directly by the local part, with no prefix.
    return "{" + "http://www.w3.org/2001/XMLSchema" + "}" + localPart;
  }

  public QName(String localPart) {
    Intrinsics.checkParameterIsNotNull(localPart, "localPart");
    this.localPart = localPart;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
