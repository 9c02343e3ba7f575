// Stand-in for ijkplayer's IjkMediaPlayer (a native player, not served): the native library is absent, so reading
// a file's metadata fails with the link error that callers catch.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

public class IjkMediaPlayer {
    public static Bundle readMediaMeta(String path, boolean probeStreams) {
        throw new UnsatisfiedLinkError("ijkplayer native library is not available");
    }
}
