package com.elmeza.feature.home;

public final class R {
    private R() {}
}
