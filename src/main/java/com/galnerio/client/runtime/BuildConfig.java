package com.galnerio.client.runtime;

public final class BuildConfig {}
