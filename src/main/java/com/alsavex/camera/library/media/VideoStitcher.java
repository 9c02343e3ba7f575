/*
 * Joins the clips in one session folder into a single MP4 named after the folder, using mp4parser.
 * The clip paths are sorted by name. A single clip is just moved to the output. With several
 * clips, each is read as a movie, their sound tracks and their video tracks are each concatenated
 * in order, and the result is written with the first clip's user data box copied in. Failures are
 * logged and reported as a null path.
 */
package com.alsavex.camera.library.media;

import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.UserDataBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VideoStitcher
{
    private static final String TAG = VideoStitcher.class.getSimpleName();

    static public class StitchMp4Builder extends DefaultMp4Builder
    {
        private final String TAG = StitchMp4Builder.class.getSimpleName();
        /**
         * User data box taken from the first input and returned as the output's udta. It stays
         * null if the first input cannot be opened or has no such box.
         */
        private UserDataBox userDataBox;

        public StitchMp4Builder(List<String> pathList)
        {
            IsoFile isofile;
            try
            {
                isofile = new IsoFile(pathList.get(0));
            } catch (IOException e)
            {
                Log2.debug(TAG, "Can't open first input");
                return;
            }

            List<UserDataBox> udtaBoxes = isofile.getMovieBox().getBoxes(UserDataBox.class);
            if (!udtaBoxes.isEmpty())
            {
                userDataBox = udtaBoxes.get(0);
                Log2.debug(TAG, "Read userdatabox");
            }
        }

        @Override
        protected Box createUdta(Movie movie)
        {
            return userDataBox;
        }
    }

    public static String stitchVideos(String filesPath, String outputFolderPath)
    {
        File dirIn = new File(filesPath);
        ArrayList<String> files = new ArrayList<String>();

        // The output name is the input folder name plus .mp4, so a folder named session1 gives
        // session1.mp4.
        File file = new File(outputFolderPath, new File(filesPath).getName() + ".mp4");
        String videoOutputPath = file.toString();

        Log2.debug(TAG, "stitched video path : " + videoOutputPath);

        for (File inputFile : dirIn.listFiles())
        {
            files.add(inputFile.getAbsolutePath());
        }
        // Sorting by absolute path puts timestamped clip names in recording order, which is the
        // order in which they are appended.
        Collections.sort(files);

        if (files.size() == 0)
        {
            Log2.error(TAG, "Input video list is empty");
            return null;
        }

        // A single clip needs no joining and is moved to the output path.
        if (files.size() == 1)
        {
            Log2.debug(TAG, "Renaming single video session");
            File in = new File(files.get(0));
            try
            {
                FileUtils.moveFile(in, file);
            } catch (IOException e)
            {
                Log2.exception(TAG, "Could not copy file: in: " + in + " to out: " + file, e);
                return null;
            }
        }
        else
        {
            try
            {
                writeStitchedFile(file.getPath(), files);
            } catch (IOException e)
            {
                Log2.exception(TAG, "Error stitching videos", e);
                return null;
            }
        }

        return file.getAbsolutePath();
    }

    public static void writeStitchedFile(String outFileName, ArrayList<String> videoPaths) throws IOException
    {
        List<Movie> inMovies = new ArrayList<Movie>();
        for (String video : videoPaths)
        {
            inMovies.add(MovieCreator.build(video));
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : inMovies)
        {
            for (Track t : m.getTracks())
            {
                // Tracks are split by handler type, and tracks with any other handler are dropped.
                if (t.getHandler().equals("soun"))
                {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide"))
                {
                    videoTracks.add(t);
                }
            }
        }

        Movie result = new Movie();

        // Each AppendTrack concatenates one track type from every clip, in the sorted order. The
        // audio track is added to the result before the video track.
        if (audioTracks.size() > 0)
        {
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0)
        {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }

        // The builder opens the first clip again to read the user data it copies into the output.
        StitchMp4Builder builder = new StitchMp4Builder(videoPaths);
        Container out = builder.build(result);

        // Opening in "rw" mode creates the output file if it does not exist yet.
        FileChannel fc = new RandomAccessFile(String.format(outFileName), "rw").getChannel();
        try
        {
            out.writeContainer(fc);
        } finally
        {
            fc.close();
            // Each input's tracks hold its file open until they are closed.
            for (Movie m : inMovies)
            {
                for (Track t : m.getTracks())
                {
                    t.close();
                }
            }
        }
    }
}
