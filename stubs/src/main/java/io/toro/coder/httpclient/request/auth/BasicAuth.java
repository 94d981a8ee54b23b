// Stand-in for the IDE's HTTP client Basic authentication model (io.toro.coder.httpclient).
package io.toro.coder.httpclient.request.auth;

public class BasicAuth {
}
