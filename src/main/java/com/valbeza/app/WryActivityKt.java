/*
 * Declares the empty final class WryActivityKt, which has no members.
 */
package com.valbeza.app;

public final class WryActivityKt {}
