package com.elmeza.core.navigation;

public final class R {
    private R() {}
}
