/*
 * Stand-in for the MiLink SDK's login states, which can't be had here.
 */
package com.mi.milink.sdk.data;

public enum LoginStatus {
    LOGINING, LOGINED, LOGIN_FAILED, LOGOUT
}
