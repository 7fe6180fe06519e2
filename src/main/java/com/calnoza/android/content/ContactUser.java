/*
 * Subclass of User that adds no fields or methods.
 */
package com.calnoza.android.content;

public class ContactUser extends User {
}
