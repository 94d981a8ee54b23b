// Stand-in for the IDE's HTTP client request model (io.toro.coder.httpclient).
package io.toro.coder.httpclient.request;

public class HttpRequest {
}
