/*
 * Stand-in for Twitter Kit (a sign-in service, not served): the login button class, which the app only uses as a lock.
 */
package com.twitter.sdk.android.core.identity;

public class TwitterLoginButton {
}
