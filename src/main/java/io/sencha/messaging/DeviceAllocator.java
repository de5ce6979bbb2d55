package io.sencha.messaging;

import com.google.gson.Gson;

import io.sencha.Io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the device allocator at the configured url for this device: a known
 * device (id and sid) is authenticated again, any other is registered. The
 * answer also holds the app and its group when the app id names one.
 */
public class DeviceAllocator {

    public static Map<String, Object> bootUp(String url, String appId, boolean checkVersion, String deviceId, String deviceSid) throws ServiceException {
        HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("appId", appId);
        request.put("deviceId", deviceId);
        request.put("deviceSid", deviceSid);
        if (checkVersion) {
            request.put("sdkVersion", Io.VERSION);
        }
        return post(url + "/device", new StringEntity(new Gson().toJson(request), "UTF-8"));
    }

    /** Posts the entity and returns the JSON map that the server answers. */
    static Map<String, Object> post(String url, HttpEntity entity) throws ServiceException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            HttpResponse response = httpclient.execute(post);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ServiceException("Service returned error code (" + response.getStatusLine().getStatusCode() + ") and message " + body);
            }
            return new Gson().fromJson(body, HashMap.class);
        } catch (IOException e) {
            throw new ServiceException("Unable to reach " + url + " (" + e.toString() + ")");
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
