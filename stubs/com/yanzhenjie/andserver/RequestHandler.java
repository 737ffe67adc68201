// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): a handler for one path. It is httpcore's
// own HttpRequestHandler (same handle signature), so the stand-in Server registers it as is.
package com.yanzhenjie.andserver;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.IOException;

public interface RequestHandler extends HttpRequestHandler {
    @Override
    void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;
}
