// Stand-in for AndServer 1.x (com.yanzhenjie.andserver.website): a website from the app's assets.
// Here it answers "/" and "/<indexFileName>" with that asset as HTML, and anything else with 404.
package com.yanzhenjie.andserver.website;

import android.content.res.AssetManager;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole asset into memory and always labels it UTF-8 HTML, whereas AndServer's
 * AssetsWebsite serves every asset under the folder it is given.
 */
public class AssetsWebsite extends BasicWebsite {
    private AssetManager mAssetManager;
    private String mIndexFileName;

    public AssetsWebsite(AssetManager assetManager, String indexFileName) {
        this.mAssetManager = assetManager;
        this.mIndexFileName = indexFileName;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String path = request.getRequestLine().getUri();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (!path.equals("/") && !path.equals("/" + mIndexFileName)) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        InputStream in = mAssetManager.open(mIndexFileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        response.setEntity(new ByteArrayEntity(out.toByteArray(), ContentType.create("text/html", "UTF-8")));
    }
}
