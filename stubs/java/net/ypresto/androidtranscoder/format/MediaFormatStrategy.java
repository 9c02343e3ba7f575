// Stand-in for android-transcoder's MediaFormatStrategy (the library is not served): the output formats a
// transcode asks for; null from either method means "keep that track as it is".
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
