package com.elmeza.core.network;

public final class R {
    private R() {}
}
