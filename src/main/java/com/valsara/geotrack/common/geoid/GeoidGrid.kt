/*
 * Loads a raw resource of big-endian 16-bit values into memory once and answers height queries by
 * bilinear interpolation over a quarter-degree latitude/longitude grid. The expected 1038240
 * values form 721 rows of 1440 columns, with row 0 at latitude 90 and column 0 at longitude 0.
 * Instances come through the SingleArgLazy companion, which wraps the private constructor.
 */
package com.valsara.geotrack.common.geoid

import android.content.Context
import com.valsara.geotrack.common.ResourceIds
import com.norrifen.lazy.SingleArgLazy
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

class GeoidGrid private constructor(context: Context) {
    /**
     * Null when reading fails or the value count differs from 721 × 1440; every lookup then yields
     * 0.
     */
    private val grid = try {
        context.resources.openRawResource(ResourceIds.RawIds.ww15mgh_dat).use { inputStream ->
            BigEndianShortBuffer(Channels.newChannel(inputStream).readChannelFully()).takeIf { it.size() == 1038240 }
        }
    } catch (e: IOException) {
        null
    }

    private fun ReadableByteChannel.readChannelFully(): ByteBuffer {
        // Reads until the channel reports end of stream (-1); each time the buffer fills, the data
        // is copied into one 1024 bytes larger.
        var b = ByteBuffer.allocate(2076482).order(ByteOrder.nativeOrder())
        var r = 0
        while (r >= 0) {
            val rn = read(b)
            if (rn > 0 && !b.hasRemaining()) {
                // Buffer is full: copy into a larger one and keep reading
                val bn = ByteBuffer.allocateDirect(1024 + b.limit())
                b.rewind()
                bn.put(b)
                b = bn
            }
            r = rn
        }
        // Flip sets the limit to the bytes actually read, so the buffer's size reflects the data,
        // not the allocation.
        b.flip()
        return b
    }

    /**
     * Row-major index with 1440 columns, e.g. row 2, col 3 gives 2883.
     */
    private fun getCell(row: Int, col: Int) = grid?.getValue(col + row * 1440) ?: 0

    fun interpolateHeight(latitude: Double, longitude: Double): Double {
        if (grid == null) return 0.0
        val correctedLongitude = longitude + if (longitude < 0) 360 else 0

        val gridCellSize = 1.0 / 4
        // Rows count south from latitude 90: latitude 45.1 gives (44.9 / 0.25) = 179; latitude -90
        // is clamped to 719 so rowUpper stays within the 721 rows.
        val row = if (latitude <= -90) 719 else ((90 - latitude) / gridCellSize).toInt()
        // Longitude -10 becomes 350, giving column 1400; from 359.75 on, the last column is used
        // and its east neighbour wraps to column 0.
        val col = if (correctedLongitude >= 359.75) 1439 else (correctedLongitude / gridCellSize).toInt()

        val rowUpper = row + 1
        val colUpper = if (correctedLongitude >= 359.75) 0 else col + 1

        // Bilinear interpolation between the four surrounding grid values
        val n = (correctedLongitude - col * gridCellSize) / gridCellSize
        // Fraction south of the row's latitude: for latitude 45.1, row 179 lies at 45.25, so m =
        // 0.15 / 0.25 = 0.6.
        val m = (90 - row * gridCellSize - latitude) / gridCellSize
        return (
                (1 - n) * (1 - m) * getCell(row, col) +
                n * (1 - m) * getCell(row, colUpper) +
                n * m * getCell(rowUpper, colUpper) +
                (1 - n) * m * getCell(rowUpper, col)
        ) / 100
    }

    companion object : SingleArgLazy<GeoidGrid, Context>(::GeoidGrid)
}
