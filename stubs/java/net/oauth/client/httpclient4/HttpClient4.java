/*
 * Stand-in for oauth-httpclient4's HttpClient4, which no registry serves: it hands every request
 * on to URLConnectionClient of the served oauth-consumer.
 */
package net.oauth.client.httpclient4;

import net.oauth.client.URLConnectionClient;

public class HttpClient4 extends URLConnectionClient {
}
