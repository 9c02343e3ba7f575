/*
 * Adapts a CameraView to an RxJava Func1 for a map step: each call casts its input to a String and
 * returns the view's toOutputPath result for it.
 */
package com.alsavex.camera.library;

import rx.functions.Func1;

final class CameraViewBinder implements Func1
{
    private final CameraView cameraView;

    private CameraViewBinder(CameraView cameraView)
    {
        this.cameraView = cameraView;
    }

    public static Func1 create(CameraView cameraView)
    {
        return new CameraViewBinder(cameraView);
    }

    @Override
    public Object call(Object s)
    {
        return cameraView.toOutputPath((String) s);
    }
}
