/*
 * Takes each request's query parameters screenOff, state and the sender's name, and for a POST
 * also takes the body as an image. All parsing finishes before anything is written to the
 * ServerState singleton, so a request that fails to parse returns 400 and changes nothing. Absent
 * parameters leave their values untouched. State is written last, so anything reacting to a state
 * change already finds the same request's screenOff, name and image set.
 */
package cn.dradaria.wfd.client.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.dradaria.wfd.client.ServerState;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The client's control endpoint: the sender reports its state, its name, its avatar and
 * whether its screen is off, and each request is applied to ServerState.
 */
public class HttpServer extends NanoHTTPD {
    private static final String TAG = "HttpServer";
    public static final int PORT = 8080;
    private static final String SCREEN_OFF = "screenOff";
    private static final String STATE = "state";
    /**
     * The body buffer is allocated at the full declared length, so a larger or negative
     * Content-Length is refused before any allocation.
     */
    private static final int MAX_HEAD_IMAGE_LENGTH = 8 * 1024 * 1024;

    public HttpServer(Context context) {
        super(PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        LogUtils.d(TAG, session.getMethod() + " " + session.getUri() + " " + parms);
        Integer screenOff;
        Integer state;
        Bitmap headImage = null;
        try {
            // A non-numeric value such as "four" throws NumberFormatException here, which becomes
            // a 400 response.
            screenOff = parseInt(parms.get(SCREEN_OFF));
            state = parseInt(parms.get(STATE));
            if (Method.POST.equals(session.getMethod())) {
                headImage = readHeadImage(session);
            }
        } catch (NumberFormatException | IOException e) {
            LogUtils.e(TAG, "bad request:" + e);
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }

        ServerState serverState = ServerState.getInstance();
        if (screenOff != null) {
            serverState.setScreenOff(screenOff);
        }
        String name = parms.get(WfdUtils.CONTROLLER_NAME);
        if (name != null) {
            serverState.setServerDeviceName(name);
        }
        if (headImage != null) {
            serverState.setServerDeviceHeadImage(headImage);
        }
        if (state != null) {
            serverState.setState(state);
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
    }

    /**
     * Null means the parameter was not sent and passes through, so callers can skip it.
     * Surrounding whitespace is trimmed, so " 2 " gives 2.
     */
    private static Integer parseInt(String value) {
        return value == null ? null : Integer.valueOf(value.trim());
    }

    private static Bitmap readHeadImage(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        // Without a Content-Length header the size is 0, giving an empty body that must still
        // decode as an image.
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        if (size < 0 || size > MAX_HEAD_IMAGE_LENGTH) {
            throw new IOException("bad content length:" + size);
        }
        byte[] body = new byte[size];
        // readFully blocks until every declared byte has arrived, and throws EOFException, an
        // IOException, if the stream ends early.
        new DataInputStream(session.getInputStream()).readFully(body);
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        // BitmapFactory returns null for bytes it cannot decode; turning that into an IOException
        // routes it to the 400 path in serve.
        if (bitmap == null) {
            throw new IOException("the body is no image");
        }
        return bitmap;
    }
}
