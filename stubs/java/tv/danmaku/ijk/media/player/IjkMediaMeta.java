// Stand-in for ijkplayer's IjkMediaMeta (media metadata parsed by the native player, not served here):
// the fields VideoUtils reads. parse gives an empty record; the stand-in player never yields a bundle.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class IjkMediaMeta {
    public static class StreamMeta {
        public String mCodecName;
        public int mWidth;
        public int mHeight;
        public int mRotate;
    }

    public String mFormat;
    public String mTitle;
    public long mDurationUS;
    public StreamMeta mVideoStream;
    public StreamMeta mAudioStream;
    public List<StreamMeta> mStreams = new ArrayList<>();

    public static IjkMediaMeta parse(Bundle bundle) {
        // Ignores the bundle, whereas ijkplayer fills these fields from its keys.
        return new IjkMediaMeta();
    }
}
