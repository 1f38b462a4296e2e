/*
 * Defines four volume steps, each pairing a pool volume with an icon and label resources;
 * preferences store the ordinal, so reordering the entries changes what saved settings mean.
 */
package app.sound

import audio.SoundVolume
import com.talderix.easysudokupro.R
import gfx.Assets
import texture.Texture

/**
 * サウンド音量.
 */
enum class VolumeLevel(val volume: SoundVolume, val icon: Texture, bgmLabelRes: Int, val seLabelRes: Int) {
	ZERO(SoundVolume.ZERO, Assets.COMMON.volumeZero, R.string.app_bgm_volume_zero, R.string.app_se_volume_zero),
	LOW(SoundVolume.LOW, Assets.COMMON.volumeLow, R.string.app_bgm_volume_low, R.string.app_se_volume_low),
	MID(SoundVolume.MID, Assets.COMMON.volumeMid, R.string.app_bgm_volume_mid, R.string.app_se_volume_mid),
	HIGH(SoundVolume.HIGH, Assets.COMMON.volumeHigh, R.string.app_bgm_volume_high, R.string.app_se_volume_high);

	fun previous(): VolumeLevel {
		// リストをループさせる
		val i = this.ordinal - 1
		// Wraps from ZERO to HIGH; otherwise it steps one down, so MID gives LOW.
		val p = if (i < 0) values().size - 1 else i
		return values()[p]
	}

	companion object
}
