package ly.secret.android.chat.model;

/**
 * Body of /_/join-chat. Nothing fills it, so it is sent as an empty object.
 */
public class RequestJoinChat {
}
