/**
 * Keeps per-slot timing for up to sixteen sound effects and leaves device playback to a subclass
 * through four abstract hooks. play records a start time and the remaining repeats, updateLoops
 * replays a slot once its interval has passed since that start, and pauseAll and resumeAll carry
 * progress across as elapsed milliseconds. A start time of 0 marks an idle slot: stopAll and
 * resumeAll skip it, and pauseAll saves no elapsed time for it. The static instance and enabled
 * flag are shared; while enabled is false, play only logs and resumeAll does nothing.
 */
public abstract class SoundManager {

    public static SoundManager instance;
    public static final int MAX_SOUNDS = 16;
    public static boolean enabled = true;
    protected String[] names = new String[MAX_SOUNDS];
    protected int[] durations = new int[MAX_SOUNDS];
    protected int[] intervals = new int[MAX_SOUNDS];
    protected long[] startTimes = new long[MAX_SOUNDS];
    protected int[] repeatsLeft = new int[MAX_SOUNDS];
    protected int[] volumes = new int[MAX_SOUNDS];
    protected int[] elapsedTimes = new int[MAX_SOUNDS];

    SoundManager() {
    }

    public static final void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
    }

    public final void pauseAll() {
        long now = System.currentTimeMillis();
        for (int sound = 0; sound < MAX_SOUNDS; sound++) {
            if (startTimes[sound] > 0) {
                elapsedTimes[sound] = (int) (now - startTimes[sound]);
            }
            pausePlayback(sound);
        }
    }

    public final void resumeAll() {
        if (enabled) {
            long now = System.currentTimeMillis();
            for (int sound = 0; sound < MAX_SOUNDS; sound++) {
                if (startTimes[sound] > 0) {
                    // The start time is moved back by the value resumePlayback gives for the stored
                    // elapsed time, so the repeat timing in updateLoops continues from there.
                    startTimes[sound] = now - resumePlayback(sound, elapsedTimes[sound]);
                }
            }
        }
    }

    public final void stopAll() {
        for (int sound = 0; sound < MAX_SOUNDS; sound++) {
            if (startTimes[sound] > 0) {
                stop(sound);
            }
        }
    }

    protected abstract void startPlayback(int sound);

    protected abstract void pausePlayback(int sound);

    protected abstract int resumePlayback(int sound, int ms);

    protected abstract void releasePlayback(int sound);

    public final void updateLoops() {
        long now = System.currentTimeMillis();
        for (int sound = 0; sound < MAX_SOUNDS; sound++) {
            // For example, with interval 2000, start 10000 and repeatsLeft 2, the slot replays
            // after 12000 through play with repeats 2. That sets repeatsLeft to 1 and restarts the
            // clock; after the next replay it reaches 0 and looping stops.
            if ((repeatsLeft[sound] > 0) && (now > startTimes[sound] + intervals[sound])) {
                play(sound, repeatsLeft[sound], volumes[sound]);
            }
        }
    }

    /**
     * The delay argument is stored as the duration and length as the repeat interval; loading
     * leaves the slot idle.
     */
    public final void load(int index, String name, int delay, int length) {
        names[index] = name;
        durations[index] = delay;
        intervals[index] = length;
        startTimes[index] = 0;
        repeatsLeft[index] = 0;
    }

    public final void play(final int sound, int repeats, int volume) {
        System.out.println("Playing effect #" + Integer.toString(sound) + (enabled ? " Sound - on" : " Sound - off"));
        if (enabled) {
            startTimes[sound] = System.currentTimeMillis();
            repeatsLeft[sound] = repeats - 1;
            elapsedTimes[sound] = 0;
            volumes[sound] = volume;
            startPlayback(sound);
        }
    }

    public final void stop(int sound) {
        startTimes[sound] = 0;
        repeatsLeft[sound] = 0;
        elapsedTimes[sound] = 0;
        releasePlayback(sound);
    }
}
