/* Stand-in for the UC game SDK's error for a missing listener; see UCGameSDK. */
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
}
