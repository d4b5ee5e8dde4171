package com.elmeza.core.install;

public final class R {
    private R() {}
}
