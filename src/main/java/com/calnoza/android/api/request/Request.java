/*
 * Empty base type extended by request bodies such as GetUserSlipsRequest.
 */
package com.calnoza.android.api.request;

public class Request {
}
