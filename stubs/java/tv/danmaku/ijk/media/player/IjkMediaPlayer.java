// Stand-in for ijkplayer's IjkMediaPlayer (a native media player, not served here): only the metadata
// probe VideoUtils calls. Without the native library it fails with an Error, which the caller catches
// and answers from android.media.MediaMetadataRetriever.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

public class IjkMediaPlayer {
    public static Bundle readMediaMeta(String path, boolean fast) {
        throw new UnsatisfiedLinkError("ijkplayer native library is not available");
    }
}
