package ctrip.android.imlib.sdk.communication.http;

/**
 * Feature : Base class for http responses
 *
 */
public class IMHttpResponse {
}
