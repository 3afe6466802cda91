package com.valbeza.app;

public final class BuildConfig {
}
