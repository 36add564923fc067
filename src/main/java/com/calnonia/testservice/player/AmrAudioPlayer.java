/*
 * Plays a stream of audio chunks by writing them into a spool file and playing copies of that file
 * with MediaPlayer. A single shared instance is set up with initAmrAudioPlayer. startAudioPlayer
 * then launches a writer thread that takes one palySemaphore permit per pass, removes the oldest
 * chunk from audiolist and appends it to the spool. Every few chunks the thread checks playback.
 * Once 1024 bytes are spooled, it copies the spool, behind an AMR header, into a numbered file and
 * starts a player on it. Later, when under a second of playback remains, it makes a new copy and
 * hands over to a new player. After each copy the spool is reopened, which empties it, so each
 * numbered file holds only data received since the previous copy.
 */
package com.calnonia.testservice.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AmrAudioPlayer {
    private static AmrAudioPlayer playerInstance = null;
    private Context activity = null;

    private static final String TAG = "AmrAudioPlayer";

    /**
     * Loop condition of the writer thread; stopAudioPlayer clears it.
     */
    private boolean isPlaying = false;// 是否处于  播放进行中
    private MediaPlayer audioPlayer = null;//语音播放MediaPlayer
    /**
     * Bytes appended to the spool since its stream was last opened; firstTimeStartPlayer compares
     * it with INIT_AUDIO_BUFFER, and reopening the spool resets it to 0.
     */
    private long alreadyReadByteCount = 0;// 已经接收的字节数(初始设为0）

    /**
     * Set after the spool's contents are copied into a numbered file, and cleared by the writer
     * loop once it has reopened, and so emptied, the spool.
     */
    private boolean hasMovedTheCacheFlag;// 是否进行产生了同样数据到其他缓存文件的转换
    private boolean isChaingCacheToAnother;// 标识写audioData流单线程 是否在对新建的缓存文件进行转换操作(因为进行转换需要时间)

    private final String cacheFileName = "mydoorAudio";// 缓存的文件数据
    /**
     * The spool file: the writer thread appends every chunk here, and each numbered copy is taken
     * from it.
     */
    private File cacheFile = null;// 缓存文件
    /**
     * Suffix for the next numbered copy; each copy takes the current value and then increments it,
     * so names run mydoorAudio0, mydoorAudio1 and so on.
     */
    private int cacheFileCount = 0;
    private AudioManager am = null;


    private Handler handler = new Handler();
    /**
     * One permit per queued chunk, taken by the writer thread before each look at audiolist; it is
     * null until the first startAudioPlayer call.
     */
    public Semaphore palySemaphore;

    // The producer adds and the writer thread removes, so the list is synchronized.
    public List<byte[]>audiolist=Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * 单例方法，获取 AmrAudioPlayer实例
     *
     * @return AmrAudioPlayer 实例
     */
    public static AmrAudioPlayer getAmrAudioPlayerInstance() {
        // Checked twice so that the lock is taken only while no instance exists.
        if (playerInstance == null) {
            synchronized (AmrAudioPlayer.class) {
                if (playerInstance == null) {
                    playerInstance = new AmrAudioPlayer();
                }
            }
        }
        return playerInstance;
    }

    private AmrAudioPlayer() {


    }


    /**
     * Must run before startAudioPlayer, because the writer thread needs the context for the cache
     * directory and cacheFile for the spool.
     */
    public void initAmrAudioPlayer(Context context) {
        activity = context;
        deleteExistCacheFile();// 删除已有的缓存文件
        initCacheFile();// 初始化  缓存文件

        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 删除  本次开始 前  存在的 缓存文件  （本应用文件隔离）
     */
    private void deleteExistCacheFile() {
        File cacheDir = activity.getCacheDir();

        File needDeleteCacheFiles[] = cacheDir.listFiles();

        for (int i = 0; i < needDeleteCacheFiles.length; i++) {
            File cache = needDeleteCacheFiles[i];
            // Matches by substring, so both the spool and every numbered copy, such as
            // mydoorAudio3, are deleted.
            if (cache.isFile() && cache.getName().contains(cacheFileName.trim())) {
                Log.e(TAG, "--删除缓存文件 " + cache.getName());
                cache.delete();
            }
        }
    }

    /**
     * 初始化缓存文件，目前设置文件名为：mydoorAudio
     */
    private void initCacheFile() {
        // Only the path is set here; the file itself is created, or emptied, when the writer
        // thread opens its stream.
        cacheFile = null;
        cacheFile = new File(activity.getCacheDir(), cacheFileName);//activity.getCacheDir() 永远使用内部存储   /data/data/com.xxx.xxx/cache
    }

    /**
     * 开始语音播放功能(暴露)
     */
    public void startAudioPlayer() {
        isPlaying = true;
        isChaingCacheToAnother = false;
        setHasMovedTheCacheToAnotherCache(false);
        // A fresh semaphore with no permits, so permits left from an earlier session are dropped
        // and the thread blocks until a producer releases one.
        palySemaphore=new Semaphore(0);
        new Thread(new NetAudioPlayerThread()).start();

    }

    /**
     * 结束语音播放功能
     */
    public void stopAudioPlayer() {
        // The writer thread sees this only at its next loop check, after its pending acquire
        // returns a permit.
        isPlaying = false;
        isChaingCacheToAnother = false;
        setHasMovedTheCacheToAnotherCache(false);

        releaseAudioPlayer();
        deleteExistCacheFile();
        // With cacheFile cleared, initAmrAudioPlayer must run again before another start.
        cacheFile = null;
        handler = null;
    }

    /**
     * 释放语音播放器
     */
    private void releaseAudioPlayer() {
        // Clearing the shared instance makes the next getAmrAudioPlayerInstance call build a new,
        // uninitialized player.
        playerInstance = null;

        if (audioPlayer != null) {
            try {
                // Any error from the player is ignored, so stopping always goes on to the cache
                // cleanup.
                if (audioPlayer.isPlaying())
                    audioPlayer.pause();
                audioPlayer.release();
                audioPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 是否已将缓存文件数据另存到一个新的缓存文件
     * 作用于 关闭已读取完所有数据的写入流 ，新建 写入流
     *
     * @return
     */
    private boolean hasMovedTheCacheToAnotherCache() {
        return hasMovedTheCacheFlag;
    }

    /**
     * 设置更新已经将缓存文件数据另缓存了一个文件
     * 作用于 关闭已读取完所有数据的写入流 ，新建 写入流
     *
     * @param result
     */
    private void setHasMovedTheCacheToAnotherCache(boolean result) {
        hasMovedTheCacheFlag = result;
    }


    /**
     * Raises the voice-call stream volume by one step; am is null until initAmrAudioPlayer runs.
     */
    public void addVolume(){
        Log.v("wc_UI","addv");
        am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                AudioManager.FX_FOCUS_NAVIGATION_UP);
    }

    /**
     * 网络语音播放功能的核心线程
     * 1.不停从 audiolist 获取语音数据并存储到 缓存文件
     * 2.缓存文件 写入流 在固定次数之后创建一个指向  新的 缓存文件 的 写入流
     * 3.重复1 2
     */
    private class NetAudioPlayerThread implements Runnable {
        private final int INIT_AUDIO_BUFFER = 1024;// 起始加载的缓存值
        private final int CHANGE_CACHE_TIME = 1000;// 播放剩余1000毫秒时，切换到另一个缓存文件
        @Override
        public void run() {
            try {
                Log.v("wc_UI","NetAudioPlayerThread");
                // Any exception, including a failure to open the spool, ends the thread silently.
                receiveNetAudioPlay();
            } catch (Exception e) {
            }
        }

        /**
         * 从 audiolist 中获取语音数据并写入缓存文件
         *
         * @throws Exception
         */
        public void receiveNetAudioPlay() throws Exception {


            // Opening without append empties an existing spool or creates a new one.
            FileOutputStream outputStream = new FileOutputStream(cacheFile);//写文件流

            int readed = 0;
            // Starts at 10, so the first chunk triggers a check. After a check that returns
            // normally it drops to 0, so checks then run on every sixth chunk; after a check that
            // throws it stays at 5 or more, so the next chunk checks again. With 100-byte chunks,
            // checks see 100 bytes at chunk 1, 700 at chunk 7 and 1300 at chunk 13, which starts
            // playback.
            int testTime=10;
            alreadyReadByteCount = 0;//初始化0个字 （最开始播放后，alreadyReadByteCount可能大于原缓存文件大小）

            while (isPlaying) {
                // If the list is empty after the permit, nothing is written and the pass does not
                // count towards testTime.
                palySemaphore.acquireUninterruptibly();
                if(audiolist.size()>0) {
                    byte[] bb=audiolist.remove(0);
                    readed=bb.length;
                if (readed >= 0) {
                    alreadyReadByteCount += readed;// 更新已读取完的字节数
                    outputStream.write(bb, 0, readed);
                    outputStream.flush();

                    if(testTime>=5){
                        try {
                            testWhetherToChangeCache();
                            testTime=0;
                        }catch (Exception e){
                            testTime++;
                        }
                    }else{
                        testTime++;
                    }
                    // isChaingCacheToAnother is set and cleared within the check on this same
                    // thread, so here the moved flag alone decides.
                    if (hasMovedTheCacheToAnotherCache() && !isChaingCacheToAnother) {
                        // 关闭写入流 ，新建 写入流
                        if (outputStream != null) outputStream.close();
                        // Reopening truncates the spool, so the next copy holds only data received
                        // after the last one, and the byte count restarts with it.
                        outputStream = new FileOutputStream(cacheFile);

                        setHasMovedTheCacheToAnotherCache(false);//标识成已经更改完此次新建的cacheFile
                        alreadyReadByteCount = 0;
                    }
                }
            }
        }
        }

        /**
         * 确认是否需要 切换缓存文件
         *
         * @throws Exception
         */
        private void testWhetherToChangeCache() throws Exception {
            // A null player means playback has not started yet or the last handover failed.
            if (audioPlayer == null)
                firstTimeStartPlayer();
            else
                changeAnotherCacheWhenEndOfCurrentCache();
        }

        /**
         * 第一次开始播放语音，对JAVA表现层而言
         *
         * @throws Exception
         */
        private void firstTimeStartPlayer() throws Exception {
            if (alreadyReadByteCount >= INIT_AUDIO_BUFFER) {//已存储的数据达到初始值（INIT_AUDIO_BUFFER）才开始 播放多媒体

                // Failures are only logged; if no player was assigned, a later check tries to
                // start again.
                try {
                    File newCacheFile = createFirstCacheFile();// 产生一份 新缓存文件，并且写入已读数据

                    // The flag is set before the player is built, so the writer loop empties the
                    // spool after this check even if building or starting the player fails.
                    setHasMovedTheCacheToAnotherCache(true);// 标识为 已经将原有的缓存文件的内容写入另一个新建缓存文件

                    audioPlayer = createAudioPlayer(newCacheFile);// 初始化多媒体播放器
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 15, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                    audioPlayer.setVolume(255,255);// 设置最大音量
                    Log.v("wc_UI","createAudioPlayer");
                    audioPlayer.start();
                } catch (Exception e) {

                    Log.v("wc_UI",e.toString());
                }
            }
        }

        /**
         * 第一次产生一份新的缓存文件，并且写入已经接收的缓存  （当下正在播放当前新缓存文件，往原缓存文件写已读数据）
         *
         * @return
         * @throws Exception
         */
        private File createFirstCacheFile() throws Exception {
            // Uses the current count and then increments it: with a count of 0 the file is
            // mydoorAudio0 and the count becomes 1.
            String newCacheFileName = cacheFileName + (cacheFileCount++);
            Log.v("wc_UI",newCacheFileName);
            File newCacheFile = new File(activity.getCacheDir(), newCacheFileName);
            if(newCacheFile==null){
                Log.v("wc_UI","null");
            }
            moveFile(cacheFile, newCacheFile);//写入当前旧缓存数据

            return newCacheFile;
        }

        /**
         * 拷贝 文件内容
         *
         * @param oldFile
         * @param newFile
         * @throws IOException
         */
        private void moveFile(File oldFile, File newFile) throws IOException {
            // A missing or empty spool throws here, so a copy is made only once data has arrived
            // since the last reopen.
            if (!oldFile.exists())
                throw new IOException("oldFile is not exists. in moveFile() fun");
            if (oldFile.length() <= 0)
                throw new IOException("oldFile size = 0. in moveFile() fun");
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldFile));
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newFile, false));

            // AMR文件的文件头
            byte[] AMR_HEAD = new byte[]{'#', '!', 'A', 'M', 'R', '\n'};
            // 增加 amr格式的文件头
            writer.write(AMR_HEAD, 0, AMR_HEAD.length);
            writer.flush();

            try {
                byte[] buffer = new byte[1024];
                int numOfRead = 0;
                Log.i(TAG, "--POS...newFile.length=" + newFile.length() + "  old=" + oldFile.length());
                // Copies in 1 KB blocks until read returns -1 at end of file.
                while ((numOfRead = reader.read(buffer, 0, buffer.length)) != -1) {//读取并写入文件
                    writer.write(buffer, 0, numOfRead);
                    writer.flush();
                }
                Log.i(TAG, "--POS..AFTER...newFile.length=" + newFile.length());
            } catch (IOException e) {
                Log.i(TAG, "--moveFile error.. in moveFile() fun." + e.getMessage());
                // The cause is logged and replaced by this message; the finally block closes both
                // streams either way.
                throw new IOException("moveFile error.. in moveFile() fun.");
            } finally {
                if (reader != null) reader.close();
                if (writer != null) writer.close();

            }
        }

        /**
         * 创建一个MediaPlayer，读取 参数 缓存文件
         *
         * @param audioFile 参数 缓存文件
         * @return 读取该缓存文件的 MediaPlayer
         * @throws IOException
         */
        private MediaPlayer createAudioPlayer(File audioFile) throws IOException {
            // prepare runs synchronously on the writer thread and throws if the file cannot be
            // played; the callers catch this.
            MediaPlayer mPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(audioFile);

            mPlayer.reset();
            // The voice-call stream, whose volume the start and addVolume set.
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare();

            return mPlayer;
        }

        /**
         * 在表现层播放语音结束之前的CHANGE_CACHE_TIME毫秒数的时候，
         * 接下来继续有语音数据写入，需要读取新的缓存文件，播放缓存中已存的语音数据
         *
         * @throws IOException
         */
        private void changeAnotherCacheWhenEndOfCurrentCache() throws IOException {
            // Milliseconds left in the file being played. With a duration of 3000 and a position
            // of 2200, 800 remain, which is within CHANGE_CACHE_TIME, so the handover starts. The
            // copy being played never grows, so its duration stays as prepared.
            long theRestTime = audioPlayer.getDuration() - audioPlayer.getCurrentPosition();
            // 表现层语音剩余的播放时间

            // STEP 1 保证 表现层用完数据之前 返回新的缓存文件对象
            // STEP 2 通过 调用 transferNewCacheToAudioPlayer() 丢弃旧 播放器 audioPlayer，
            // 讲 audioPlayer 对应的缓存文件改为 STEP 1 的缓存文件，然后再播放 audioPlayer
            // note: 这样即不停在切换缓存文件，控制了 缓存文件的膨胀程度

            if (!isChaingCacheToAnother && theRestTime <= CHANGE_CACHE_TIME) {//播放剩余1000毫秒之前，创建一个新的缓存文件，并将MediaPlayer对应的缓存文件转换到这个缓存文件
                // Marks a handover in progress; the finally block clears it whether or not the
                // handover succeeds.
                isChaingCacheToAnother = true;

                try {
                    File newCacheFile = createNewCache();// 产生新缓存文件

                    // Set once the copy exists, so the writer loop empties the spool even if the
                    // handover to the new player fails.
                    setHasMovedTheCacheToAnotherCache(true);
                    transferNewCacheToAudioPlayer(newCacheFile);
                    Log.v("wc_UI","transferNewCacheToAudioPlayer");
                } catch (Exception e) {

                    // If the copy cannot be made, for example because the spool is empty, the flag
                    // stays clear and the spool keeps its data; the next check retries while the
                    // remaining time is under the threshold.
                    Log.i(TAG, "----changeAnotherCacheWhenEndOfCurrentCache() fun");
                } finally {
                    deleteOldCache();// 删除原来旧缓存文件的缓存文件
                    isChaingCacheToAnother = false;
                }
            }
        }

        /**
         * 表现层语音即将结束的时候，产生  新的 缓存文件
         *
         * @return 图层语音即将结束的时候，产生  新的 缓存文件
         * @throws Exception
         */
        private File createNewCache() throws Exception {
            String newCacheFileName = cacheFileName + (cacheFileCount++);
            File newCacheFile = new File(activity.getCacheDir(), newCacheFileName);

            Log.i("AmrAudioPlayer", "----createNewCache ..the size=" + cacheFile.length());

            moveFile(cacheFile, newCacheFile);

            return newCacheFile;
        }

        /**
         * 在 表现层播放语音结束之前的CHANGE_CACHE_TIME毫秒数的时候，
         * 接下来继续有语音数据写入，需要读取新的缓存文件，播放 的 缓存文件数据
         *
         * @param newCacheFile 新的 缓存文件
         * @throws Exception
         */
        private void transferNewCacheToAudioPlayer(File newCacheFile) throws Exception {
            // Kept so that the old player is released in the finally block whatever happens to the
            // new one.
            MediaPlayer oldPlayer = audioPlayer;

            try {
                // The new player is prepared while the old one plays out its last second, and starts
                // when it has finished: the new file holds only newer data, so none is cut off.
                audioPlayer = createAudioPlayer(newCacheFile);// 重新生成MedaiPlayer
                while (oldPlayer.isPlaying()) Thread.sleep(10);

                // During the wait before this start, the writer thread polls every 10 ms and
                // spools nothing, so new chunks queue in audiolist.
                audioPlayer.start();
            } catch (Exception e) {
                Log.i(TAG, "-----filename=" + newCacheFile.getName() + " size=" + newCacheFile.length());
                // The old player is released below; with none, the next check starts afresh.
                audioPlayer = null;
            } finally {

                try {
                    // Errors from pause, reset or release are logged and ignored, so the outcome
                    // of the handover does not depend on this cleanup.
                    oldPlayer.pause();
                    oldPlayer.reset();
                    oldPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "---释放MediaPlayer");
                }
            }
        }

        /**
         * 删除改 写入流之前  循环使用的 上一个 缓存文件
         */
        private void deleteOldCache() {
            String oldCacheFileName = cacheFileName + (cacheFileCount - 1);
            File oldCacheFile = new File(activity.getCacheDir(), oldCacheFileName);
            // 删除老的cacheFile
            if (oldCacheFile.exists()) {
                oldCacheFile.delete();
            }
        }
    }

}
