/*
 * Adapts a CameraView to an RxJava Func1 that carries a fixed key. Each call casts its input to a
 * String and returns scanSavedVideo with the stored key and that input, so every item passed
 * through is paired with the same key.
 */
package com.alsavex.camera.library;

import rx.functions.Func1;

final class CameraViewKeyedBinder implements Func1
{
    private final CameraView cameraView;
    private final String key;

    private CameraViewKeyedBinder(CameraView cameraView, String key)
    {
        this.cameraView = cameraView;
        this.key = key;
    }

    public static Func1 create(CameraView cameraView, String key)
    {
        return new CameraViewKeyedBinder(cameraView, key);
    }

    @Override
    public Object call(Object s)
    {
        return cameraView.scanSavedVideo(key, (String) s);
    }
}
