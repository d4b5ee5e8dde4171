package com.elmeza.feature.downloads;

public final class R {
    private R() {}
}
