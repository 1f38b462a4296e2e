/*
 * Lists the app's sound effects by raw resource and plays them once buildSounds has set their IDs;
 * the companion keeps the volume level, restores it from preferences and saves it in setVolume.
 */
package app.sound

import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.Pref
import app.log.LogLevel
import audio.OneShot
import audio.playSoundTask
import app.logging.LoggerHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * サウンドエフェクト.
 *
 * @param resId リソースID
 */
enum class SoundEffect(val resId: Int) {
	/** ボタン押下. */
	BUTTON_PUSH02(R.raw.cli01),

	/** きらっ. A */
	KIRA_A(R.raw.kira_a6up),

	/** きらっ. C */
	KIRA_C(R.raw.kira_c6up),

	/** きらっ. F */
	KIRA_F(R.raw.kira_f6up),

	/** きらっ. フラッシュ */
	STAR_THREE(R.raw.kira_flash02),

	/** ダイアログ表示. */
	DIALOG_SLIDE01(R.raw.shu4),

	PI01(R.raw.pi01),

	PICO01(R.raw.pico01),

	CHIME_A01(R.raw.chime_a01),
	CHIME_A05(R.raw.chime_a05),

	FLASHING03(R.raw.flashing03),
	SYARA01(R.raw.syara01e),
	SYARA02(R.raw.syara02e),
	SYARA03(R.raw.syara03e),
	SYARA04(R.raw.syara04e),
	SYARA05(R.raw.syara05e),
	SYARA06(R.raw.syara06),
	SYARA07(R.raw.syara07),
	SYARA08(R.raw.syara08),
	SYARA09(R.raw.syara09);

	/**
	 * Stays 0 until buildSounds stores a loaded ID; while it is 0, play logs a warning and
	 * returns.
	 */
	var soundId: Int = 0

	fun play() {
		val id = soundId
		if (id == 0) {
			LoggerHolder.logger?.log(LogLevel.WARN, "OneShot", "play INVALID_SOUND_ID")
			return
		}
		if (OneShot.volume == 0.0f) return
		// Each call starts a fresh coroutine on the default dispatcher, so play returns without
		// waiting for playback.
		CoroutineScope(
			Dispatchers.Default
		).launch {
			playSoundTask(id)
		}
	}

	companion object {
		/** 直列コルーチンディスパッチャ. */
		val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

		/** 現在の音量.
		 *
		 * 低音量で起動. */
		var currentVolume = try {
			// The saved ordinal indexes VolumeLevel, so 2 gives MID; an out-of-range value such as
			// 7 throws and falls back to ZERO.
			VolumeLevel.values()[Pref.getInt("PrK1_E", VolumeLevel.LOW.ordinal)]
		} catch (e: Exception) {
			VolumeLevel.ZERO
		}
			private set

		/** 音量変更.
		 *
		 * @param volumeSetting 音量設定.
		 */
		fun setVolume(volumeSetting: VolumeLevel) {
			// Updates the in-memory level, the pool volume and the saved ordinal together so they
			// stay in step.
			currentVolume = volumeSetting
			val volume = volumeSetting.volume
			OneShot.volume = volume.value
			Pref.putInt("PrK1_E", volumeSetting.ordinal)
		}
	}
}
