/*
 * Enumerates the two billing product kinds, each reporting its type string through getApiType; the
 * Companion holds no members, and the constructors taking a DefaultConstructorMarker only forward
 * to the one-argument constructor.
 */
package com.norrifen.billing;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ProductType {
    PRODUCT("inapp", null) {
        @Override
        public String getApiType() {
            return "inapp";
        }
    },
    SUBSCRIPTION("subs", null) {
        @Override
        public String getApiType() {
            return "subs";
        }
    };

    public static final Companion COMPANION = new Companion(null);
    private final String apiType;

    public static final class Companion {
        private Companion() {
        }

        /* synthetic */ public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each constant overrides this with a literal that matches the string it passes to the
     * constructor.
     */
    public abstract String getApiType();

    private ProductType(String apiType) {
        this.apiType = apiType;
    }

    /* synthetic */ ProductType(String apiType, DefaultConstructorMarker marker) {
        this(apiType);
    }
}
