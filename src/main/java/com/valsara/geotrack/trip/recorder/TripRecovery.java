package com.valsara.geotrack.trip.recorder;

import com.valsara.geotrack.common.geoid.GeoLocation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import kotlin.jvm.internal.FloatCompanionObject;

/**
 * Reads a trip file and recovers as much data as possible if it ends with a partial instruction
 */
final class TripRecovery {

    private final long fileLength;
    private long  timestamp;
    private float latitude;
    private float longitude;
    private float altitude;
    private final File file;

    public TripRecovery(File toRecover) {
        file = toRecover;
        // Read once; the scan counts against this size, not the file's size at scan time.
        fileLength = file.length();
        latitude = FloatCompanionObject.INSTANCE.getNaN();
        longitude = FloatCompanionObject.INSTANCE.getNaN();
        altitude = FloatCompanionObject.INSTANCE.getNaN();
    }

    /**
     * Returns fileLength when the file ends on an instruction boundary, otherwise an earlier
     * instruction start to cut at. Layout: version byte 1, then opcode 1 (segment, no payload), 2
     * (point: long and 3 floats, 20 bytes) or 3 (steps, 12 bytes).
     */
    private long scanValidLength(DataInputStream in) throws Throwable {
        long rem = fileLength;
        switch (in.read()) {
            case 1:
                --rem;
                break;
            default:
                // Thrown as IOException, so repairFile reports the file as unrepairable.
                throw (Throwable)(new IOException("Bad file version"));
        }

        long validLength = 1L;

        while(true) {
            long mTimestamp;
            // rem still counts the instruction byte just read
            switch (in.read()) {
                case -1:
                    // End of file right after a complete instruction: nothing to cut.
                    return fileLength;
                case 1:
                    break;
                case 2:
                    // rem still includes the opcode byte, so 20 or less means the payload is
                    // short, e.g. rem 20 leaves only 19 payload bytes.
                    if (rem <= 20L)  {
                        return validLength;
                    }

                    mTimestamp = in.readLong();
                    // These fields keep the last complete point, which getLocation reports.
                    timestamp = mTimestamp;
                    latitude = in.readFloat();
                    longitude = in.readFloat();
                    altitude = in.readFloat();
                    rem -= 20L;
                    break;
                case 3:
                    if (rem <= 12L) {
                        return validLength;
                    }

                    in.skipBytes(12);
                    rem -= 12L;
                    break;
                default:
                    // An unknown opcode ends the scan like a partial instruction.
                    return validLength;
            }
            --rem;
            // rem no longer counts this whole instruction: the file is valid up to here.
            validLength = fileLength - rem;
        }
    }
    /**
     * Get the location of the last point read (or null if it's not valid)
     * @return the location of the last point
     */
    public final GeoLocation getLocation() {
        // timestamp stays 0 until a point is read, so a file without points gives null.
        return timestamp <= 0L ? null : new GeoLocation(latitude, longitude, timestamp, altitude);
    }

    /**
     * Repair file
     * @return true if the file is valid or has been truncated, false if it can't be repaired
     */
    public final boolean repairFile() throws Throwable {
        long validLength;

        try {
            InputStream mInput = new FileInputStream(file);
            InputStream input;

            input = mInput instanceof BufferedInputStream ? (BufferedInputStream) mInput : new BufferedInputStream(mInput, 8192);

            try (DataInputStream mInputStream = new DataInputStream(input)) {
                validLength = this.scanValidLength(mInputStream);
            }
        } catch (IOException mInput) {
            // An unreadable file or a wrong version byte is reported as unrepairable.
            return false;
        }

        if (validLength == fileLength) {
            return true;
        }

        boolean isTruncated = false;

        try {
            // Append mode opens the file without emptying it, unlike the default mode; the channel
            // then cuts it to validLength.
            FileOutputStream mOutput = new FileOutputStream(file, true);

            try (FileChannel channel = mOutput.getChannel()) {
                channel.truncate(validLength);
            }
            isTruncated = true;
        } catch (IOException e) {
        }
        return isTruncated;
    }
}
