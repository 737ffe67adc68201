// Stand-in for AndServer 1.x (com.yanzhenjie.andserver.website): a website is the handler the
// stand-in Server uses for every path that no registered handler takes.
package com.yanzhenjie.andserver.website;

import com.yanzhenjie.andserver.RequestHandler;

public abstract class BasicWebsite implements RequestHandler {
}
