package com.zennetia.provocator;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
