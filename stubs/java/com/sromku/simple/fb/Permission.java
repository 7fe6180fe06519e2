/*
 * Stand-in for the Facebook sign-in library, not the library: the permissions the app names.
 */
package com.sromku.simple.fb;

public enum Permission {
    BASIC_INFO,
    PUBLISH_ACTION,
    PUBLISH_STREAM
}
