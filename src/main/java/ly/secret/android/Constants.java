/*
 * Static fields that any code reads and overwrites in place; only their starting values are set
 * here.
 */
package ly.secret.android;

import ly.secret.android.api.SecretService;

/**
 * The latest values the service got from the server, for the rest of the app.
 */
public class Constants {

    /**
     * The tickle's user stats (SP).
     */
    public static SecretService.ClientUserStats sp;

    /**
     * The tickle's experiments (X). Before the first tickle: camera and gallery on, polls off.
     * A tickle without X sets it to null.
     */
    public static SecretService.ClientExperiments config = new SecretService.ClientExperiments();

    /**
     * Size in pixels of a post's image: the compose screen renders and crops to it.
     */
    public static Integer imageWidth = 640;
    /**
     * Equal to imageWidth, so the image is a 640 by 640 square.
     */
    public static Integer imageHeight = 640;

    /**
     * Status id of the last contacts upload, and the friend count the server reported for it.
     */
    public static String statusId;
    /**
     * An int, so before any report it reads 0, the same as a reported zero.
     */
    public static int numFriends;
}
