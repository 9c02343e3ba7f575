// Stand-in for ijkplayer's IjkMediaMeta (a native player, not served): the metadata fields callers read, parsed
// from a Bundle of plain keys.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class IjkMediaMeta {
    public static class IjkStreamMeta {
        public int mWidth;
        public int mHeight;
        public int mRotate;
        public String mCodecName;
    }

    public String mFormat;
    public String mTitle;
    public long mDurationUS;
    public IjkStreamMeta mVideoStream;
    public IjkStreamMeta mAudioStream;
    public List<IjkStreamMeta> mStreams = new ArrayList<>();

    public static IjkMediaMeta parse(Bundle bundle) {
        IjkMediaMeta meta = new IjkMediaMeta();
        meta.mFormat = bundle.getString("format");
        meta.mTitle = bundle.getString("title");
        meta.mDurationUS = bundle.getLong("duration_us");
        meta.mVideoStream = stream(bundle.getBundle("video"));
        meta.mAudioStream = stream(bundle.getBundle("audio"));
        if (meta.mVideoStream != null) meta.mStreams.add(meta.mVideoStream);
        if (meta.mAudioStream != null) meta.mStreams.add(meta.mAudioStream);
        return meta;
    }

    private static IjkStreamMeta stream(Bundle b) {
        if (b == null) return null;
        IjkStreamMeta s = new IjkStreamMeta();
        s.mWidth = b.getInt("width");
        s.mHeight = b.getInt("height");
        s.mRotate = b.getInt("rotate");
        s.mCodecName = b.getString("codec_name");
        return s;
    }
}
