// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the HTTP server, served for real by
// httpcore's ServerBootstrap on all addresses. The website answers every path no handler takes.
// start() binds the port before it returns (and throws if it can't); stop() frees it.
package com.yanzhenjie.andserver;

import com.yanzhenjie.andserver.website.BasicWebsite;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Server {
    private int mPort;
    private BasicWebsite mWebsite;
    private Map<String, RequestHandler> mHandlers;
    private HttpServer mHttpServer;
    private boolean mRunning;

    Server(int port, BasicWebsite website, Map<String, RequestHandler> handlers) {
        this.mPort = port;
        this.mWebsite = website;
        this.mHandlers = handlers;
    }

    public void start() throws IOException {
        ServerBootstrap bootstrap = ServerBootstrap.bootstrap().setListenerPort(mPort);
        bootstrap.registerHandler("*", mWebsite);
        for (Map.Entry<String, RequestHandler> entry : mHandlers.entrySet()) {
            bootstrap.registerHandler(entry.getKey(), entry.getValue());
        }
        mHttpServer = bootstrap.create();
        mHttpServer.start();
        mRunning = true;
    }

    public void stop() {
        mHttpServer.shutdown(1, TimeUnit.SECONDS);
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
