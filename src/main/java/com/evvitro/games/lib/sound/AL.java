package com.evvitro.games.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * OpenAL calls over one SoundPool. A buffer is a sample loaded into the pool (ALBuffer.id is the
 * pool's sound id), a source is an ALSource that plays a stream of the pool. Names are indexes
 * into buffers and sources and start at 1, so 0 stays AL_NONE.
 */
public class AL {

	public static enum ALenum {
		AL_NONE(0),
		AL_PITCH(0x1003),
		AL_LOOPING(0x1007),
		AL_BUFFER(0x1009),
		AL_GAIN(0x100A),
		AL_SOURCE_STATE(0x1010),
		AL_PAUSED(0x1013),
		AL_STOPPED(0x1014);

		public final int value;

		ALenum(int value) {
			this.value = value;
		}

		/**
		 * Unknown values give AL_NONE.
		 */
		public static ALenum getItem(int v) {
			for (ALenum e : values()) {
				if (e.value == v) {
					return e;
				}
			}
			return AL_NONE;
		}
	}

	static final int MAX_STREAMS = 32;

	public static SoundPool mSoundPool;
	public static ALBuffer[] buffers = new ALBuffer[1];
	static ALSource[] sources = new ALSource[1];
	static int buffersCount = 1;
	static int sourcesCount = 1;

	public static void init() {
		if (mSoundPool == null) {
			mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
		}
	}

	/**
	 * Advances every source by the real milliseconds passed, which ends non-looping sounds whose
	 * length has passed.
	 */
	public static void update(long time) {
		for (int i = 1; i < sourcesCount; i++) {
			if (sources[i] != null) {
				sources[i].update(time);
			}
		}
	}

	public static void pauseAllSources() {
		for (int i = 1; i < sourcesCount; i++) {
			if (sources[i] != null && sources[i].getState() == ALenum.AL_LOOPING) {
				sources[i].pause();
			}
		}
	}

	public static void stopAllSources() {
		for (int i = 1; i < sourcesCount; i++) {
			if (sources[i] != null && (sources[i].getState() == ALenum.AL_LOOPING || sources[i].getState() == ALenum.AL_PAUSED)) {
				sources[i].stop();
			}
		}
	}

	public static void alGenSources(int n, int[] ids) {
		if (sourcesCount + n > sources.length) {
			sources = Arrays.copyOf(sources, sourcesCount + n);
		}
		for (int i = 0; i < n; i++) {
			sources[sourcesCount] = new ALSource();
			ids[i] = sourcesCount++;
		}
	}

	public static void alDeleteSources(int n, int[] ids) {
		for (int i = 0; i < n; i++) {
			ALSource source = source(ids[i]);
			if (source != null) {
				source.stop();
				sources[ids[i]] = null;
			}
		}
	}

	public static void alGenBuffers(int n, int[] ids) {
		if (buffersCount + n > buffers.length) {
			buffers = Arrays.copyOf(buffers, buffersCount + n);
		}
		for (int i = 0; i < n; i++) {
			buffers[buffersCount] = new ALBuffer();
			ids[i] = buffersCount++;
		}
	}

	public static void alDeleteBuffers(int n, int[] ids) {
		for (int i = 0; i < n; i++) {
			if (alIsBuffer(ids[i])) {
				if (buffers[ids[i]].id != 0) {
					mSoundPool.unload(buffers[ids[i]].id);
				}
				buffers[ids[i]] = null;
			}
		}
	}

	public static boolean alIsBuffer(int buffer) {
		return buffer > 0 && buffer < buffersCount && buffers[buffer] != null;
	}

	/**
	 * The pool's sound id for a buffer name; -1 (no buffer) and deleted names give 0, which the
	 * pool does not play.
	 */
	static int soundId(int buffer) {
		return alIsBuffer(buffer) ? buffers[buffer].id : 0;
	}

	/**
	 * data is the asset path that getOpenALAudioData returned. The file goes into the pool as
	 * it is (the pool decodes it), and its length becomes the buffer's duration.
	 */
	public static void alBufferDataStatic(ALCdevice device, int buffer, ALenum format, String data, int size, int freq) {
		if (!alIsBuffer(buffer) || data == null) {
			return;
		}
		ALBuffer alBuffer = buffers[buffer];
		alBuffer.name = data;
		try {
			AssetFileDescriptor afd = STMainActivity.instance.getAssets().openFd(data);
			alBuffer.id = mSoundPool.load(afd, 1);
			afd.close();
		} catch (Exception e) {
			D.error("AL: cannot load sound " + data);
			D.error(e);
		}
		int duration = durationMillis(data);
		if (duration > 0) {
			alBuffer.duration = duration;
		}
	}

	/**
	 * Returns the asset path of the file, which alBufferDataStatic loads. For a PCM WAV file the
	 * size of its samples in bytes and its sample rate are given back; format stays as passed.
	 */
	public static String getOpenALAudioData(NSURL url, ALenum format, IntRef size, IntRef sampleRate) {
		String path = url.toString().replace("file:/", "");
		int[] wav = readWavHeader(path);
		if (wav != null) {
			size.value = wav[0];
			sampleRate.value = wav[1];
		}
		return path;
	}

	/**
	 * Gives {data size, sample rate, byte rate} from a RIFF/WAVE asset's fmt and data chunks, or
	 * null for another format.
	 */
	static int[] readWavHeader(String path) {
		int[] result = null;
		try {
			InputStream is = STMainActivity.instance.getAssets().open(path);
			try {
				DataInputStream in = new DataInputStream(is);
				byte[] id = new byte[4];
				in.readFully(id);
				if (!"RIFF".equals(new String(id, "US-ASCII"))) {
					return null;
				}
				in.readInt();
				in.readFully(id);
				if (!"WAVE".equals(new String(id, "US-ASCII"))) {
					return null;
				}
				int sampleRate = 0;
				int byteRate = 0;
				while (true) {
					in.readFully(id);
					int chunkSize = Integer.reverseBytes(in.readInt());
					String chunk = new String(id, "US-ASCII");
					if (chunk.equals("fmt ")) {
						in.readInt();
						sampleRate = Integer.reverseBytes(in.readInt());
						byteRate = Integer.reverseBytes(in.readInt());
						in.skipBytes(chunkSize - 12);
					} else if (chunk.equals("data")) {
						result = new int[] {chunkSize, sampleRate, byteRate};
						break;
					} else {
						in.skipBytes(chunkSize + (chunkSize & 1));
					}
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			D.error("AL: cannot read " + path);
		}
		return result;
	}

	/**
	 * The length of a sound asset in ms: from the header of a WAV file, else from the media
	 * metadata; 0 when neither tells it.
	 */
	static int durationMillis(String path) {
		int[] wav = readWavHeader(path);
		if (wav != null) {
			return wav[2] > 0 ? (int) (wav[0] * 1000L / wav[2]) : 0;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor afd = STMainActivity.instance.getAssets().openFd(path);
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration != null ? Integer.parseInt(duration) : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	static ALSource source(int source) {
		return (source > 0 && source < sourcesCount) ? sources[source] : null;
	}

	public static void alSourcei(int source, ALenum param, int value) {
		ALSource alSource = source(source);
		if (alSource == null) {
			return;
		}
		if (param == ALenum.AL_BUFFER) {
			alSource.setBuffer(alIsBuffer(value) ? value : -1);
		} else if (param == ALenum.AL_LOOPING) {
			alSource.setLooping(value);
		}
	}

	public static void alSourcei(int source, ALenum param, ALenum value) {
		alSourcei(source, param, value.value);
	}

	public static void alSourcef(int source, ALenum param, float value) {
		ALSource alSource = source(source);
		if (alSource == null) {
			return;
		}
		if (param == ALenum.AL_GAIN) {
			alSource.setVolume(value);
		} else if (param == ALenum.AL_PITCH) {
			alSource.setPitch(value);
		}
	}

	/**
	 * AL_SOURCE_STATE gives AL_LOOPING while the source plays (see ALSource), AL_PAUSED, AL_STOPPED,
	 * or AL_NONE before its first play.
	 */
	public static void alGetSourcei(int source, ALenum param, ObjectRef<ALenum> value) {
		ALSource alSource = source(source);
		if (alSource != null && param == ALenum.AL_SOURCE_STATE) {
			value.value = alSource.getState();
		}
	}

	public static void alSourcePlay(int source) {
		ALSource alSource = source(source);
		if (alSource != null) {
			alSource.play();
		}
	}

	/**
	 * As in OpenAL, pausing a source that does not play changes nothing.
	 */
	public static void alSourcePause(int source) {
		ALSource alSource = source(source);
		if (alSource != null && alSource.getState() == ALenum.AL_LOOPING) {
			alSource.pause();
		}
	}

	public static void alSourceStop(int source) {
		ALSource alSource = source(source);
		if (alSource != null) {
			alSource.stop();
		}
	}

	public static void alSourceRewind(int source) {
		ALSource alSource = source(source);
		if (alSource != null) {
			alSource.rewind();
		}
	}

	public static void alSourcePlayv(int n, int[] sources) {
		for (int i = 0; i < n; i++) {
			alSourcePlay(sources[i]);
		}
	}

	public static void alSourcePausev(int n, int[] sources) {
		for (int i = 0; i < n; i++) {
			alSourcePause(sources[i]);
		}
	}

	public static void alSourceStopv(int n, int[] sources) {
		for (int i = 0; i < n; i++) {
			alSourceStop(sources[i]);
		}
	}

	/**
	 * Ends the audio: the pool and its samples are released, and the next init makes a new one.
	 */
	public static void alcDestroyContext(ALCcontext context) {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
}
