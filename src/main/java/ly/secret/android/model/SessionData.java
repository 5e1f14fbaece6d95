/*
 * Mutable holder of one session's figures, read and updated directly through its public fields;
 * counts are ints and durations are longs.
 */
package ly.secret.android.model;

/**
 * Usage counters and timings of one app session. The durations are in milliseconds.
 */
public class SessionData {
  public int secretsLoved;
  public int commentsMade;
  public int secretsRead;
  public int unreadSecretsRead;
  public long friendDuration;
  public long exploreDuration;
  public long notificationDuration;
  public long lightboxDuration;
  public long sessionDuration;
}
