package com.elmeza.feature.settings;

public final class R {
    private R() {}
}
