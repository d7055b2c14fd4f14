/*
 * Plays a ringtone through RingtoneManager, a bundled sample through SoundPool or a media URI
 * through MediaPlayer, after first stopping whatever the previous call started. The constructor
 * loads each file in the assets sounds folder into the pool and maps its name without ".mp3" to
 * the pool's sample id. The load listener sets _poolReady once the number of callbacks equals the
 * number of mapped samples. invoke keeps the started ringtone, stream id or player in fields so
 * the next call can stop it. Ringtone is checked first, then Sound, then Music, and the first key
 * present wins.
 */
package ru.jalnenor.helper.instances;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.Core;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис проигрывания звука.
 * <p>
 * Воспроизводит мелодию звонка, звук приложения или музыку. Звуки приложения загружаются
 * из папки sounds в ресурсах приложения, имеют имена вида soundName.mp3 и указываются
 * по имени без расширения.
 * </p><p>
 * Используется один из параметров:
 * <ul>
 * <li><strong>Ringtone</strong> - URI мелодии звонка;</li>
 * <li><strong>Sound</strong> - имя звука приложения;</li>
 * <li><strong>Music</strong> - URI музыкального файла;</li>
 * </ul>
 * Параметр Loop включает циклическое воспроизведение звука приложения или музыки.
 * </p><p>
 * Каждый вызов сервиса останавливает ранее запущенное воспроизведение.
 * </p>
 */
public class PlaySound extends ServiceHelper {

    public static final String PARAM_MUSIC = "Music";

    public static final String PARAM_SOUND = "Sound";

    public static final String PARAM_RINGTONE = "Ringtone";

    public static final String PARAM_LOOP = "Loop";

    /**
     * Sample name to pool id; invoke treats 0 as "no such sound".
     */
    private TObjectIntMap<String> _sounds;

    private SoundPool _pool;

    /**
     * Stream id of the current pool playback, or 0 when none; SoundPool.play also returns 0 when
     * it fails.
     */
    private int _poolStream;

    private Ringtone _ringtone;

    private MediaPlayer _player;

    private boolean _poolReady;

    /**
     * Counts every load callback, whatever its status.
     */
    private int _samplesReady = 0;

    public PlaySound() {
        _sounds = new TObjectIntHashMap<String>();
        // At most 5 simultaneous streams, played on the media volume stream.
        _pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        _pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                _samplesReady++;
                // With three mapped samples, the third callback sets ready. If no sample is
                // mapped, no callback fires and Sound calls keep getting busy.
                if (_samplesReady == _sounds.size()) {
                    ACodeLogger.getInstance().log("Звуки приложения загружены");
                    _poolReady = true;
                }
            }
        });
        try {
            String[] soundFiles = Core.getInstance().getAssets().list("sounds");
            for (String soundFile : soundFiles) {
                int soundId = _pool.load(Core.getInstance().getAssets().openFd("sounds/" + soundFile), 1);
                if (soundId != 0) {
                    // Only non-zero ids are stored: "click.mp3" is stored as "click".
                    _sounds.put(soundFile.replace(".mp3", ""), soundId);
                }
            }
        } catch (IOException e) {
        }
    }

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        if (_poolStream != 0) {
            _pool.setLoop(_poolStream, 0);
            _pool.stop(_poolStream);
        }
        if (_ringtone != null) {
            _ringtone.stop();
        }
        if (_player != null) {
            _player.stop();
            _player.release();
        }
        // Fields are reset so that a start that fails below leaves nothing for the next call to
        // stop.
        _poolStream = 0;
        _player = null;
        _ringtone = null;

        ValueMap result = prepareResult(this);

        if (parameters.containsKey(PARAM_RINGTONE)) {
            _ringtone = RingtoneManager.getRingtone(context, Uri.parse(parameters.getString(PARAM_RINGTONE)));
            // getRingtone returns null when the URI cannot be resolved to a ringtone.
            if (_ringtone == null) {
                result.put("Result", E_INVALID_PARAM_VALUE);
            } else {
                _ringtone.play();
            }
        } else if (parameters.containsKey(PARAM_SOUND)) {
            // Until every sample has loaded, busy is returned instead of playing.
            if (!_poolReady) {
                result.put("Result", E_BUSY);
                return result;
            }

            String sound = parameters.getString(PARAM_SOUND);
            int poolId = _sounds.get(sound);
            if (poolId == 0) {
                result.put("Result", E_INVALID_PARAMS);
            } else {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                float curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The sample follows the media volume setting: current 6 of max 15 gives 0.4,
                // within SoundPool's 0.0 to 1.0 range.
                float volume = curVolume / maxVolume;

                // Priority 10. A loop value of -1 repeats until stopped and 0 plays once. Rate 1.0
                // is normal speed.
                _poolStream = _pool.play(poolId, volume, volume, 10, parameters.getBoolean(
                        PARAM_LOOP, false) ? -1 : 0, 1.0f);
                if (_poolStream == 0) {
                    result.put("Result", E_HARDWARE_NOT_SUPPORTED);
                }
            }
        } else if (parameters.containsKey(PARAM_MUSIC)) {
            try {
                // create returns null when the URI cannot be played, so the setLooping call then
                // throws and the catch reports invalid params.
                _player = MediaPlayer.create(context, Uri.parse(parameters.getString(PARAM_MUSIC)));
                _player.setLooping(parameters.getBoolean(PARAM_LOOP, false));
                _player.start();
            } catch (Exception ioe) {
                ACodeLogger.getInstance().log("Ошибка воспроизведения " + parameters.getString(PARAM_MUSIC) + ": " + ioe.getMessage());
                result.put("Result", E_INVALID_PARAMS);
            }
        }
        // When none of the three keys is present, the call only stops the previous playback and
        // returns the unchanged result.
        return result;
    }
}
