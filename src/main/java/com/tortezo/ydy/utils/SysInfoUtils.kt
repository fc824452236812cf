/*
 * Gathers device hardware figures: screen size, CPU count, memory and storage capacity. Each
 * method queries the system afresh and shares no state with the others. Sizes come back as
 * SizeInfo pairs in bytes, and several methods return zero values instead of throwing, with
 * errorLog recording any caught exception.
 */
package com.tortezo.ydy.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Size
import android.view.Display
import android.view.WindowManager
import androidx.core.hardware.display.DisplayManagerCompat
import com.tortezo.ydy.app
import java.io.File

object SysInfoUtils {

    /**
     * Reads the panel's pixel dimensions from the current mode of the default display; with no
     * display or no mode it returns 0 by 0.
     */
    fun getPhysicalScreenSize(context: Context): Size {
        val dm = DisplayManagerCompat.getInstance(context)
        dm.getDisplay(Display.DEFAULT_DISPLAY)?.mode?.let {
            return Size(it.physicalWidth, it.physicalHeight)
        }
        return Size(0, 0)
    }

    /**
     * From API 30 the size is the largest window bounds the WindowManager allows; below that it
     * comes from Display.getRealSize, and a missing display leaves the Point at 0 by 0.
     */
    fun getRealScreenSize(context: Context): Size {
        val dm = DisplayManagerCompat.getInstance(context)
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            Size(
                windowManager.maximumWindowMetrics.bounds.width(),
                windowManager.maximumWindowMetrics.bounds.height()
            )
        }else{
            val size = Point()
            display?.getRealSize(size)
            Size(size.x, size.y)
        }
    }

    /**
     * Counts entries whose whole name is "cpu" followed by digits, so cpu0 to cpu7 give 8 while
     * cpufreq and cpuidle are skipped; an unreadable directory yields 0.
     */
    fun getCpuNumbers():Int{
        return File("/sys/devices/system/cpu/").listFiles { file ->
            Regex("cpu[0-9]+").matches(file.name)
        }?.size ?: 0
    }

    /**
     * When an ActivityManager is available, the system's MemoryInfo supplies the total and
     * available bytes directly.
     */
    fun getMemoryInfo():SizeInfo{
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return if(am == null){
            // no ActivityManager: read the values from /proc/meminfo
            try {
                val memInfo = File("/proc/meminfo").readLines()
                var total = 0L
                var available = 0L
                memInfo.forEach {
                    // A line such as "MemTotal:   3891234 kB" splits into "MemTotal:", "3891234"
                    // and "kB"; the kB figure times 1024 gives 3984623616 bytes, and a key that
                    // never appears leaves its value at 0.
                    val arr = Regex("\\s+").split(it)
                    if(arr[0] == "MemTotal:"){
                        total = arr[1].toLong()*1024
                    }else if(arr[0] == "MemAvailable:"){
                        available = arr[1].toLong()*1024
                    }
                }
                SizeInfo(total,available)
            }catch (e:Throwable){
                errorLog("getMemoryInfo: ",e)
                SizeInfo(0, 0)
            }
        }else{
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            SizeInfo(mi.totalMem, mi.availMem)
        }
    }

    fun getInternalStorageInfo():SizeInfo{
        return try {
            val dataDir = Environment.getDataDirectory()
            val stat = StatFs(dataDir.path)
            // Capacity is block size times block count; for example, 1000000 blocks of 4096 bytes
            // give 4096000000 bytes, and free space is worked out the same way from the blocks
            // available to the app.
            val blockSize = stat.blockSizeLong
            val blockCount = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            SizeInfo(blockSize*blockCount, blockSize*availableBlocks)
        }catch (e:Throwable){
            errorLog("getInternalStorageInfo: ",e)
            SizeInfo(0, 0)
        }
    }

    fun isExternalStorageEmulated():Boolean{
        return Environment.isExternalStorageEmulated()
    }

    fun getExternalStorageInfo():SizeInfo{
        // Measures the volume that holds the app's own external files directory; if that directory
        // is missing, or its state is neither mounted nor mounted read-only, the result is 0 by 0.
        val externalFilesDir = app.getExternalFilesDir(null) ?: return SizeInfo(0, 0)
        val storageState = Environment.getExternalStorageState(externalFilesDir)
        if (storageState == Environment.MEDIA_MOUNTED || storageState == Environment.MEDIA_MOUNTED_READ_ONLY){
            try {
                val stat = StatFs(externalFilesDir.path)
                val blockSize = stat.blockSizeLong
                val blockCount = stat.blockCountLong
                val availableBlocks = stat.availableBlocksLong
                return SizeInfo(blockSize*blockCount, blockSize*availableBlocks)
            }catch (e:Throwable){
                errorLog("getExternalStorageInfo: ",e)
                return SizeInfo(0, 0)
            }
        }
        return SizeInfo(0, 0)
    }
}
