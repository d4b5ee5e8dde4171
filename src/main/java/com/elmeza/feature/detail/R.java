package com.elmeza.feature.detail;

public final class R {
    private R() {}
}
