/*
 * Replays a trip's saved file to a TripListener, turning the byte stream into segment, point and
 * step callbacks. The file is found from the record's timestamp, and if it does not exist the
 * listener gets no call at all. After a version byte of 1, onTripStart is called and instruction
 * bytes are read. A 1 starts a segment, a 2 carries a long timestamp and three floats, and a 3
 * carries a long timestamp and an int step count. At end of file, on a wrong version byte or on an
 * IOException, any open segment is finished and onTripEnd is called once.
 */
package com.valsara.geotrack.trip.recorder;

import com.valsara.geotrack.trip.beans.TripRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TripReader {
    public static final TripReader INSTANCE = new TripReader();

    private TripReader() {
    }

    public final void replay(TripRecord rec, int steps, TripListener tripListener) {
        File fileWithinMyDir = TripRecorder.TripFiles.tripFile(rec.getTimestamp());

        if (!fileWithinMyDir.exists()) {
            return;
        }
 // Send the trip data
        boolean segmentStarted = false;

        // segmentStarted is declared outside the try so that both the normal path and the error
        // path can close an open segment.
        try {
            InputStream mInput = new FileInputStream(fileWithinMyDir);
            InputStream input;

            input = mInput instanceof BufferedInputStream ? (BufferedInputStream) mInput : new BufferedInputStream(mInput, 8192);

            try (DataInputStream stream = new DataInputStream(input)) {
                // Only files of version 1 are replayed
                if (stream.read() == 1) {
                    tripListener.onTripStart(rec, steps);

                    readLoop:
                    while(true) {
                        // Points and steps that come before any segment marker open a segment
                        // first, so the listener always gets nextSegment before data. Any other
                        // byte value matches no case and is skipped as a single byte.
                        switch (stream.read()) {
                            case -1:
                                break readLoop;
                            case 1:
                                if (segmentStarted) {
                                    tripListener.finishSegment();
                                }

                                tripListener.nextSegment();
                                segmentStarted = true;
                                break;
                            case 2:
                                if (!segmentStarted) {
                                    tripListener.nextSegment();
                                    segmentStarted = true;
                                }

                                // Java evaluates the arguments left to right, so the 20 bytes are
                                // read in file order: timestamp, latitude, longitude and altitude.
                                tripListener.addPoint(
                                        stream.readLong(),
                                        stream.readFloat(),
                                        stream.readFloat(),
                                        stream.readFloat());
                                break;
                            case 3:
                                if (!segmentStarted) {
                                    tripListener.nextSegment();
                                    segmentStarted = true;
                                }

                                tripListener.addSteps(stream.readLong(), stream.readInt());
                                break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A truncated or unreadable file ends the replay with what has been read
        } catch (Throwable e) {
            // Errors other than IOException still close the segment and end the trip before they
            // are rethrown.
            if (segmentStarted) {
                tripListener.finishSegment();
            }

            tripListener.onTripEnd();
            throw e;
        }

        if (segmentStarted) {
            tripListener.finishSegment();
        }

        tripListener.onTripEnd();
    }

}
