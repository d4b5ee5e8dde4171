package com.elmeza.feature.search;

public final class R {
    private R() {}
}
