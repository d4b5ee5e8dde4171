package com.elmeza.core.storage;

public final class R {
    private R() {}
}
