// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the builder the code uses. It only keeps
// the port, the website and the handlers; createServer() hands them to the stand-in Server, which
// serves them through httpcore.
package com.yanzhenjie.andserver;

import com.yanzhenjie.andserver.website.BasicWebsite;

import java.util.LinkedHashMap;
import java.util.Map;

public class AndServer {
    private int mPort;
    private BasicWebsite mWebsite;
    private Map<String, RequestHandler> mHandlers;

    private AndServer(Build build) {
        this.mPort = build.mPort;
        this.mWebsite = build.mWebsite;
        this.mHandlers = build.mHandlers;
    }

    public Server createServer() {
        return new Server(mPort, mWebsite, mHandlers);
    }

    public static class Build {
        private int mPort;
        private BasicWebsite mWebsite;
        private Map<String, RequestHandler> mHandlers = new LinkedHashMap<String, RequestHandler>();

        public Build port(int port) {
            this.mPort = port;
            return this;
        }

        public Build website(BasicWebsite website) {
            this.mWebsite = website;
            return this;
        }

        // "download" is served at /download.
        public Build registerHandler(String name, RequestHandler handler) {
            mHandlers.put(name.startsWith("/") ? name : "/" + name, handler);
            return this;
        }

        public AndServer build() {
            return new AndServer(this);
        }
    }
}
