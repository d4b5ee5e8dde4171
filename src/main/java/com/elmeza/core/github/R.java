package com.elmeza.core.github;

public final class R {
    private R() {}
}
