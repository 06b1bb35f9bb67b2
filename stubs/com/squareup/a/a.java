package com.squareup.a;

/**
 * Stand-in for an obfuscated outside helper: only its static field, which the Application reads.
 */
public final class a {
   public static final a a = new a();
}
