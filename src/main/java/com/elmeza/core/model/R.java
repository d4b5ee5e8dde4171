package com.elmeza.core.model;

public final class R {
    private R() {}
}
